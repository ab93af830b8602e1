/*
 * Shows a modal text box with an optional wrapped title and a wrapped body that scrolls one line
 * at a time, and returns a code chosen by key. The constructor wraps and measures the text, sizes
 * the box to whole lines, and turns on scrolling when the body is taller than the space. doRun
 * then animates in, polls keys each frame until a confirm, cancel or third key sets result, and
 * animates out. The phase field limits input and body drawing to the interactive phase 3, and
 * scrollOffset, clamped into stepOffset, is the shift applied when drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogScreen extends Screen
{
    /**
     * Body text after wrapping to the inner width; paint draws it shifted up by stepOffset.
     */
    private String label;
    private boolean finished;
    private boolean hidden;
    private boolean fitToContent;
    /**
     * Pixels the body is scrolled by, moved in steps of spaceWidth; scrollDown can carry it past
     * maxScroll.
     */
    private int scrollOffset;
    /**
     * Height of a single text line, measured from a one-space string; it is both the scroll step
     * and the unit the visible area is rounded to.
     */
    private int spaceWidth;
    /**
     * Body height minus visible height, set only when the body overflows; otherwise it stays 0,
     * which pins stepOffset at 0.
     */
    private int maxScroll;
    /**
     * 1 while animating in, 3 while interactive, 2 while animating out.
     */
    private int phase;
    /**
     * Starts as the caller's default and is replaced by 1, 0 or 2 when a confirm, cancel or third
     * key ends the dialog.
     */
    private int result;
    private int valueWidth;

    private DialogScreen(String text, String view, int x, int y, int width, int height, int left, int right, boolean completed, int position, int show, int bottom)
    throws Exception
    {
        loadImages();
        loadMetrics();
        iconAlign = left;
        labelAnchor = right;
        result = bottom;
        leftIcon = position;
        centerIcon = show;
        rightIcon = bottom;
        fitToContent = completed;
        spaceWidth = GameText.lineHeight(" ");
        // Inner width left after the border pieces and a further 10 pixels; both title and body
        // wrap to it.
        int textWidth = width - borderLeft - borderRight - borderSpan - 10;
        labelHeight = 0;
        valueWidth = textWidth;
        labelWidth = 0;
        if (text != null)
        {
            super.label = GameText.wrapText(text, textWidth);
            labelHeight = GameText.lineHeight(super.label) + iconGap;
        }
        int textHeight = height - borderBottom - borderTop - labelHeight;
        // Height left for the body once borders and the title block are taken away, cut down to
        // whole lines: 95 pixels with 12-pixel lines gives 84.
        int used = textHeight / spaceWidth * spaceWidth;
        label = GameText.wrapText(view, textWidth);
        // Measured with the same call used for the title's height, so labelWidth holds the body's
        // height and is compared against heights below.
        labelWidth = GameText.lineHeight(label);
        scrollOffset = 0;
        // Both heights are raised to at least one line plus 2 pixels, so an empty body or a box
        // shorter than one line still gets a usable area.
        if (labelWidth < spaceWidth)
        {
            labelWidth = spaceWidth + 2;
        }
        if (used < spaceWidth)
        {
            used = spaceWidth + 2;
        }
        // When fitting to content, the box shrinks to the body's height if that is smaller, so a
        // short message gets a short box.
        if (fitToContent)
        {
            if (labelWidth < used)
            {
                used = labelWidth;
            }
            if (valueWidth < textWidth)
            {
                textWidth = valueWidth;
            }
        }
        // The outer size is rebuilt by adding the same borders back onto the possibly reduced
        // inner sizes.
        int clipped = textWidth + borderLeft + borderRight + borderSpan + 10;
        int clippedHeight = used + borderBottom + borderTop + labelHeight;
        // A body taller than the visible area turns on scrolling: with a 120-pixel body and 84
        // pixels visible, maxScroll is 36.
        if (labelWidth > used)
        {
            centered = true;
            totalSteps = labelWidth;
            stepValue = used;
            stepOffset = 0;
            maxScroll = totalSteps - stepValue;
        }
        // computePosition and layout get the final outer size, not the requested width and height.
        int[] origin = computePosition(x, y, clipped, clippedHeight);
        layout(origin[0], origin[1], clipped, clippedHeight);
        computeLabelPosition();
    }

    public static int showDialog(String title, String message, int x, int y, int width, int height, int margin, int flags, boolean maximized, int topInset, int bottomInset, int defaultResult) throws Exception
    {
        // Parameters map onto the constructor in order: margin and flags become the icon alignment
        // and label anchor, maximized the fit-to-content flag, the insets the left and centre
        // icons, and defaultResult both the right icon and the starting result.
        DialogScreen dlg = new DialogScreen(title, message, x, y, width, height, margin, flags, maximized, topInset, bottomInset, defaultResult);
        dlg.run();
        // Still defaultResult unless a key set 1, 0 or 2.
        return dlg.result;
    }

    public static int showPrompt(String title, String message, int x, int y, int width, int height, int margin, int buttons) throws Exception
    {
        // Fits the box to content, passes -1 for the left and centre icons, and uses 3 as both the
        // right icon and the result kept when no confirm, cancel or third key was pressed.
        DialogScreen dlg = new DialogScreen(title, message, x, y, width, height, margin, buttons, true, 0xffffffff, 0xffffffff, 3);
        dlg.run();
        return dlg.result;
    }

    public final void doRun() throws Exception
    {
        // busy stays true from the start of the entry animation until the exit animation ends.
        busy = true;
        phase = 1;
        animateIn();
        phase = 3;
        if ((!hidden))
        {
            // The loop runs at least one frame and ends only after handleKeys sets finished.
            do
            {
                Clock.markFrame();
                update();
                tick();
                Clock.waitFrame(100);
            }
            while ((!finished));
            phase = 2;
            animateOut();
            busy = false;
        }
    }

    private void scrollUp()
    {
        scrollOffset -= spaceWidth;
        if (scrollOffset < 0)
        {
            scrollOffset = 0;
        }
    }

    private void scrollDown()
    {
        // Scrolling continues only while more than iconY pixels of body lie past the offset; with
        // totalSteps 120, iconY 84 and 10-pixel lines, offsets run 0, 10, 20, 30, 40 and stop,
        // which can leave scrollOffset beyond maxScroll.
        int remaining = -scrollOffset + totalSteps;
        if (remaining > iconY)
        {
            scrollOffset += spaceWidth;
        }
    }

    private void update() throws Exception
    {
        // Keys are read only in the interactive phase, while the clamp below runs on every call.
        if (phase == 3)
        {
            handleKeys();
        }
        // scrollOffset can run past maxScroll, so the drawn value is clamped here.
        stepOffset = Math.min(maxScroll, scrollOffset);
    }

    public final void paint(Graphics g) throws Exception
    {
        // In landscape only a loading screen is drawn; the dialog frame and text are skipped.
        if ((!Constants.isLandscape))
        {
            GameText.setTextArea(0, 0, Layout.gameWidth, Layout.gameHeight);
            super.paint2(g);
            if (phase == 3)
            {
                GameText.setFont(Constants.fonts[0]);
                // Limits text to the body area starting at contentY with height iconY, so the body
                // shifted up by stepOffset shows only its visible lines.
                GameText.setTextArea(0, contentY, Layout.gameWidth, iconY);
                // Anchors 1, 4, 7 and 2, 5, 8 draw the body 5 pixels right of textX, anchors 0, 3,
                // 6 draw it at textX, and any other value draws no body.
                if (labelAnchor != 1 && labelAnchor != 4 && labelAnchor != 7)
                {
                    if (labelAnchor == 0 || labelAnchor == 3 || labelAnchor == 6)
                    {
                        GameText.drawText(g, textX, contentY - stepOffset, textAnchor, label);
                    }
                    else if (labelAnchor == 2 || labelAnchor == 5 || labelAnchor == 8)
                    {
                        GameText.drawText(g, textX + 5, contentY - stepOffset, textAnchor, label);
                    }
                }
                else
                {
                    GameText.drawText(g, textX + 5, contentY - stepOffset, textAnchor, label);
                }
                drawButtons(g);
            }
            // Restores a full-screen clip for whatever is painted next.
            g.setClip(0, 0, Layout.gameWidth, Layout.gameHeight);
        }
        else
        {
            GameText.setFont(Constants.fonts[0]);
            ScreenTransition.drawLoading(g);
        }
    }

    private void handleKeys() throws Exception
    {
        // Walks every key slot once per frame; released slots are freed after the loop, so a
        // release is seen in one frame only.
        for (int i = 0; i < KeyEventTable.keyEvents.length; i++)
        {
            int action = KeyEventTable.keyEvents[i][0];
            // In the rotated layout the horizontal keys scroll vertically
            if (Layout.isOverlayEnabled())
            {
                if (action != 54 && action != 4096)
                {
                    if (action == 52 || action == 8192)
                    {
                        action = 50;
                    }
                }
                else
                {
                    action = 56;
                }
            }
            // A free slot, or a press or release already handled once, takes the repeat path where
            // only scrolling acts; a fresh press or release with a handled count of 0 takes the
            // else path, the only place confirm and cancel keys are read.
            if (KeyEventTable.keyEvents[i][1] != -1002 && KeyEventTable.keyEvents[i][1] != -1003 || KeyEventTable.keyEvents[i][2] != 0)
            {
                // A held key scrolls one line every frame, and its growing count keeps it on this
                // path.
                if (KeyEventTable.keyEvents[i][1] == -1002)
                {
                    switch (action)
                    {
                        case 50:
                        case 12288:
                            scrollUp();
                            break;
                        case 56:
                        case 16384:
                            scrollDown();
                            break;
                    }
                    KeyEventTable.keyEvents[i][2]++;
                }
                else if (KeyEventTable.keyEvents[i][1] == -1003)
                {
                    switch (action)
                    {
                        case 50:
                        case 12288:
                            scrollUp();
                            break;
                        case 56:
                        case 16384:
                            scrollDown();
                            break;
                    }
                }
            }
            else
            {
                // First sight of a key: 5 or 53 confirms with result 1, 6 cancels with 0, and 7
                // gives 2; each sets finished so doRun's loop exits.
                switch (action)
                {
                    case 5:
                    case 53:
                        result = 1;
                        finished = true;
                        break;
                    case 6:
                        result = 0;
                        finished = true;
                        break;
                    case 7:
                        result = 2;
                        finished = true;
                        break;
                    case 50:
                    case 12288:
                        scrollUp();
                        break;
                    case 56:
                    case 16384:
                        scrollDown();
                        break;
                }
                // Raising the count sends later frames of the same press to the repeat path, so
                // one press confirms only once.
                KeyEventTable.keyEvents[i][2]++;
            }
        }
        KeyEventTable.removeReleasedKeys();
    }

    public final void keyPressed(int key)
    {
        // Only records the key; handleKeys acts on it in the next frame.
        KeyEventTable.pressKey(key);
    }

    public final void keyReleased(int key)
    {
        KeyEventTable.releaseKey(key);
    }
}
