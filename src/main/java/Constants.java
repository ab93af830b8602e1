/**
 * Game-wide settings, text-id tables and shared resources, set up once by init().
 */
public final class Constants {

    // isLandscape is the "landscape: show the rotate notice" flag written by ListUtil.updateOrientation.
    public static boolean isLandscape;

    // True means sound on.
    public static boolean soundOn;

    public static boolean speechActive;

    public static int speakerSide;

    public static int defaultColor;

    public static int frameDelay = 100;

    public static ImageCache imageCache;

    public static ImageSet gangTiles;

    public static ImageSet arrowTable;

    public static ImageSet loadingBar;

    public static Task backgroundTask;

    public static String[] fonts = {"plain", "bold"};

    /**
     * The leading "/" matters: playMusic passes these names to getResourceAsStream unchanged.
     */
    public static String[] musicTracks = {"/menu.mid", "/dance1.mid", "/dance2.mid"};

    // Text ids of table 0; in each answer list index 0 means yes.
    public static int[] confirmOptions = {3, 4};

    public static int[] levelTitles = {5, 6, 7, 9};

    public static int[] baseIds = {0, 3, 4, -1};

    public static int[] pauseMenuTexts = {11, 13, 6, 9};

    public static int[] pauseMenuIds = {0, 2, 3, 4};

    /**
     * Must run once before any of the fields it sets are read. They stay null until then.
     */
    public static void init() throws Exception {
        imageCache = new ImageCache();
        backgroundTask = new Task();
        loadingBar = imageCache.getImage("loadingBar.is");
        // Both sets are loaded through the cache created just above, so the cache must exist
        // first.
        arrowTable = imageCache.getImage("bubbleTail.is");
        // The soft-key icons are drawn by scenes before any menu has loaded them.
        Screen.loadImages();
        // White box, pale yellow highlight and black border, so black menu text stays readable.
        ChoiceMenu.setColors(0xffffff, 0xffe080, 0x000000);
    }
}
