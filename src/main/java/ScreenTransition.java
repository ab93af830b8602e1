/**
 * Keeps fade and message state in static fields and draws full-screen effects. fadeIn and fadeOut
 * block the caller, ticking GameScreen once per frame while fadeCounter moves between fadeSteps
 * and 0. drawTransition uses fadeCounter as the line thickness of a grid spaced fadeSteps apart,
 * so a thick grid covers the screen in fadeColor and a thin one shows what lies beneath. phase
 * tells drawTransition whether a fade is running and returns to 0 when it ends. showMessage stores
 * two lines for drawMessage, while fillGradient and drawLoading draw standalone backgrounds.
 */
public final class ScreenTransition {
    /**
     * Grid spacing scaled to screen width: 10 at 240 pixels, and 13 at 320 (3200 / 240,
     * truncated).
     */
    public static final int fadeSteps = 10 * Layout.screenWidth / 240;
    public static boolean fadeDone;
    public static int fadeCounter;
    public static int phase;
    public static int fadeColor;
    public static boolean messageShown;
    public static String messageLine2;
    public static String messageLine1;

    /**
     * Adds delta to one colour channel and pins the result to 0..255.
     */
    private static int clampColor(int value, int delta) {
        if (value + delta > 255) {
            return 255;
        }
        if (value + delta < 0) {
            return 0;
        }
        return value + delta;
    }

    public static void fillScreen(javax.microedition.lcdui.Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    /**
     * Paints a vertical gradient as steps + 1 horizontal bands, limited to the screen rows; equal
     * colours get one plain fill of the rectangle as given, without that limit.
     */
    public static void fillGradient(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int steps, int colorFrom, int colorTo) {
        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);

        if (colorFrom == colorTo) {
            g.setColor(colorFrom);
            g.fillRect(x, y, width, height);
            return;
        }
        if (y < 0) {
            y = 0;
        }
        if (height < 0) {
            height = 0;
        }
        if (y + height > Layout.screenHeight) {
            height = Layout.screenHeight - y;
        }

        int fromR = colorFrom >> 16 & 0xff;
        int fromG = colorFrom >> 8 & 0xff;
        int fromB = colorFrom & 0xff;
        int toR = colorTo >> 16 & 0xff;
        int toG = colorTo >> 8 & 0xff;
        int toB = colorTo & 0xff;

        int rAcc = 0;
        int gAcc = 0;
        int bAcc = 0;
        // Channel changes and band height are 16.16 values, shifted down 16 only when used, so the
        // accumulators keep fractions between bands.
        int deltaR = ListUtil.fixedPointDivide(toR - fromR, steps);
        int deltaG = ListUtil.fixedPointDivide(toG - fromG, steps);
        int deltaB = ListUtil.fixedPointDivide(toB - fromB, steps);

        int offset = 0;
        int stepHeight = ListUtil.fixedPointDivide(height, steps);

        for (int i = 0; i <= steps; i++) {

            g.setColor(clampColor(fromR, rAcc >> 16), clampColor(fromG, gAcc >> 16), clampColor(fromB, bAcc >> 16));

            // The first steps bands take the truncated band height and the last takes the rest:
            // height 100 with 8 steps gives eight 12-row bands and a final 4-row band.
            if (i < steps) {
                g.fillRect(x, y + offset, width, stepHeight >> 16);
            } else {
                g.fillRect(x, y + offset, width, height - offset);
            }

            offset += stepHeight >> 16;
            rAcc += deltaR;
            gAcc += deltaG;
            bAcc += deltaB;
        }
    }

    /**
     * Fills horizontal lines every step rows and vertical lines every step columns, each
     * lineThickness thick. A thickness of step or more covers the area, and 0 draws nothing.
     */
    private static void drawGrid(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int step,
                                 int color, int borderColor, int lineThickness, boolean border) {
        g.setColor(color);

        for (int i = 0; i < height; i += step) {
            g.fillRect(x, y + i, x + width, lineThickness);
        }
        for (int i = 0; i < width; i += step) {
            g.fillRect(x + i, y, lineThickness, y + height);
        }
        if (border) {
            g.setColor(borderColor);
            g.drawRect(x - 1, y - 1, width, height);
        }
    }

    private static void resetFadeOut() {
        fadeDone = false;
        fadeCounter = 0;
    }

    private static void resetFadeIn() {
        fadeDone = false;
        fadeCounter = fadeSteps;
    }

    /**
     * Blocks until the grid thins from full cover to nothing. fadeCounter counts down from
     * fadeSteps, and the frame after it reaches 0 ends the loop, so fadeSteps + 1 ticks run.
     */
    public static void fadeIn(GameScreen screen, int color) {
        fadeColor = color;
        resetFadeIn();
        phase = 1;
        ElapsedTimer timer = new ElapsedTimer();

        do {
            timer.start();
            GameScreen.tick();
            if (fadeCounter > 0) {
                fadeDone = false;
                fadeCounter--;
            } else {
                fadeDone = true;
            }
            timer.sleepRemaining(0L);
        } while (!fadeDone);
        if (fadeDone) {
            phase = 0;
        }
    }

    /**
     * Mirrors fadeIn: fadeCounter grows from 0 until the grid covers the screen, again over
     * fadeSteps + 1 ticks.
     */
    public static void fadeOut(GameScreen screen, int color) {
        fadeColor = color;
        resetFadeOut();
        phase = 2;
        ElapsedTimer timer = new ElapsedTimer();

        do {
            timer.start();
            GameScreen.tick();
            if (fadeCounter < fadeSteps) {
                fadeDone = false;
                fadeCounter++;
            } else {
                fadeDone = true;
            }
            timer.sleepRemaining(0L);
        } while (!fadeDone);
        if (fadeDone) {
            phase = 0;
        }
    }

    public static void drawTransition(javax.microedition.lcdui.Graphics g) {
        // Phases 1 and 2 draw the same grid and differ only in the direction fadeCounter moves.
        if (phase != 0) {
            if (phase == 1) {
                drawGrid(g, 0, 0, Layout.screenWidth, Layout.screenHeight, fadeSteps, fadeColor, 0, fadeCounter, false);
                return;
            }
            if (phase == 2) {
                drawGrid(g, 0, 0, Layout.screenWidth, Layout.screenHeight, fadeSteps, fadeColor, 0, fadeCounter, false);
            }
        }
    }

    public static void showMessage(String line1, String line2) {
        messageShown = true;
        messageLine1 = line1;
        messageLine2 = line2;
    }

    /**
     * Covers the screen in dark blue and draws each non-null line in cyan, the first half a font
     * height down and the second one font height below it.
     */
    public static void drawMessage(javax.microedition.lcdui.Graphics g) {
        g.setColor(0, 0, 100);
        g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);

        if (messageLine1 != null) {
            g.setColor(0, 255, 255);
            // Anchored at its top right, so the text ends at the right screen edge.
            g.drawString(messageLine1, Layout.screenWidth, g.getFont().getHeight() / 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
        }
        if (messageLine2 != null) {
            g.setColor(0, 255, 255);
            g.drawString(messageLine2, Layout.screenWidth, g.getFont().getHeight() + g.getFont().getHeight() / 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
        }
    }

    /**
     * Draws a white loading screen in a fixed 320 by 240 area, with GameText.getText(0, 27)
     * wrapped to 240 pixels, then restores the full-screen clip.
     */
    public static void drawLoading(javax.microedition.lcdui.Graphics g) throws Exception {
        GameText.resetText();
        g.setClip(0, 0, 320, 240);
        GameText.setTextArea(0, 0, 320, 240);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 320, 240);
        fillScreen(g, 0x00FFFFFF);
        GameText.drawText(g, 160, 120, -16777213, GameText.wrapText(GameText.getText(0, 27), 240));
        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
    }
}
