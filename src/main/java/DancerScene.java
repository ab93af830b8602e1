/*
 * Shows one dancer on a white screen while a message scrolls upward. doRun loads the dancer under
 * a background task and starts a random music track. It then loops every 130 ms until a key event
 * sets finished, and after the loop cleanup frees the sprites. While running, the dancer gets a
 * new random pose and facing each time the current pose finishes. paint draws the scene only in
 * portrait and only once state is 1.
 */
import javax.microedition.lcdui.Graphics;

public final class DancerScene extends GameScreen
{
	/**
	 * Set by checkEvents. Ends the loop in doRun.
	 */
	public boolean finished;

	private int messageY;
	private int messageHeight;
	private int scrollStep;

	private int dancerIndex;
	/**
	 * 0 while loading, 1 once running. paint draws the scene only in state 1.
	 */
	private int state;
	private String message;

	private Dancer dancer;
	private ImageCache dancerSprites;

	public DancerScene(int dancerIndex) throws Exception
	{
		this.dancerIndex = dancerIndex;
	}

	public final void doRun() throws Exception
	{
		state = 0;

		// busy stays false while resources load and becomes true just before the fade in.
		busy = false;

		// The background task runs only while the dancer and message are built, and it is stopped
		// before playback.
		ListUtil.runInBackground(Constants.backgroundTask);
		createDancer();

		startMessage();

		// Picks track 1 or 2 at random and plays it with the second argument set to true.
		Clock.playMusic(Constants.musicTracks[Clock.randomBetween(1, 2)], true);

		ListUtil.stopBackground(Constants.backgroundTask);

		busy = true;
		state = 1;
		ScreenTransition.fadeIn(this, 0);

		do
		{
			// Each pass handles input, picks a pose if needed, calls tick, then advances the
			// animation by one step.
			Clock.markFrame();

			checkEvents();
			updateDancer();
			tick();
			advanceDancer();

			Clock.sleep(130);
		}
		while(!finished);

		cleanup();
	}

	private void createDancer() throws Exception
	{
		dancerSprites = new ImageCache();

		// The dancer is built with no game, so updatePose must not run on it.
		this.dancer = new Dancer(null, dancerSprites, "dancer", null, null, GameSession.characterFiles[dancerIndex], 0x888888, GameSession.emptyLayout(), false);
	}

	private void startMessage() throws Exception
	{
		this.finished = false;
		this.dancer.posX = Layout.halfGameWidth;
		// The art is bottom-anchored, so half its height below the centre centres it.
		this.dancer.posY = Layout.halfGameHeight + (this.dancer.getValue() / 2);
		// The first pose comes from randomStep, the same source updateDancer uses later.
		this.dancer.showFrame(randomStep());
		// Joins several text entries with runs of '~' and wraps the result to the game width minus
		// 10 pixels.
		this.message = (GameText.wrapText(GameText.getText(0, 24) + "~~~~~~~~" + GameText.getText(0, 0) + "~~" + GameText.getText(0, 10) + "~~" + GameText.getText(0, 0), Layout.gameWidth - 10));
		this.messageHeight = (GameText.lineHeight(this.message));
		// Starts at the bottom edge. drawMessage moves it up 2 pixels on each paint.
		this.messageY = (Layout.gameHeight);
		this.scrollStep = (2);
		busy = true;
	}

	public final void cleanup()
	{
		dancer = null;

		dancerSprites.clear();

		// Runs after dancer is nulled and the sprite cache is cleared.
		System.gc();
	}

	public final void onPause()
	{
		Clock.stopMusic();
	}

	/*
	 ************************************************************************
	 */

	private void checkEvents() throws Exception
	{
		for(int i = 0; i < KeyEventTable.keyEvents.length; i++)
		{
			// Any press or release event ends the scene, whichever key it came from.
			if (KeyEventTable.keyEvents[i][1] == -1002 || KeyEventTable.keyEvents[i][1] == -1003)
			{
				finished = true;
			}
		}

		// Flushes released keys after the scan.
		KeyEventTable.removeReleasedKeys();
	}

	private void updateDancer() throws Exception
	{
		// Picks a random facing and a new pose once the current one has finished.

		if(dancer.finished)
		{
			// randomBetween(0, 10) below 5 gives style 8192, any other result gives 0, which flips
			// the dancer's facing at random.
			dancer.style = ((Clock.randomBetween(0, 10) < 5) ? (8192) : (0));

			if (dancer.frameIndex2 == 5 || dancer.frameIndex2 == 6)
			{
				dancer.showFrame(randomStep());
			}

			else
			{
				dancer.showFrame(randomStep());
			}
		}
	}

	private static int randomStep()
	{
		// Half the time picks a pose between 7 and 15, otherwise one between 34 and 40. Both
		// ranges are inside frameOrder's 42 entries.
		if(Clock.randomBetween(1, 10) <= 5)
		{
			return Clock.randomBetween(7, 15);
		}

		else
		{
			return Clock.randomBetween(34, 40);
		}
	}

	/*
	 ************************************************************************
	 */

	/* Drawing
	 ****************************************************************************************/

	private void drawMessage(Graphics g) throws Exception
	{
		// The position moves inside paint, so the scroll speed follows the repaint rate. With a
		// height of 60 on a 320 pixel screen it takes (320 + 60) / 2 = 190 paints to leave.
		GameText.resetText();

		// The message scrolls upwards until it has left the screen.
		if (this.messageY + this.messageHeight > 0)
		{
			this.messageY -= scrollStep;
			GameText.setFont(Constants.fonts[0]);
			GameText.drawText(g, Layout.halfGameWidth, this.messageY, -16777199, this.message);
		}
	}

	/*
	 ************************************************************************
	 */

	private void advanceDancer() throws Exception
	{
		dancer.updateAnimation();
	}

	/*
	 ************************************************************************
	 */

	public final void paint(Graphics g) throws Exception
	{
		// In landscape only the loading screen is drawn.
		if (!Constants.isLandscape)
		{
			if(state == 1)
			{
				ScreenTransition.fillScreen(g, 0xffffff);

				drawMessage(g);

				// The dancer is drawn after the message, so it covers the text where they overlap.
				dancer.draw(g);

				Screen.systemButtons.draw(g, 3, Layout.gameWidth - 1, Layout.gameHeight, -16777176, 0);
			}
		}

		else
		{
			GameText.setFont(Constants.fonts[0]);
			ScreenTransition.drawLoading(g);
		}
	}

	/*
	 ************************************************************************
	 */

	public final void keyPressed(int key)
	{
		KeyEventTable.pressKey(key);
	}

	public final void keyReleased(int key)
	{
		KeyEventTable.releaseKey(key);
	}
}
