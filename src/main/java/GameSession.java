/*
 * Runs a whole game session as a loop of selection screens and dance rounds. doRun resets the
 * static session state, then shows a SelectionScreen on each pass; choice 0 ends everything, and
 * choice 1 plays a DanceGame whose result flag advancePhase turns into a loss, a bonus round or,
 * after the fourth win, the ending scene. Each sub-screen is framed by key clearing, a fade-out
 * and busy = false. The static fields hold shared session state and tables of file names, layouts
 * and colours.
 */
import javax.microedition.lcdui.Graphics;

public final class GameSession extends GameScreen {
   public static final int[][][] gridLayouts;

   public static final String[] interfaceTileFiles;

   public static final String[] backgroundFiles;

   public static final String[][] characterFiles;

   public static final int[][] characterSlots;

   public static final int[][] slotCounts;

   public static final int[][][] itemPositions;

   public static final int[][] itemSlots;

   public static final int[][] skyColors;

   public static final int[] levelColors;

   public static final String[] gangFiles;

   public static boolean finished;

   public static boolean roundOver;

   public static int score;

   public static int roundIndex;

   public static int playerIndex;

   public static int opponentIndex;

   public static int attemptsLeft;

   public static boolean[] usedDancers;

   /**
    * Set to 0 by resetGame and to 2 once the ending has played.
    */
   public int stage;

   /**
    * Result flag of the last DanceGame, read by advancePhase.
    */
   private int phase;

   /**
    * Last SelectionScreen choice: 0 quits, 1 plays a round, and any other value just shows the
    * selection again.
    */
   private int levelResult;

   private DancerScene endingScene;

   private DanceGame roundScreen;

   private SelectionScreen levelData;

   public GameSession() throws Exception {
   }

   public final void doRun() throws Exception {
      KeyEventTable.clearKeys();
      initEngine();
      resetGame();
      busy = true;

      // The outer loop runs until finished, and the inner one resets roundIndex to 0 and runs
      // until roundOver; the shown code always sets both flags together, so every exit leaves both
      // loops.
      do {
         resetRound();

         do {
            Clock.markFrame();

            // Passes the last cursor value back in as the index.
            loadLevel(playerIndex);
            handleLevelResult();
            if (levelResult == 1) {
               playRound();
               advancePhase();
            }

            // Waits out the frame begun by markFrame, then saves points on every pass, whether or
            // not a round was played, including the pass that quits.
            Clock.waitFrame(100);
            PointsStore.savePoints();
         } while (!roundOver);
      } while (!finished);

      ScreenTransition.fadeOut(this, 0);
      System.gc();
   }

   private static void initEngine() throws Exception {
      PointsStore.loadPoints();
   }

   private void resetGame() {
      finished = false;
      stage = 0;
      // A new Java boolean array already starts all false, so the fill below repeats that.
      usedDancers = new boolean[5];
      attemptsLeft = 3;
      score = 0;
      ListUtil.fillBooleans(usedDancers, false);
   }

   private void resetRound() {
      roundOver = false;
      // busy is the flag Layout checks before painting a scene or handing it keys.
      busy = true;
      roundIndex = 0;
   }

   public final void play() throws Exception {
      run();
   }

   private void loadLevel(int index) throws Exception {
      // A new SelectionScreen is built and run on each pass; choice, cursor and selected become
      // the level result, player and opponent.
      levelData = new SelectionScreen(index);
      levelData.run();
      levelResult = levelData.choice;
      playerIndex = levelData.cursor;
      opponentIndex = levelData.selected;
   }

   private void playRound() throws Exception {
      System.gc();
      KeyEventTable.clearKeys();
      ScreenTransition.fadeOut(this, 0);
      // With busy false, Layout neither paints this session nor sends it keys while the round
      // screen runs.
      busy = false;
      int size = 5 + roundIndex;
      int left;
      // Fixed-point scaling of the spacing to the game width (reference width 240)
      int top = (left = ((5 + roundIndex) * Layout.gameWidth << 16) / 240 >> 16) + 4;
      // Example: roundIndex 0 at gameWidth 176 gives (5*176<<16)/240>>16 = 3, so left 3 and top 7;
      // at width 240 left is 5 and top 9. size grows by one per won round, from 5 up to 8.
      roundScreen = new DanceGame(roundIndex, playerIndex, opponentIndex, size, 3, left, top);
      // resultFlag is read before release and becomes the phase that advancePhase acts on.
      phase = roundScreen.resultFlag;
      roundScreen.release();
      // The reference is dropped before System.gc so the round's objects can be collected before
      // the next selection screen loads.
      roundScreen = null;
      KeyEventTable.clearKeys();
      System.gc();
   }

   private void runBonusRound() throws Exception {
      System.gc();
      KeyEventTable.clearKeys();
      ScreenTransition.fadeOut(this, 0);
      busy = false;
      int size = 5 + roundIndex;
      int left;
      // Same fixed-point scaling, but only roundIndex/2 is added and top is three times left:
      // after the first win (roundIndex 1) at width 240 left is 5 and top 15; after the third
      // (roundIndex 3) left is 6 and top 18.
      int top = (left = ((5 + roundIndex / 2) * Layout.gameWidth << 16) / 240 >> 16) * 3;
      // This DanceGame constructor takes no opponent, and no result is read from it.
      roundScreen = new DanceGame(playerIndex, size, 3, left, top);
      roundScreen.release();
      roundScreen = null;
      KeyEventTable.clearKeys();
      System.gc();
   }

   private void runEnding() throws Exception {
      System.gc();
      KeyEventTable.clearKeys();
      ScreenTransition.fadeOut(this, 0);
      busy = false;
      endingScene = new DancerScene(playerIndex);
      endingScene.run();
      endingScene.cleanup();
      endingScene = null;
      KeyEventTable.clearKeys();
      System.gc();
   }

   private void handleLevelResult() throws Exception {
      // Case 0 sets both flags so both loops in doRun end after this pass; it falls through into
      // case 1 and default, which change nothing.
      switch (levelResult) {
         case 0:
            finished = true;
            roundOver = true;
         case 1:
         default:
      }
   }

   /**
    * Phase 0 ends the game. Phase 1 counts a won round: the fourth one plays the ending, sets stage
    * 2 and ends the game, and earlier ones play the bonus round and keep playing. Any other phase
    * changes nothing.
    */
   private void advancePhase() throws Exception {
      switch (phase) {
         case 0:
            break;
         case 1:
            // Pre-increment: wins one to three run the bonus round with roundIndex 1, 2 and 3, and
            // the fourth win reaches 4.
            if (++roundIndex >= 4) {
               runEnding();
               stage = 2;
               break;
            }

            runBonusRound();
            return;
         default:
            return;
      }

      // Reached only from phase 0 or after the ending; the return statements skip it.
      finished = true;
      roundOver = true;
   }

   public static int[] emptyLayout() {
      return null;
   }

   public static int randomIndex() {
      return Clock.randomBetween(7, 15);
   }

   public final void paint(Graphics graphics) throws Exception {
      // This screen draws nothing but the transition overlay.
      ScreenTransition.drawTransition(graphics);
   }

   public final void keyPressed(int keyCode) {
      // Keys are only recorded in the shared KeyEventTable, which each sub-screen change clears so
      // presses from one screen don't remain for the next.
      KeyEventTable.pressKey(keyCode);
   }

   public final void keyReleased(int keyCode) {
      KeyEventTable.releaseKey(keyCode);
   }

   static {
      // Five layouts of 6 rows by 5 columns: in layout k, column k is -1 and the other cells count
      // up from 0, 24 per layout, so the values run from 0 to 119.
      gridLayouts = new int[][][]{{{-1, 0, 1, 2, 3}, {-1, 4, 5, 6, 7}, {-1, 8, 9, 10, 11}, {-1, 12, 13, 14, 15}, {-1, 16, 17, 18, 19}, {-1, 20, 21, 22, 23}}, {{24, -1, 25, 26, 27}, {28, -1, 29, 30, 31}, {32, -1, 33, 34, 35}, {36, -1, 37, 38, 39}, {40, -1, 41, 42, 43}, {44, -1, 45, 46, 47}}, {{48, 49, -1, 50, 51}, {52, 53, -1, 54, 55}, {56, 57, -1, 58, 59}, {60, 61, -1, 62, 63}, {64, 65, -1, 66, 67}, {68, 69, -1, 70, 71}}, {{72, 73, 74, -1, 75}, {76, 77, 78, -1, 79}, {80, 81, 82, -1, 83}, {84, 85, 86, -1, 87}, {88, 89, 90, -1, 91}, {92, 93, 94, -1, 95}}, {{96, 97, 98, 99, -1}, {100, 101, 102, 103, -1}, {104, 105, 106, 107, -1}, {108, 109, 110, 111, -1}, {112, 113, 114, 115, -1}, {116, 117, 118, 119, -1}}};
      interfaceTileFiles = new String[]{"interfaceTileDay.si", "interfaceTileNight.si", "interfaceTileNight.si", "interfaceTileDay.si", "interfaceTileDay.si"};
      backgroundFiles = new String[]{"bg_playground.si", "bg_parking.si", "bg_factory.si", "bg_beach.si", "bg_station.si"};
      characterFiles = new String[][]{{"black.is"}, {"girlLatin.is"}, {"fat.is"}, {"girlBeach.is"}, {"hat.is"}};
      // Filled once at class load with values from Clock.randomBetween(7, 15); the six rows have
      // 4, 5, 7, 6, 10 and 13 entries and keep those values for the life of the process.
      characterSlots = new int[][]{{randomIndex(), randomIndex(), randomIndex(), randomIndex()}, {randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex()}, {randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex()}, {randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex()}, {randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex()}, {randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex(), randomIndex()}};
      slotCounts = new int[][]{{1, 2, 3}, {2, 3, 4}, {1, 2, 3, 4}, {2, 3, 4, 5}, {1, 2, 3, 4, 5}, {2, 3, 4, 5, 6}};
      itemPositions = new int[][][]{{{36}, {37}, {39}}, {{37}, {38}, {34}}, {{39}, {40}, {35}, {41}}, {{34}, {36}, {38}, {37}}, {{37}, {40}, {41}, {35}, {39}}};
      itemSlots = new int[][]{{16, 19}, {19, 22, 25}, {22, 16, 25}, {28, 19, 22}, {31, 22, 19}, {25, 31, 28}};
      skyColors = new int[][]{{685012, 8305136}, {74305, 15217}, {0, 0}, {559359, 11458558}, {7256319, 16120827}};
      levelColors = new int[]{3424584, 198154, 1973025, 9664333, 6900002};
      gangFiles = new String[]{"gangBlack.si", "gangGirlBlack.si", "gangFat.si", "gangGirlBeach.si", "gangHat.si"};
   }
}
