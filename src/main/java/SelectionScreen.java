/*
 * Drives the character and opponent selection screen. State 0 loads resources and lays out the
 * screen. In state 1 the player moves a cursor over five choices with wrap-around, and confirming
 * moves to state 2. In state 2, substate 0 keeps rolling a random unused opponent until it locks
 * both picks in GameSession.usedDancers, then substate 1 blinks the opponent until a confirm sets
 * choice 1. Back steps from state 2 to 1 in round 0; otherwise it asks to quit, and a yes sets
 * choice 0. Later rounds skip state 1 and keep the cursor given to the constructor.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectionScreen extends GameScreen
{
	/**
	 * Text ids for each of the five choices, e.g. cursor 2 gives text 19.
	 */
	private final int[] choiceLabels;

	/**
	 * Drawing position of each choice's zone on the map, filled in by layout.
	 */
	private int[][] zoneCorners;

	private ImageCache resources;

	private ImageSet arrowsImage;
	private ImageSet versusImage;
	private ImageSet mapImage;
	private ImageSet zonesImage;

	private boolean done;
	private int state;
	private int substate;

	private int left;
	private int top;
	private int right;
	private int bottom;
	private int itemWidth;
	private int panelHeight;

	private int leftPanelX;
	private int leftPanelY;
	private int rightPanelX;
	private int rightPanelY;

	private int mapX;
	private int mapY;
	private int tileWidth;
	private int tileHeight;
	private int stepX;
	private int stepY;

	private int leftArrowX;
	private int leftArrowY;
	private int leftArrowFrame;

	private int rightArrowX;
	private int rightArrowY;
	private int rightArrowFrame;

	/**
	 * While a direction keeps being handled, the cursor moves on the first call and then on every
	 * call where moveCounter reaches 4.
	 */
	private int moveDelay;
	private int moveCounter;
	private int textCenterX;
	private int rightTextX;

	private int textY;
	/**
	 * Number of rolling updates before the opponent locks. holdCounter must exceed it, so 11
	 * updates.
	 */
	private int holdFrames;
	private int holdCounter;

	/**
	 * The player's choice, 0 to 4. selected is the opponent, -1 until first rolled. choice is 1
	 * when confirmed and 0 when the player quits.
	 */
	public int cursor;
	public int selected;
	public int choice;

	private boolean blinkOn;
	private int blinkPeriod;
	private int blinkCounter;

	/**
	 * Toggles every 3 updates in substate 1 and makes the opponent's zone blink.
	 */
	private boolean blinkOn2;
	private int blinkPeriod2;
	private int blinkCounter2;

	public SelectionScreen(int index)
	{
		this.choiceLabels = new int[] {18, 21, 19, 22, 20};

		cursor = index;
	}

	/* GameScreen overrides
	 ****************************************************************************************/

	public final void doRun() throws Exception
	{
		try
		{
			state = 0;
			ListUtil.runInBackground(Constants.backgroundTask);
			loadResources();
			layout();
			ListUtil.stopBackground(Constants.backgroundTask);
			ScreenTransition.fadeOut(this, 0);
			Clock.playMusic(Constants.musicTracks[0], true);

			// Only the first round lets the player pick. Later rounds roll an opponent at once.
			if(GameSession.roundIndex == 0)
			{
				state = 1;
			}

			else
			{
				state = 2;
				substate = 0;
			}

			ScreenTransition.fadeIn(this, 0);

			do
			{
				Clock.markFrame();
				update();
				tick();

				// Each pass takes about 100 ms, and rolling updates add another 100 ms sleep.
				Clock.sleep(100);
			}
			while(!done);

			Clock.stopMusic();

			releaseResources();
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void onLoad()
	{
		ListUtil.updateOrientation();
	}

	public final void onPause()
	{
		Clock.stopMusic();

		try
		{
			// Drops pending key events unhandled and resets the arrows to their idle frame so no
			// stale press acts after resuming.
			KeyEventTable.removeReleasedKeys();
			KeyEventTable.clearKeys();
			resetCounter();
			leftArrowFrame = 1;
			rightArrowFrame = 1;
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void onResume()
	{
		Clock.playMusic(Constants.musicTracks[0], true);
	}

	/*
	 ************************************************************************
	 */

	private void loadResources() throws Exception
	{
		// The shared gang tiles are loaded only if absent. releaseResources gives them back and
		// nulls them, so the next run reloads them.
		if(Constants.gangTiles == null)
		{
			Constants.gangTiles = Constants.imageCache.getImage("gang.is");
		}

		resources = new ImageCache();

		arrowsImage = resources.getImage("arrowsSelection.is");
		versusImage = resources.getImage("versus.si");
		zonesImage = resources.getImage("zones.is");
		mapImage = resources.getImage("map.si");
	}

	private void layout()
	{
		done = false;
		busy = true;

		substate = 0;

		itemWidth = mapImage.frameWidth(0);
		// The panel is capped at 320 pixels high even on taller screens.
		panelHeight = Math.min(Layout.gameHeight, 320);

		left = Layout.halfGameWidth - (itemWidth / 2);
		top = Layout.halfGameHeight - (panelHeight / 2);
		right = left + itemWidth;
		bottom = top + panelHeight;

		// Steps are 16.16 fixed point.

		stepX = (itemWidth << 16) / 12;
		stepY = (panelHeight << 16) / 16;
		leftPanelX = left + (stepX * 1 >> 16);
		leftPanelY = top + (stepY * 1 >> 16);
		tileWidth = ListUtil.maxOfFirstColumn(Constants.gangTiles);

		// Three quarters of the tallest gang tile, e.g. 100 gives 75. The shift keeps the fraction
		// through the division.
		tileHeight = (3 * (ListUtil.maxOfSecondColumn(Constants.gangTiles) << 16) / 4 >> 16);

		rightPanelX = right - (stepX * 1 >> 16);
		rightPanelY = leftPanelY;

		mapX = left + (itemWidth / 2);
		mapY = bottom;

		blinkOn = true;
		blinkCounter = 0;
		blinkPeriod = 5;

		blinkOn2 = true;
		blinkCounter2 = 0;
		blinkPeriod2 = 3;

		// Integer spacing that grows with the panel, e.g. 320 gives 640 / 240 = 2.
		int rowHeight = (2 * panelHeight / 240);

		textCenterX = leftPanelX + (tileWidth / 2);
		rightTextX = rightPanelX - (tileWidth / 2);
		textY = leftPanelY + tileHeight + rowHeight;
		moveDelay = 4;
		moveCounter = 0;
		rightArrowFrame = 1;
		leftArrowFrame = 1;
		leftArrowX = leftPanelX + 4;
		// Both arrows sit 4 pixels inside the left tile's edges, at its bottom.
		rightArrowX = (leftPanelX + tileWidth) - 4;
		rightArrowY = leftArrowY = leftPanelY + tileHeight;

		holdFrames = 10;
		holdCounter = 0;

		zoneCorners = new int[5][2];

		// Zones 0, 1 and 4 share an x one zone frame 3 width right of left. Zones 2 and 3 start at
		// left. Each y is bottom minus the heights of the zones below it.
		zoneCorners[0][0] = left + zonesImage.frameWidth(3);
		zoneCorners[0][1] = (bottom - (zonesImage.frameHeight(4)));
		zoneCorners[1][0] = zoneCorners[0][0];
		zoneCorners[1][1] = ((bottom - (zonesImage.frameHeight(4))) - (zonesImage.frameHeight(0)));
		zoneCorners[3][0] = left;
		zoneCorners[3][1] = (bottom);
		zoneCorners[2][0] = left;
		zoneCorners[2][1] = (bottom - (zonesImage.frameHeight(4)));
		zoneCorners[4][0] = zoneCorners[0][0];
		zoneCorners[4][1] = (bottom);

		selected = -1;
	}

	private void releaseResources()
	{
		Constants.imageCache.releaseImage(Constants.gangTiles);

		Constants.gangTiles = null;

		this.arrowsImage = null;
		this.versusImage = null;
		this.mapImage = null;
		this.zonesImage = null;

		resources.clear();
	}

	private void confirmQuit() throws Exception
	{
		KeyEventTable.clearKeys();

		// Only option 0 ends the screen. Any other answer returns to the loop.
		if(ChoiceMenu.showIndexedLimited(GameText.getText(0, 2), Constants.confirmOptions, GameScene.startX, GameScene.startY, GameScene.maxX, GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign, 0, -1, 3) == 0)
		{
			choice = 0;
			done = true;
		}
	}

	private void goBack() throws Exception
	{
		if(GameSession.roundIndex == 0)
		{
			// In state 2 of the first round, back returns to picking, frees both marks and forgets
			// the opponent.
			if(state == 2)
			{
				state = 1;
				holdCounter = 0;
				GameSession.usedDancers[cursor] = false;
				GameSession.usedDancers[selected] = false;
				selected = -1;
			}

			else
			{
				// The cursor's mark is cleared before the quit prompt, whatever the answer.
				GameSession.usedDancers[cursor] = false;
				confirmQuit();
			}
		}

		else
		{
			confirmQuit();
		}
	}

	private void selectChoice() throws Exception
	{
		if(state == 1)
		{
			state = 2;
			substate = 0;
		}

		else if(state == 2 && this.substate == 1)
		{
			done = true;
			choice = 1;
		}
	}

	private void moveLeft() throws Exception
	{
		if (state == 1)
		{
			leftArrowFrame = 0;

			// Trace: moveCounter 0 moves and resets, and the increment leaves 1. Calls at 1, 2 and
			// 3 do nothing, and the call at 4 moves again.
			if(moveCounter == 0 || moveCounter >= moveDelay)
			{
				cursor--;

				if (cursor < 0)
				{
					// Moving left from 0 wraps to 4.
					cursor = 4;
				}

				resetCounter();
			}

			moveCounter++;
		}
	}

	private void moveRight() throws Exception
	{
		if(state == 1)
		{
			rightArrowFrame = 0;

			if (moveCounter == 0 || moveCounter >= moveDelay)
			{
				cursor++;

				if (cursor > 4)
				{
					// Moving right from 4 wraps to 0.
					cursor = 0;
				}

				resetCounter();
			}

			moveCounter++;
		}
	}

	private void resetCounter()
	{
		moveCounter = 0;
	}

	private void processEvents() throws Exception
	{
		int key;
		int state;

		for(int i = 0; i < KeyEventTable.keyEvents.length; i++)
		{
			key = KeyEventTable.keyEvents[i][0];
			state = KeyEventTable.keyEvents[i][1];

			// Handles presses, and releases whose column 2 is still 0, meaning the key was let go
			// before any pass handled it.
			if(state == -1002 || (state == -1003 && KeyEventTable.keyEvents[i][2] == 0))
			{
				// A confirm stops the scan, so later events in this pass are dropped when
				// removeReleasedKeys runs.
				if(key == 7 || key == 5 || key == 53 || key == 7)
				{
					selectChoice();
					break;
				}

				// Back acts only on the first pass that handles the key, so holding it does not
				// repeat.
				if(key == 6 && KeyEventTable.keyEvents[i][2] == 0)
				{
					goBack();
				}

				if (key == 8192 || key == 54)
				{
					moveRight();
				}

				if (key == 4096 || key == 52)
				{
					moveLeft();
				}

				// Counts how many passes have handled this event. The back check and the release
				// test above read it.
				KeyEventTable.keyEvents[i][2]++;
			}

			else if(state == -1003)
			{
				resetCounter();

				leftArrowFrame = 1;
				rightArrowFrame = 1;
			}
		}

		KeyEventTable.removeReleasedKeys();
	}

	/**
	 * Picks a random choice that is neither excl nor already used; from level 4 on the last choice is
	 * always returned.
	 */
	private static int pickOther(int excl)
	{
		int flag = -1;

		if (GameSession.roundIndex < 4)
		{
			// Below level 4 at least one of the four other choices is still unused.
			while(true)
			{
				// Retries until the pick is neither excl nor marked used.
				flag = Clock.randomBetween(0, 4);

				if(flag != excl && !GameSession.usedDancers[flag])
				{
					break;
				}
			}

			return flag;
		}

		// From round 4 on, choice 4 is returned without checking excl or the used flags.
		return 4;
	}

	private void update() throws Exception
	{
		processEvents();

		if(state == 1)
		{
			return;
		}

		if(state == 2)
		{
			// Cycle through random opponents before settling on one.

			if(substate == 0)
			{
				// The opponent is re-rolled every update, so the shown face keeps changing until
				// it locks.
				selected = pickOther(cursor);
				holdCounter++;

				if(holdCounter > holdFrames)
				{
					holdCounter = 0;
					// Marking both keeps pickOther from offering them in later rounds.
					GameSession.usedDancers[cursor] = true;
					GameSession.usedDancers[selected] = true;
					substate = 1;
				}

				Clock.sleep(100L);
			}

			else if(substate == 1)
			{
				blinkCounter++;

				if(blinkCounter >= blinkPeriod)
				{
					blinkOn = !blinkOn;
					blinkCounter = 0;
				}

				blinkCounter2++;

				if(blinkCounter2 >= blinkPeriod2)
				{
					blinkOn2 = !blinkOn2;
					blinkCounter2 = 0;
				}
			}
		}
	}

	/* Drawing
	 ****************************************************************************************/

	public final void paint(Graphics g) throws Exception
	{
		if (!Constants.isLandscape)
		{
			if(state != 0)
			{
				g.setClip(0, 0, Layout.gameWidth, Layout.gameHeight);

				GameText.setFont(Constants.fonts[1]);
				GameText.resetText();

				// The gradient stops half a map image above the bottom, where the map is drawn
				// from.
				ScreenTransition.fillGradient(g, left, top, itemWidth, panelHeight - (mapImage.frameHeight(0) / 2), 50, 0x0888ff, 0xffffff);

				mapImage.draw(g, 0, mapX, mapY, -16777183, 0);

				for(int i = 0; i < GameSession.usedDancers.length; i++)
				{
					// Used choices are lit steadily, the cursor always, and the opponent only
					// while blinkOn2 is on.
					if((GameSession.usedDancers[i] && !(i == selected)) || i == cursor || (i == selected && blinkOn2))
					{
						zonesImage.draw(g, i, zoneCorners[i][0], zoneCorners[i][1], -16777180, 0);
					}
				}

				g.setClip(leftPanelX, leftPanelY, tileWidth, tileHeight);
				// Clipped to the left panel. Tile 3 uses a different anchor at the panel's bottom,
				// while the others use the top.
				Constants.gangTiles.draw(g, cursor, (leftPanelX + tileWidth / 2), (cursor != 3) ? (leftPanelY) : (leftPanelY + tileHeight), (cursor != 3) ? (-16777199) : (-16777183), 0);

				g.setClip(0, 0, Layout.gameWidth, Layout.gameHeight);

				if (state == 2)
				{
					if(selected >= 0)
					{
						int textHalfWidth = GameText.stringWidth(GameText.getText(0, choiceLabels[selected])) / 2;
						int rightTextX = this.rightTextX;
						int textAnchor = -16777199;

						// If the opponent's name would run past the right edge, it is moved to the
						// edge with a different anchor.
						if(rightTextX + textHalfWidth > right)
						{
							rightTextX = right;
							textAnchor = -16777192;
						}

						versusImage.draw(g, 0, (left + itemWidth / 2), (leftPanelY + (2 * tileHeight / 3)), -16777213, 0);

						if (substate == 1)
						{
							g.setClip(rightPanelX - tileWidth, rightPanelY, tileWidth, tileHeight);
							Constants.gangTiles.draw(g, selected, (rightPanelX - tileWidth / 2), (selected != 3) ? (rightPanelY): (rightPanelY + tileHeight), (selected != 3) ? (-16777199) : (-16777183), 8192);

							g.setClip(0, 0, Layout.gameWidth, Layout.gameHeight);

							GameText.resetText();
							GameText.drawText(g, rightTextX, textY, textAnchor, GameText.getText(0, choiceLabels[selected]));
							GameText.setFont(Constants.fonts[1]);
							GameText.drawText(g, (left + itemWidth / 2), bottom - 3, -16777183, GameText.getText(0, 12));
						}
					}
				}

				else if (state == 1)
				{
					arrowsImage.draw(g, leftArrowFrame, leftArrowX, leftArrowY, -16777176, 8192);
					arrowsImage.draw(g, rightArrowFrame, rightArrowX, rightArrowY, -16777180, 0);
				}

				int textHalfWidth = GameText.stringWidth(GameText.getText(0, choiceLabels[cursor])) / 2;
				int textX = textCenterX;
				int cursorTextAnchor = -16777199;

				// The same clamp for the player's name against the left edge.
				if(textX - (textHalfWidth) < left)
				{
					textX = left;
					cursorTextAnchor = -16777196;
				}

				GameText.drawText(g, textX, textY, cursorTextAnchor, GameText.getText(0, choiceLabels[cursor]));
				Screen.systemButtons.draw(g, 0, 1, Layout.gameHeight - 1, -16777180, 0);
			}

			ScreenTransition.drawTransition(g);
		}

		else
		{
			GameText.setFont(Constants.fonts[0]);
			ScreenTransition.drawLoading(g);
		}
	}

	/* GameScreen overrides
	 ****************************************************************************************/

	public final void keyPressed(int key)
	{
		KeyEventTable.pressKey(key);
	}

	public final void keyReleased(int key)
	{
		// Any release resets the repeat counter and arrow frames, then clears all keys.
		KeyEventTable.releaseKey(key);

		resetCounter();

		leftArrowFrame = 1;
		rightArrowFrame = 1;

		KeyEventTable.clearKeys();
	}
}
