/*
 * Sky colours are fixed for the level at construction, while setSize and setPosition must run
 * before draw, because the rectangle starts at zero size at the origin.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stage background: the location's sky gradient with the backdrop image standing on its bottom edge.
 */
public final class Backdrop {
    private ImageSet image;
    private int topColor;
    private int bottomColor;
    private int x;
    private int y;
    private int width;
    private int height;

    public Backdrop(ImageSet bg, int level) {
        image = bg;
        topColor = GameSession.skyColors[level][0];
        bottomColor = GameSession.skyColors[level][1];
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics g) {
        ScreenTransition.fillGradient(g, x, y, width, height, 50, topColor, bottomColor);
        // Anchor bits 0x21 are BOTTOM | HCENTER, so ImageSet.draw moves frame 0 left by half its
        // width and up by its full height.
        image.draw(g, 0, x + width / 2, y + height, 0xFF000021, 0);
    }
}
