/*
 * Lays out a vertical menu of labels and draws it each frame. The constructor fixes the total
 * height and a fixed-point row step, select wraps the cursor, and paint steps a bouncing colour
 * value, draws the painter image by the selected row, then every label. Labels live in a static
 * field, so a newer list replaces the labels an older one paints.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionList {
    private ImageSet painter;
    private static String[] items;
    private int mode;
    // Row spacing in 16.16 fixed point
    private int rowStep;
    public int totalHeight;
    public int selectedIndex;
    public int originX;
    public int originY;
    private int itemCount;
    private int frameCounter;
    private int frameInterval;
    private int pulseMax;
    private int pulseMin;
    private int pulse;
    private boolean pulseUp;

    public OptionList(String[] labels, int[] values, int mode, int maxHeight, ImageSet painter) throws Exception {
        this.painter = painter;
        OptionList.items = labels;
        // The row count comes from values, not labels, so labels needs at least that many entries.
        this.itemCount = values.length;
        GameText.setFont(Constants.fonts[1]);
        int spacing = (1 * Layout.screenHeight) / 128;
        this.mode = mode;
        // The height is the lines plus the gaps, capped by maxHeight; for example, lineHeight 12,
        // 3 items and spacing 2 give 36 + 5 = 41.
        this.totalHeight = Math.min(maxHeight, GameText.lineHeight() * this.itemCount + ((this.itemCount * spacing) - 1));
        // Fixed-point steps spread rows over a capped height; for a height of 41 and 3 items, the
        // row offsets come out as 0, 13 and 27.
        this.rowStep = ((this.totalHeight << 16) / this.itemCount) + 1;
        this.frameCounter = 0;
        this.frameInterval = 1;
        this.pulseMax = -1;
        this.pulseMin = -3;
        this.pulse = this.pulseMin;
        this.pulseUp = true;
    }

    public final void detach() {
        this.painter = null;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void select(int index) {
        // Wrapping takes a single pass, so only indices at most one list length out of range land
        // inside it; -1 becomes itemCount - 1.
        if(index >= this.itemCount) {
            index -= this.itemCount;
        }
        else if(index < 0) {
            index += this.itemCount;
        }

        this.selectedIndex = index;
    }

    public final void paint(Graphics graphics, int xOffset) throws Exception {
        GameText.setFont(Constants.fonts[1]);
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        GameText.resetText();
        ++this.frameCounter;
        // With frameInterval 1 the pulse moves on every paint, turning past its bounds, so it
        // cycles from -4 to 0.
        if(this.frameCounter >= this.frameInterval) {
            this.frameCounter = 0;
            if(this.pulseUp) {
                ++this.pulse;
                if(this.pulse > this.pulseMax) {
                    this.pulseUp = false;
                }
            }
            else {
                --this.pulse;
                if(this.pulse < this.pulseMin) {
                    this.pulseUp = true;
                }
            }
        }

        if(this.painter != null) {
            // The cursor x is the centred label's left edge shifted right by a third of an M
            // width.
            int negCharWidth = -GameText.charWidth('M');
            this.painter.draw(graphics, 0, this.originX - xOffset - GameText.stringWidth(OptionList.items[this.selectedIndex]) / 2 - negCharWidth / 3, this.originY + ((this.selectedIndex * this.rowStep) >> 16) - GameText.lineHeight(OptionList.items[this.selectedIndex]) / 2, -16777206, 0);
        }

        for(int i = 0; i < this.itemCount; ++i) {
            int x = this.originX - xOffset;
            int y = this.originY + ((i * this.rowStep) >> 16);
            if(i == this.selectedIndex) {
                GameText.setColor(this.pulse);
            }
            else {
                GameText.setColor(Constants.defaultColor);
            }

            GameText.drawText(graphics, x, y, -16777183, OptionList.items[i]);
        }

        GameText.setColor(Constants.defaultColor);
    }
}
