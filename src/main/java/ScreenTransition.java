public final class ScreenTransition {
    /**
     * Grid spacing grows with screen width, e.g. 10 on a 240 wide screen and 13 on 320.
     */
    public static final int fadeSteps = 10 * Device.screenWidth / 240;
    public static boolean fadeDone;
    public static int fadeCounter;
    public static int phase;
    public static int fadeColor;
    public static boolean messageShown;
    public static String messageLine2;
    public static String messageLine1;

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
        g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
    }

    public static void fillGradient(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int steps, int colorFrom, int colorTo) {
        g.setClip(0, 0, Device.screenWidth, Device.screenHeight);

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
        if (y + height > Device.screenHeight) {
            height = Device.screenHeight - y;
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
        // Per-step colour deltas are 16.16 fixed point, and accumulators shift back to whole
        // values at each band.
        int deltaR = FixedPoint.fixedPointDivide(toR - fromR, steps);
        int deltaG = FixedPoint.fixedPointDivide(toG - fromG, steps);
        int deltaB = FixedPoint.fixedPointDivide(toB - fromB, steps);

        int offset = 0;
        int stepHeight = FixedPoint.fixedPointDivide(height, steps);

        // This draws steps + 1 bands, with the final band at the end colour.
        for (int i = 0; i <= steps; i++) {

            // Clamping keeps rounding from pushing a channel outside 0..255.
            g.setColor(clampColor(fromR, rAcc >> 16), clampColor(fromG, gAcc >> 16), clampColor(fromB, bAcc >> 16));

            // The last band fills whatever height is left, so truncated band heights still reach
            // the bottom.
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

    private static void drawGrid(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int step,
                                 int color, int borderColor, int lineThickness, boolean border) {
        g.setColor(color);

        // The lines are lineThickness thick, so as fadeCounter grows to fadeSteps the lines merge
        // into a solid fill.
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

    private static void resetFadeIn() {
        fadeDone = false;
        fadeCounter = 0;
    }

    private static void resetFadeOut() {
        fadeDone = false;
        fadeCounter = fadeSteps;
    }

    public static void fadeIn(GameScreen screen, int color) {
        fadeColor = color;
        // A fade in starts fully covered and thins the grid down to nothing.
        resetFadeOut();
        phase = 1;
        ElapsedTimer timer = new ElapsedTimer();

        // Each frame redraws the screen with the current counter and then sleeps for the rest of
        // the frame, so the call blocks until the fade is done.
        do {
            timer.start();
            GameScreen.refresh();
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

    public static void fadeOut(GameScreen screen, int color) {
        fadeColor = color;
        // A fade out starts with no lines and thickens them until the screen is covered.
        resetFadeIn();
        phase = 2;
        ElapsedTimer timer = new ElapsedTimer();

        do {
            timer.start();
            GameScreen.refresh();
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
        if (phase != 0) {
            if (phase == 1) {
                drawGrid(g, 0, 0, Device.screenWidth, Device.screenHeight, fadeSteps, fadeColor, 0, fadeCounter, false);
                return;
            }
            if (phase == 2) {
                drawGrid(g, 0, 0, Device.screenWidth, Device.screenHeight, fadeSteps, fadeColor, 0, fadeCounter, false);
            }
        }
    }

    public static void showMessage(String line1, String line2) {
        messageShown = true;
        messageLine1 = line1;
        messageLine2 = line2;
    }

    public static void drawMessage(javax.microedition.lcdui.Graphics g) {
        g.setColor(0, 0, 100);
        g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);

        if (messageLine1 != null) {
            g.setColor(0, 255, 255);
            // Anchor 24 is right plus top, so the text ends at the right screen edge.
            g.drawString(messageLine1, Device.screenWidth, Device.lineHeight / 2, 24);
        }
        if (messageLine2 != null) {
            g.setColor(0, 255, 255);
            g.drawString(messageLine2, Device.screenWidth, Device.lineHeight + Device.lineHeight / 2, 24);
        }
    }

    public static void drawLoading(javax.microedition.lcdui.Graphics g) throws Exception {
        Text.reset();
        g.setClip(0, 0, 320, 240);
        Text.setBounds(0, 0, 320, 240);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 320, 240);
        fillScreen(g, 0x00FFFFFF);
        // The text is wrapped to 240 pixels and centred on a fixed 320 by 240 area, not on the
        // device size.
        Text.draw(g, 160, 120, -16777213, Text.wrap(Text.get(0, 27), 240));
        g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
    }
}
