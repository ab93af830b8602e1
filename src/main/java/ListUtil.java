/**
 * Static helpers for the rest of the program. They cover the largest frame width and height of an
 * ImageSet, starting and stopping one background thread, copying arrays with an inserted element,
 * zero padding, 16.16 fixed-point division, and swapping the layout size for landscape. The
 * background pair works as a handshake: runInBackground spins until the task sets running, and
 * stopBackground cancels the task and then spins until the thread dies. The single static worker
 * field means only the most recently started thread is waited on.
 */
public final class ListUtil
{
	private static Thread worker;
	
	/**
	 * Returns 0 for a set with no sprites.
	 */
	public static int maxOfFirstColumn(ImageSet table)
	{
		int max = 0;
		
		for (int row = 0; row < table.spriteCount; row++)
		{
			if (table.frameWidth(row) > max)
			{
				max = table.frameWidth(row);
			}
		}
		
		return max;
	}
	
	public static int maxOfSecondColumn(ImageSet table)
	{
		int max = 0;
		
		for (int row = 0; row < table.spriteCount; row++)
		{
			if (table.frameHeight(row) > max)
			{
				max = table.frameHeight(row);
			}
		}
		
		return max;
	}
	
	/**
	 * Busy-waits until the task sets running, so this call blocks the caller; if execute throws
	 * before setting running, this never returns.
	 */
	public static void runInBackground(final Task task)
	{
		// Any exception from execute is printed and does not reach the caller; the thread just
		// ends.
		worker = new Thread()
		{
			private final Task target = task;
			
			public final void run()
			{
				try
				{
					target.execute();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		worker.start();
		
		do
		{
			System.currentTimeMillis();
		}
		while (!task.running);
	}
	
	/**
	 * The 200 ms pause comes before cancel. With no worker started, only the cancel happens.
	 */
	public static void stopBackground(Task task)
	{
		Clock.sleep(200L);
		task.cancel();
		
		if (worker != null)
		{
			do
			{
				System.currentTimeMillis();
			}
			while (worker.isAlive());
			
			worker = null;
		}
	}
	
	/**
	 * Uses the same table lookup as ChoiceMenu.showTableItems, but without showing a menu.
	 */
	public static String[] formatAll(int[] values, int tableId)
	{
		String[] strings = new String[values.length];
		
		for (int index = 0; index < values.length; index++)
		{
			strings[index] = GameText.getText(tableId, values[index]);
		}
		
		return strings;
	}
	
	public static String[] insertItem(String[] items, int index, String item)
	{
		return insertItemAt(items, index, item);
	}
	
	public static int[] insertInt(int[] values, int index, int value)
	{
		return insertIntAt(values, index, value);
	}
	
	/**
	 * Waits two frame delays.
	 */
	public static void refreshDisplay() throws Exception
	{
		Clock.sleep(Constants.frameDelay);
		Clock.sleep(Constants.frameDelay);
	}
	
	public static void fillBooleans(boolean[] flags, boolean value)
	{
		for (int index = 0; index < flags.length; index++)
		{
			flags[index] = value;
		}
	}
	
	/**
	 * Elements before index keep their place, and the rest shift up by one. For example, [1,2,3]
	 * with index 1 and value 9 gives [1,9,2,3]. An index outside 0..length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] insertIntAt(int[] values, int index, int value)
	{
		int[] result = new int[values.length + 1];
		int count = 0;
		
		for (int source = 0; source < values.length; source++)
		{
			int target;
			
			if (source < index)
			{
				target = source;
			}
			else
			{
				target = source + 1;
			}
			
			result[target] = values[source];
		}
		
		result[index] = value;
		return result;
	}
	
	/**
	 * Follows the same shifting rule as insertIntAt.
	 */
	private static String[] insertItemAt(String[] items, int index, String item)
	{
		String[] result = new String[items.length + 1];
		int count = 0;
		
		for (int source = 0; source < items.length; source++)
		{
			int target;
			
			if (source < index)
			{
				target = source;
			}
			else
			{
				target = source + 1;
			}
			
			result[target] = items[source];
		}
		
		result[index] = item;
		return result;
	}
	
	/**
	 * padNumber(7, 3) gives "007". If width is not larger than the digit count, the text is
	 * returned unchanged.
	 */
	public static String padNumber(int value, int width)
	{
		String text = Integer.toString(value);
		
		if (width > text.length())
		{
			int pad = width - text.length();
			String padding = "";
			
			for (int index = 0; index < pad; index++)
			{
				padding = new StringBuffer().append(padding).append("0").toString();
			}
			
			String padded;
			return padded = new StringBuffer().append(padding).append(text).toString();
		}
		return text;
	}
	
	/**
	 * Returns the quotient in 16.16 fixed point; for example, 3 and 2 give 98304, which is 1.5. A
	 * numerator of magnitude 32768 or more overflows in the shift, and a denominator of 0 throws
	 * ArithmeticException.
	 */
	public static int fixedPointDivide(int numerator, int denominator)
	{
		return (numerator << 16) / denominator;
	}
	
	public static void updateOrientation()
	{
		// For landscape, swaps the game dimensions and adds 1 to the new width; 240x320 becomes
		// 321x240, with halves 160 and 120. Held keys are cleared in either orientation.
		Constants.isLandscape = Layout.screenWidth > Layout.screenHeight;
		
		if (Constants.isLandscape)
		{
			int temp = Layout.gameWidth;
			Layout.gameWidth = Layout.gameHeight + 1;
			Layout.gameHeight = temp;
			Layout.halfGameWidth = Layout.gameWidth / 2;
			Layout.halfGameHeight = Layout.gameHeight / 2;
		}
		
		KeyEventTable.clearKeys();
	}
}
