/*
 * Draws a bordered panel from the shared menuBorders frames, with soft-key icons from
 * systemButtons. layout must run before drawing: it loads the shared images, measures the borders
 * and sizes the content area. textWidth acts as a phase flag: 2 is static, 1 opening, 3 closing.
 * runAnimation repaints while fadeTimer runs, and paint2 scales the frame height by elapsed time
 * over fadeTarget. drawFrame tiles the corners and edges, then adds the label separator, the
 * scroll bar, the speaker arrow and the label when they apply.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen
extends GameScreen
{

    /**
     * Both image sets are static and loaded together; if either is null, both are fetched again
     * from the shared cache.
     */
    public static void loadImages()
        throws Exception
    {
        if(Screen.menuBorders == null || Screen.systemButtons == null)
        {
            Screen.menuBorders = Constants.imageCache.getImage("menuBorders.is");
            Screen.systemButtons = Constants.imageCache.getImage("systemButtons.is");
        }
    }

    /**
     * Frame indexes follow drawFrame's use: 0–3 are the corners, 4 and 5 the side edges, 6 and 7
     * the top and bottom edges, 8 the label separator, 9 the scroll track and 10 the thumb.
     * borderSpan is the wider of the track and thumb, and iconGap is the separator height plus 2.
     */
    public final void loadMetrics()
    {
        borderLeft = Screen.menuBorders.frameWidth(0);
        borderRight = Screen.menuBorders.frameWidth(1);
        borderSpan = Math.max(Screen.menuBorders.frameWidth(9), Screen.menuBorders.frameWidth(10));
        borderTop = Screen.menuBorders.frameHeight(0);
        borderBottom = Screen.menuBorders.frameHeight(2);
        iconGap = Screen.menuBorders.frameHeight(8) + 2;
    }

    private static final void loadButtonMetrics()
    {
        Screen.checkmarkWidth = Screen.systemButtons.frameWidth(2);
    }

    /**
     * For example, maxHeight 100 with borderTop 6, borderBottom 6 and no label gives iconY 88.
     * Ending with textWidth 2 puts the panel in its static phase.
     */
    public final void layout(int destinationX, int destinationY, int maxWidth, int maxHeight)
        throws Exception
    {
        loadImages();
        loadMetrics();
        loadButtonMetrics();
        widthValue = maxWidth;
        heightValue = maxHeight;
        labelHeight = 0;
        if(label != null)
        {
            GameText.setFont(labelFont);
            labelHeight = GameText.lineHeight(label) + iconGap;
        }
        if(centered)
        {
            // A centered panel reserves borderSpan of its width for the scroll bar.
            widthValue -= borderSpan;
        }
        iconY = heightValue - borderTop - borderBottom - labelHeight;
        labelWidth = widthValue - borderLeft - borderRight;
        setPosition(destinationX, destinationY + (maxHeight - (iconY + borderTop + borderBottom + labelHeight)) / 2);
        textWidth = 2;
    }

    /**
     * With a label, the label takes the top of the content area, and contentY moves down by
     * labelHeight plus iconGap. Since labelHeight already includes one iconGap, the content sits
     * two gaps below the text line.
     */
    public final void setPosition(int positionX, int positionY)
    {
        originX = positionX;
        contentX = positionX + borderLeft;
        originY = positionY;
        contentY = positionY + borderTop;
        if(label != null)
        {
            labelY = contentY;
            contentY += labelHeight + iconGap;
        }
    }

    /**
     * Moves a point so a frame of the given size is placed by iconAlign. For example, iconAlign 3
     * with a 20×10 frame at (50,40) gives (40,35). Values 6–8 lift it by an extra iconGap when a
     * label exists; 1 and values outside 0–8 leave the point unchanged.
     */
    public final int[] computePosition(int drawX, int drawY, int frameWidth, int frameHeight)
    {
        switch(iconAlign)
        {
        case 0: // '\0'
            drawX -= frameWidth / 2;
            break;

        case 2: // '\002'
            drawX -= frameWidth;
            break;

        case 3: // '\003'
            drawX -= frameWidth / 2;
            drawY -= frameHeight / 2;
            break;

        case 4: // '\004'
            drawY -= frameHeight / 2;
            break;

        case 5: // '\005'
            drawX -= frameWidth;
            drawY -= frameHeight / 2;
            break;

        case 6: // '\006'
            drawX -= frameWidth / 2;
            if(label != null)
            {
                drawY -= frameHeight + iconGap;
            } else
            {
                drawY -= frameHeight;
            }
            break;

        case 7: // '\007'
            if(label != null)
            {
                drawY -= frameHeight + iconGap;
            } else
            {
                drawY -= frameHeight;
            }
            break;

        case 8: // '\b'
            drawX -= frameWidth;
            if(label != null)
            {
                drawY -= frameHeight + iconGap;
            } else
            {
                drawY -= frameHeight;
            }
            break;
        }
        return (new int[] {
            drawX, drawY
        });
    }

    /**
     * Repaints only when the icon actually changes and busy is set; -1 hides the icon.
     */
    public final void setLeftIcon(int icon)
    {
        if(icon != leftIcon)
        {
            leftIcon = icon;
            if(busy)
            {
                Screen.tick();
            }
        }
    }

    public final void setCenterIcon(int icon)
    {
        if(icon != centerIcon)
        {
            centerIcon = icon;
            if(busy)
            {
                Screen.tick();
            }
        }
    }

    public final void setRightIcon(int icon)
    {
        if(icon != rightIcon)
        {
            rightIcon = icon;
            if(busy)
            {
                Screen.tick();
            }
        }
    }

    /**
     * Runs only from the static phase, and the phase is restored afterwards, so a call made
     * mid-animation does nothing.
     */
    public final void animateIn()
    {
        if(textWidth == 2)
        {
            textWidth = 1;
            runAnimation();
            textWidth = 2;
        }
    }

    public final void animateOut()
    {
        if(textWidth == 2)
        {
            textWidth = 3;
            runAnimation();
            textWidth = 2;
        }
    }

    /**
     * Duration grows with panel height: heightValue equal to halfGameHeight gives a fadeTarget of
     * 200 in fadeTimer's elapsedMillis units. Each pass repaints and waits out the rest of a
     * 100-unit slot.
     */
    private final void runAnimation()
    {
        fadeTarget = heightValue * 200 / Layout.halfGameHeight;
        fadeTimer.start();
        do
        {
            labelPainter.start();
            Screen.tick();
            labelPainter.sleepRemaining(100L);
        } while(fadeTimer.elapsedMillis() < fadeTarget);
    }

    /**
     * Only the horizontal position varies: labelAnchor 0, 3 and 6 centre on labelWidth, 1, 4 and 7
     * align left, and 2, 5 and 8 align right. Other values leave textX unchanged.
     */
    public final void computeLabelPosition()
    {
        textAnchor = -16777199;
        switch(labelAnchor)
        {
        case 1: // '\001'
            textX = contentX;
            textAnchor = -16777196;
            break;

        case 2: // '\002'
            textX = contentX + labelWidth;
            textAnchor = -16777192;
            break;

        case 0: // '\0'
            textX = contentX + labelWidth / 2;
            textAnchor = -16777199;
            break;

        case 4: // '\004'
            textX = contentX;
            textAnchor = -16777196;
            break;

        case 5: // '\005'
            textX = contentX + labelWidth;
            textAnchor = -16777192;
            break;

        case 3: // '\003'
            textX = contentX + labelWidth / 2;
            textAnchor = -16777199;
            break;

        case 7: // '\007'
            textX = contentX;
            textAnchor = -16777196;
            break;

        case 8: // '\b'
            textX = contentX + labelWidth;
            textAnchor = -16777192;
            break;

        case 6: // '\006'
            textX = contentX + labelWidth / 2;
            textAnchor = -16777199;
            break;
        }
    }

    /**
     * Soft keys are hidden during open or close and before the button images load. The left and
     * right icons are inset by half the width of corner frame 2.
     */
    public final void drawButtons(Graphics g)
    {
        if(textWidth != 2 || Screen.systemButtons == null)
        {
            return;
        }
        if(leftIcon != -1)
        {
            Screen.systemButtons.draw(g, leftIcon, Screen.menuBorders.frameWidth(2) / 2, Layout.gameHeight - 1, -16777180, 0);
        }
        if(centerIcon != -1)
        {
            Screen.systemButtons.draw(g, centerIcon, Layout.halfGameWidth, Layout.gameHeight - 1, -16777183, 0);
        }
        if(rightIcon != -1)
        {
            Screen.systemButtons.draw(g, rightIcon, Layout.gameWidth - Screen.menuBorders.frameWidth(2) / 2, Layout.gameHeight - 1, -16777176, 0);
        }
    }

    /**
     * With heightValue 100, fadeTarget 200 and 50 elapsed, the opening frame is 25 high and the
     * closing one 75. min() caps the time, so an overrun ends at full or zero height.
     */
    public final void paint2(Graphics g)
        throws Exception
    {
        switch(textWidth)
        {
        case 1: // '\001'
            int grow = Math.min(fadeTimer.elapsedMillis(), fadeTarget);
            drawFrame(g, widthValue, heightValue * grow / fadeTarget);
            break;

        case 3: // '\003'
            int shrink = Math.min(fadeTimer.elapsedMillis(), fadeTarget);
            drawFrame(g, widthValue, heightValue - heightValue * shrink / fadeTarget);
            break;

        case 2: // '\002'
        default:
            drawFrame(g, widthValue, heightValue);
            break;
        }
    }

    /**
     * widthOffset and heightOffset are the inner fill sizes, the frame size less its borders.
     * Without a label the height is frameHeight minus borderTop and borderBottom, and a centered
     * panel gets borderSpan back for the track. A negative size means the frame is still smaller
     * than its borders, so nothing is drawn.
     */
    private final void drawFrame(Graphics g, int frameWidth, int frameHeight)
        throws Exception
    {
        int widthOffset = frameWidth - (widthValue - labelWidth - (centered ? borderSpan : 0));
        int heightOffset = frameHeight - (heightValue - iconY - (label != null ? labelHeight + iconGap : 0));
        if(widthOffset < 0 || heightOffset < 0)
        {
            return;
        }
        // The frame is centred inside the full box, so opening grows from the middle outward.
        int frameX = originX + (widthValue - frameWidth) / 2;
        int frameY = originY + (heightValue - frameHeight) / 2;
        int frameBottom = frameY + borderTop + heightOffset;
        // The label and the scroll bar appear only at full size, never mid-animation.
        boolean showLabel = label != null && frameWidth == widthValue && frameHeight == heightValue;
        boolean showScrollBar = centered && frameWidth == widthValue && frameHeight == heightValue;
        g.setColor(Screen.backColor);
        g.fillRect(frameX + borderLeft, frameY + borderTop, widthOffset, heightOffset);
        Screen.menuBorders.draw(g, 0, frameX, frameY, -16777196, 0);
        Screen.menuBorders.draw(g, 1, frameX + borderLeft + widthOffset, frameY, -16777196, 0);
        Screen.menuBorders.draw(g, 2, frameX, frameBottom, -16777196, 0);
        Screen.menuBorders.draw(g, 3, frameX + borderLeft + widthOffset, frameBottom, -16777196, 0);
        // Edge tiles repeat in whole tiles, and the clip trims the last one so it stops where the
        // right corner begins.
        g.setClip(frameX + borderLeft, 0, widthOffset, Layout.gameHeight);
        int xPos = frameX + borderLeft;
        int borderWidth = Screen.menuBorders.frameWidth(6);
        for(int endX = xPos + widthOffset; xPos < endX; xPos += borderWidth)
        {
            Screen.menuBorders.draw(g, 6, xPos, frameY, -16777196, 0);
            Screen.menuBorders.draw(g, 7, xPos, frameBottom, -16777196, 0);
            if(showLabel)
            {
                Screen.menuBorders.draw(g, 8, xPos, frameY + borderTop + labelHeight, -16777196, 0);
            }
        }

        g.setClip(0, frameY + borderTop, Layout.gameWidth, heightOffset);
        int yPos = frameY + borderTop;
        int borderHeight = Screen.menuBorders.frameHeight(4);
        int endY = frameBottom;
        while(yPos < endY)
        {
            Screen.menuBorders.draw(g, 4, frameX, yPos, -16777196, 0);
            Screen.menuBorders.draw(g, 5, frameX + borderLeft + widthOffset, yPos, -16777196, 0);
            yPos += borderHeight;
        }
        if(showScrollBar)
        {
            int contentTop = frameY + borderTop + (showLabel ? labelHeight + iconGap : 0);
            int scrollHeight = heightOffset - (showLabel ? labelHeight + iconGap : 0);
            g.setClip(0, contentTop, Layout.gameWidth, scrollHeight);
            int scrollBorderHeight = Screen.menuBorders.frameHeight(9);
            int scrollEnd = frameBottom;
            for(int scrollY = contentTop; scrollY < scrollEnd; scrollY += scrollBorderHeight)
            {
                Screen.menuBorders.draw(g, 9, frameX + borderLeft + widthOffset, scrollY, -16777192, 0);
            }

            // For example, totalSteps 10, stepValue 4, scrollHeight 60 and stepOffset 3 give a
            // thumb 24 high placed 3 × 36 / 6 = 18 below contentTop. totalSteps must exceed
            // stepValue whenever the scroll bar shows.
            int thumbHeight = stepValue * scrollHeight / totalSteps;
            int thumbY = contentTop + stepOffset * (scrollHeight - thumbHeight) / (totalSteps - stepValue);
            g.setClip(0, thumbY, Layout.gameWidth, thumbHeight);
            int thumbStep = Screen.menuBorders.frameHeight(10);
            int thumbEnd = thumbY + thumbHeight;
            for(int thumbCursor = thumbY; thumbCursor < thumbEnd; thumbCursor += thumbStep)
            {
                Screen.menuBorders.draw(g, 10, frameX + borderLeft + widthOffset, thumbCursor, -16777192, 0);
                g.setColor(65280);
            }

        }
        g.setClip(0, 0, Layout.gameWidth, Layout.gameHeight);
        // speakerSide 0 puts the arrow near the bottom-left corner and 1 near the bottom-right;
        // any other value draws none.
        if(Constants.speechActive)
        {
            if(Constants.speakerSide == 0)
            {
                Constants.arrowTable.draw(g, 0, frameX + Screen.menuBorders.frameWidth(2), frameBottom - Screen.menuBorders.frameWidth(7) / 2 - 2, -16777196, 0);
            } else
            if(Constants.speakerSide == 1)
            {
                Constants.arrowTable.draw(g, 0, (frameX + borderLeft + widthOffset) - Screen.menuBorders.frameWidth(3), frameBottom - Screen.menuBorders.frameWidth(7) / 2 - 2, -16777199, 8192);
            }
        }
        if(showLabel && textWidth == 2)
        {
            // Clips the text to the label area before the label is drawn.
            GameText.setTextArea(contentX, labelY, Layout.gameWidth, labelHeight);
            GameText.setFont(labelFont);
            GameText.drawText(g, contentX + labelWidth / 2, labelY, -16777199, label);
        }
    }

    public final void onLoad()
    {
        ListUtil.updateOrientation();
    }

    /**
     * Shared by every Screen instance and loaded once by loadImages.
     */
    public static ImageSet menuBorders;
    public static ImageSet systemButtons;
    /**
     * Phase flag read by paint2 and drawButtons: 1 opening, 2 static, 3 closing.
     */
    public int textWidth;
    public String labelFont;
    private int fadeTarget;
    public static int backColor;
    public int originX;
    public int originY;
    public int contentX;
    public int contentY;
    public int widthValue;
    public int heightValue;
    public int labelWidth;
    public int labelHeight;
    public int labelY;
    public int iconY;
    public int iconGap;
    public String label;
    public int textAnchor;
    public int textX;
    public int textY;
    public int textHeight;
    public int labelAnchor;
    public int leftIcon;
    public int centerIcon;
    public int rightIcon;
    public boolean centered;
    /**
     * Scroll-bar model: stepValue of totalSteps is visible, starting at stepOffset.
     */
    public int totalSteps;
    public int stepValue;
    public int stepOffset;
    public int iconAlign;
    public ElapsedTimer labelPainter;
    private ElapsedTimer fadeTimer;
    public static int checkmarkWidth;
    public int borderLeft;
    public int borderRight;
    public int borderSpan;
    public int borderTop;
    public int borderBottom;

    /**
     * Icons start at -1, so no soft key is drawn until a setter assigns one.
     */
    public Screen()
        throws Exception
    {
        labelFont = Constants.fonts[0];
        leftIcon = -1;
        centerIcon = -1;
        rightIcon = -1;
        labelPainter = new ElapsedTimer();
        fadeTimer = new ElapsedTimer();
        GameText.setFont(Constants.fonts[0]);
    }
}
