/*
 * Keeps two point totals in static fields, saves and loads them as two ints in a save record named
 * points, and runs a menu that submits them with a name and code. loadPoints must run before the
 * totals hold stored values, and savePoints writes whatever they hold; both print and swallow any
 * failure. runMenu loops between a choice menu, name and code entry, one call to
 * MenuConfig.fetchScores and a result dialog, and exposes that request through isBusy.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class PointsStore
{
    /**
     * Passed unchanged to fetchScores as its third argument.
     */
    private static int difficulty = 4;
    public static int primaryPoints;
    public static int secondaryPoints;
    private static boolean busy;

    public static void savePoints()
    {
        try
        {
            SaveFile file = new SaveFile("points");
            // A missing record is created before the output stream is opened on it.
            if (!file.exists())
            {
                file.create();
            }
            DataOutputStream stream = new DataOutputStream(new RecordOutputStream(file));
            try
            {
                stream.writeInt(primaryPoints);
                stream.writeInt(secondaryPoints);
                stream.close();
            }
            finally
            {
                // This close also runs when a write throws.
                stream.close();
            }
        }
        catch (Exception exception)
        {
            // Failures are only printed; the caller gets no signal that the points were not saved.
            exception.printStackTrace();
            return;
        }
    }

    public static void loadPoints()
    {
        try
        {
            SaveFile file = new SaveFile("points");
            // A missing record resets both totals to 0; a read that throws partway can leave
            // primaryPoints updated and secondaryPoints unchanged.
            if (file.exists())
            {
                DataInputStream stream = new DataInputStream(new RecordInputStream(file));
                primaryPoints = stream.readInt();
                secondaryPoints = stream.readInt();
                stream.close();
            }
            else
            {
                primaryPoints = 0;
                secondaryPoints = 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public static boolean isBusy()
    {
        // True only while fetchScores runs inside runMenu.
        return busy;
    }

    public static void runMenu(GameScreen parent) throws Exception
    {
        GameText.setFont(Constants.fonts[0]);
        boolean done = false;
        do
        {
            GameText.setFont(Constants.fonts[0]);
            int choice = ChoiceMenu.showIndexed(GameText.getText(2, 0), Constants.confirmOptions, GameScene.startX, GameScene.startY, GameScene.maxX, GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign);
            // Option 0 starts a submission; any other result ends the menu.
            if (choice == 0)
            {
                TextField nameField = new TextField(GameText.getText(2, 1), 10, 0);
                nameField.run();
                String name = nameField.inputResult;
                // A cancelled name entry returns to the menu
                if (name != null)
                {
                    // retry ends the code loop once a code of valid length was sent; an invalid
                    // length repeats the code prompt with the same name.
                    boolean retry = false;
                    do
                    {
                        GameText.setFont(Constants.fonts[0]);
                        TextField codeField = new TextField(GameText.getText(2, 2), 10, 0);
                        codeField.run();
                        String code = codeField.inputResult;
                        if (code == null)
                        {
                            // Cancelling the code entry goes back to the choice menu.
                            break;
                        }
                        // Codes of 3 to 9 characters are sent; shorter or longer codes get message
                        // 4 instead.
                        if (code.length() >= 3 && code.length() <= 9)
                        {
                            retry = true;
                            int messageIndex = 3;
                            // busy is raised only around the request, and GameScreen.tick runs
                            // after each change.
                            busy = true;
                            GameScreen.tick();
                            String[] result = MenuConfig.fetchScores(name, code, difficulty, secondaryPoints);
                            busy = false;
                            GameScreen.tick();
                            // Reply codes: null or "2" shows message 6 and ends the menu, "0"
                            // shows message 3 and ends it, "3" shows message 5 and returns to the
                            // menu, and any other reply shows message 3 and returns to the menu.
                            if (result == null || result[0].equals("2"))
                            {
                                messageIndex = 6;
                                done = true;
                            }
                            else if (result[0].equals("0"))
                            {
                                done = true;
                            }
                            else if (result[0].equals("3"))
                            {
                                messageIndex = 5;
                            }
                            GameText.setFont(Constants.fonts[0]);
                            if (!busy)
                            {
                                // Clearing the key table first means the dialog starts with no
                                // pending press or release.
                                KeyEventTable.clearKeys();
                                // Fitted dialog with no title, -1 for both icons and -1 as default
                                // result; its return value is not used.
                                DialogScreen.showDialog(null, GameText.getText(2, messageIndex), GameScene.startX, GameScene.startY, GameScene.maxX, GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign, true, -1, -1, -1);
                            }
                        }
                        else
                        {
                            GameText.setFont(Constants.fonts[0]);
                            KeyEventTable.clearKeys();
                            DialogScreen.showDialog(null, GameText.getText(2, 4), GameScene.startX, GameScene.startY, GameScene.maxX, GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign, true, -1, -1, -1);
                        }
                    }
                    while (!retry);
                }
            }
            else
            {
                done = true;
            }
        }
        while (!done);
        return;
    }
}
