/*
 * Shows a modal list of wrapped text items and returns the chosen one. The private constructor
 * lays the box out: it wraps each item to the text width, sizes the box to fit or to scroll, and
 * then positions it. The static show methods build a menu, run it, read selectedIndex and release
 * it. Each tick of doRun polls key events through handleKeys, moves the selection with
 * wrap-around, and recomputes the scroll offset. paint draws the rows only in phase 1, between the
 * in and out animations.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu
extends Screen
{
	/**
	 * Static flags, so only one menu's result can be read at a time; resetState clears both for
	 * each new menu.
	 */
	public static boolean exitRequested;
	public static boolean cancelRequested;
	
	private String[] items;
	private int[] itemHeights;
	private int phase;
	private int selectedIndex;
	private int selectedHeight;
	private int scrollOffset;
	private int spaceWidth;
	private boolean fitContent;
	private int maxTextWidth, contentHeight;
	
	private static int highlightColor;
	private static int borderColor;
	
	/**
	 * values and the trailing show arguments are not used here; showItems uses values to map the
	 * chosen row.
	 */
	private ChoiceMenu(String titleText, String[] items, int[] values, int x, int y, int width, int height, int style, int align, boolean fitContent) throws Exception
	{
		resetState();
		
		loadImages();
		loadMetrics();
		
		this.items = items;
		itemHeights = new int[this.items.length];
		iconAlign = style;
		labelAnchor = align;
		this.fitContent = fitContent;
		
		spaceWidth = GameText.lineHeight(" ");
		int textWidth = width - borderLeft - borderRight;
		labelHeight = 0;
		maxTextWidth = 0;
		contentHeight = 0;
		
		if (titleText != null)
		{
			label = GameText.wrapText(titleText, textWidth);
			labelHeight = GameText.lineHeight(label) + iconGap;
			maxTextWidth = GameText.stringWidth(label);
		}
		
		// selectedHeight ends as the height of the longest run of leading items that fits, or at
		// least the height of the item that overflowed. For example, with three items of height 12
		// and availHeight 30, the totals are 12, 24 and 36, so it ends at 24.
		int availHeight = height - borderTop - borderBottom - labelHeight;
		selectedHeight = availHeight;
		
		for (int index = 0; index < this.items.length; index++)
		{
			this.items[index] = GameText.wrapText(items[index], textWidth);
			itemHeights[index] = GameText.lineHeight(this.items[index]) + 2;
			contentHeight += itemHeights[index];
			
			if (contentHeight < availHeight)
			{
				selectedHeight = contentHeight;
			}
			else if (selectedHeight < itemHeights[index])
			{
				selectedHeight = itemHeights[index];
			}
			
			maxTextWidth = Math.max(maxTextWidth, GameText.stringWidth(this.items[index]));
		}
		
		int visibleHeight = selectedHeight - 2;
		// The 2 subtracted here offsets the 2 pixels of padding that were added to each row above.
		contentHeight -= 2;
		
		// Keeps the visible area taller than one line of " ", even when a tall single item left it
		// small.
		if (visibleHeight <= spaceWidth)
		{
			visibleHeight = spaceWidth + 1;
		}
		
		if (this.fitContent)
		{
			if (contentHeight < visibleHeight)
			{
				visibleHeight = contentHeight;
			}
			
			if (textWidth > maxTextWidth)
			{
				textWidth = maxTextWidth;
			}
		}
		
		int menuWidth = textWidth + borderLeft + borderRight;
		int menuHeight = visibleHeight + borderTop + borderBottom + labelHeight;
		
		// Scrolling is set up only when the wrapped items are taller than the area; in the example
		// above, 34 > 22.
		if (contentHeight > visibleHeight)
		{
			centered = true;
			totalSteps = contentHeight;
			stepValue = visibleHeight;
			stepOffset = 0;
		}
		
		int[] bounds = computePosition(x, y, menuWidth, menuHeight);
		layout(bounds[0], bounds[1], menuWidth, menuHeight);
		computeLabelPosition();
	}
	
	/**
	 * Returns -1 on cancel, otherwise the row index, or values[index] when values is given.
	 */
	public static int showItems(String titleText, String[] items, int[] values, int x, int y, int width, int height, int style, int align, boolean fitContent, int extra1, int extra2, int extra3) throws Exception
	{
		ChoiceMenu menu = new ChoiceMenu(titleText, items, values, x, y, width, height, style, align, fitContent);
		menu.run();
		int index = menu.selectedIndex;
		menu.release();
		return cancelRequested ? -1 : values == null ? index : values[index];
	}
	
	public static int showTableItems(String titleText, int tableId, int[] values, int x, int y, int width, int height, int style, int align, boolean fitContent, int extra1, int extra2, int extra3) throws Exception
	{
		String[] items = new String[values.length];
		
		for (int index = 0; index < values.length; index++)
		{
			items[index] = GameText.getText(tableId, values[index]);
		}
		
		return showItems(titleText, items, null, x, y, width, height, style, align, fitContent, extra1, extra2, extra3);
	}
	
	private static int showTable(String titleText, int tableId, int[] values, int x, int y, int width, int height, int style, int align) throws Exception
	{
		return showTableItems(titleText, tableId, values, x, y, width, height, style, align, false, -1, -1, -1);
	}
	
	public static int showIndexed(String titleText, int[] values, int x, int y, int width, int height, int style, int align) throws Exception
	{
		return showTable(titleText, 0, values, x, y, width, height, style, align);
	}
	
	public static int showIndexedLimited(String titleText, int[] values, int x, int y, int width, int height, int style, int align, int extra1, int extra2, int extra3) throws Exception
	{
		return showTableItems(titleText, 0, values, x, y, width, height, style, align, false, extra1, extra2, extra3);
	}
	
	private void resetState() throws Exception
	{
		exitRequested = false;
		cancelRequested = false;
		labelPainter = new ElapsedTimer();
		selectedIndex = 0;
	}
	
	private void release()
	{
		labelPainter = null;
		items = null;
		System.gc();
	}
	
	/**
	 * phase is 0 while animating in, 1 while taking input, and 2 while animating out. Each loop
	 * pass sleeps 100 ms.
	 */
	public final void doRun() throws Exception
	{
		exitRequested = false;
		busy = true;
		phase = 0;
		animateIn();
		phase = 1;
		
		do
		{
			Clock.markFrame();
			updateSelection();
			tick();
			Clock.sleep(100);
		}
		while (!exitRequested);
		
		phase = 2;
		animateOut();
		busy = false;
	}
	
	/**
	 * Static, so the colours apply to every menu shown afterwards.
	 */
	public static void setColors(int color, int highlight, int border) throws Exception
	{
		backColor = color;
		highlightColor = highlight;
		borderColor = border;
	}
	
	/**
	 * Recomputed every tick, even outside phase 1, so selectedHeight here replaces the
	 * constructor's value with the selected row's own height.
	 */
	private void updateSelection() throws Exception
	{
		if (phase == 1)
		{
			handleKeys();
		}
		
		selectedHeight = itemHeights[selectedIndex];
		scrollOffset = 0;
		
		for (int index = 0; index < selectedIndex; index++)
		{
			scrollOffset += itemHeights[index];
		}
	}
	
	private void drawItems(Graphics graphics) throws Exception
	{
		// Places the selected row's bottom at the bottom of the area, then clamps so no gap shows
		// at either end. For example, with contentY 10, iconY 30, rows of 12 and index 2: y =
		// 10+30-12+2-24 = 6, and stepOffset becomes 4.
		int y = contentY + iconY - selectedHeight + 2;
		GameText.setTextArea(0, contentY, Layout.gameWidth, iconY);
		
		for (int index = 0; index < selectedIndex; index++)
		{
			y -= itemHeights[index];
		}
		
		if (y > contentY)
		{
			y = contentY;
		}
		
		if (y + contentHeight < contentY + iconY)
		{
			y = contentY + iconY - contentHeight;
		}
		
		stepOffset = contentY - y;
		int rowY = y;
		
		for (int row = 0; row < items.length; row++)
		{
			if (row == selectedIndex)
			{
				graphics.setColor(highlightColor);
				graphics.fillRect(contentX, rowY - 1, labelWidth, itemHeights[row]);
				graphics.setColor(borderColor);
				graphics.drawRect(contentX - 1, rowY - 1, labelWidth + 2, itemHeights[row]);
			}
			
			GameText.setFont(Constants.fonts[0]);
			
			if (labelAnchor == 1 || labelAnchor == 4 || labelAnchor == 7)
			{
				GameText.drawText(graphics, textX, rowY, textAnchor, items[row]);
			}
			else if (labelAnchor == 0 || labelAnchor == 3 || labelAnchor == 6)
			{
				GameText.drawText(graphics, textX, rowY, textAnchor, items[row]);
			}
			else if (labelAnchor == 2 || labelAnchor == 5 || labelAnchor == 8)
			{
				GameText.drawText(graphics, textX, rowY, textAnchor, items[row]);
			}
			
			rowY += itemHeights[row];
		}
	}
	
	public final void paint(Graphics graphics) throws Exception
	{
		// In landscape, the loading screen is drawn instead of the menu.
		if (!Constants.isLandscape)
		{
			super.paint2(graphics);
			
			if (phase == 1)
			{
				drawItems(graphics);
			}
			
			drawButtons(graphics);
		}
		else
		{
			GameText.setFont(Constants.fonts[0]);
			ScreenTransition.drawLoading(graphics);
		}
	}
	
	private void handleKeys() throws Exception
	{
		for (int event = 0; event < KeyEventTable.keyEvents.length; event++)
		{
			int keyCode = KeyEventTable.keyEvents[event][0];
			
			// With the overlay enabled, these codes are remapped to 56 or 50, so they move the
			// selection down or up.
			if (Layout.isOverlayEnabled())
			{
				if (keyCode == 54 || keyCode == 4096)
				{
					keyCode = 56;
				}
				else if (keyCode == 52 || keyCode == 8192)
				{
					keyCode = 50;
				}
			}
			
			// The first pass of a new event has counter 0; bumping the counter afterwards stops it
			// from firing again on the next tick.
			if ((KeyEventTable.keyEvents[event][1] == -1002 || KeyEventTable.keyEvents[event][1] == -1003) && KeyEventTable.keyEvents[event][2] == 0)
			{
				switch (keyCode)
				{
					case 53:
					case 5:
						exitRequested = true;
						break;
						
					case 6:
						cancelRequested = true;
						exitRequested = true;
						break;
						
					case 7:
						exitRequested = true;
						break;
						
					case 50:
					case 12288:
						// Moving up from row 0 wraps to the last row, and moving down from the
						// last row wraps to row 0.
						if (--selectedIndex < 0)
						{
							selectedIndex = items.length - 1;
						}
						break;
						
					case 56:
					case 16384:
						if (++selectedIndex > items.length - 1)
						{
							selectedIndex = 0;
						}
						break;
				}
				
				KeyEventTable.keyEvents[event][2]++;
				continue;
			}
			
			// A held key repeats the move on every fifth tick
			if (KeyEventTable.keyEvents[event][1] == -1002)
			{
				if (KeyEventTable.keyEvents[event][2] % 5 == 0)
				{
					switch (keyCode)
					{
						case 50:
						case 12288:
							if (--selectedIndex < 0)
							{
								selectedIndex = items.length - 1;
							}
							break;
							
						case 56:
						case 16384:
							if (++selectedIndex > items.length - 1)
							{
								selectedIndex = 0;
							}
							break;
					}
				}
				
				KeyEventTable.keyEvents[event][2]++;
			}
		}
		
		// Done after the loop, so released keys still get their final pass above.
		KeyEventTable.removeReleasedKeys();
	}
	
	public final void keyPressed(int keyCode)
	{
		KeyEventTable.pressKey(keyCode);
	}
	
	public final void keyReleased(int keyCode)
	{
		KeyEventTable.releaseKey(keyCode);
	}
}
