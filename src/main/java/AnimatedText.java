/*
 * Drives a TileMap with Animator timing: the constructor resets timing, builds the map, then
 * derives one frame count per sprite sequence, and getValue and drawing read the map, so both need
 * it unreleased.
 */
import javax.microedition.lcdui.Graphics;

public abstract class AnimatedText extends Animator {
    public TileMap content;

    public AnimatedText(String source, ImageCache sheet, String[] labels, int[] data, boolean flag) throws Exception {
        super.reset();
        this.content = new TileMap(source, sheet, labels, data, flag);
        computeFrameCounts();
    }

    public final void releaseFrames() {
        this.content.release();
        this.content = null;
    }

    public final int getValue() {
        return this.content.getExtent(this.frameIndex, this.frame);
    }

    public final void drawContent(Graphics graphics, int x, int y, int w, int h, boolean flipped) throws Exception {
        this.content.draw(graphics, x, y, w, h, flipped);
    }

    public final void updateAnimation() throws Exception {
        super.advance();
    }

    private void computeFrameCounts() {
        int length;
        // Sequence i gets as many frames as spriteIndices[i] has entries; for example, a row of 4
        // indices lets advance step through frames 0 to 3.
        int[] counts = new int[length = this.content.spriteIndices.length];
        for(int i = 0; i < length; ++i) {
            counts[i] = this.content.spriteIndices[i].length;
        }

        this.frameCounts = counts;
    }
}
