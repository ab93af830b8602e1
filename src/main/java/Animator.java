/**
 * Holds a position, anchor flags and fixed-point frame timing for an animation. reset sets the
 * defaults, start or playFrom pick a sequence, and each advance adds speed to a 16.16 accumulator
 * and maps it onto frameCounts, which a subclass must fill before advance is called.
 */
public abstract class Animator {
    public int posX;
    public int posY;
    public int anchor;
    public int style;
    public int spareMin;
    public int spareMax;
    // Frame advance per tick in 16.16 fixed point
    public int speed;
    public int frame;
    public int frameIndex;
    public int fraction;
    public boolean active;
    public boolean loop;
    public boolean finished;
    public int[] frameCounts;

    public final void reset() throws Exception {
        this.anchor = -16777196;
        this.style = 0;
        // 65536 is 1.0 in 16.16, so by default each advance moves one frame.
        this.speed = 65536;
        this.frameIndex = 0;
        this.frame = 0;
        this.fraction = 0;
        this.active = false;
        this.finished = false;
    }

    public void releaseFrames() {
        this.frameCounts = null;
    }

    public final void setPosition(int x, int y) throws Exception {
        this.posX = x;
        this.posY = y;
    }

    public final void start(int index, boolean looping) throws Exception {
        this.frameIndex = index;
        this.fraction = 0;
        this.frame = 0;
        this.loop = looping;
        this.finished = false;
    }

    public final void playFrom(int index) throws Exception {
        this.start(index, true);
    }

    // Box of the given size placed at the position by the anchor flags, tested against the rectangle
    public final boolean intersects(int x, int y, int width, int height, int boxWidth, int boxHeight) {
        // The default box is centred horizontally and sits above the position, which is its bottom
        // edge; the anchor tests below can move either axis.
        int left = this.posX - boxWidth / 2;
        int right = this.posX + boxWidth / 2;
        int top = this.posY - boxHeight;
        int bottom = this.posY;
        if((this.anchor & ~0xfffff7) == -16777208) {
            left = this.posX - boxWidth;
            right = this.posX;
        }
        else if((this.anchor & ~0xfffffb) == -16777212) {
            left = this.posX;
            right = this.posX + boxWidth;
        }

        if((this.anchor & ~0xfffffd) == -16777214) {
            top = this.posY - boxHeight / 2;
            bottom = this.posY + boxHeight / 2;
        }
        else if((this.anchor & ~0xffffef) == -16777200) {
            top = this.posY;
            bottom = this.posY + boxHeight;
        }

        int otherLeft = x;
        int otherRight = x + width;
        int otherTop = y;
        int otherBottom = y + height;
        // These tests reject boxes that lie apart on either axis, while touching edges still
        // count; for example, right 10 against otherLeft 10 is an overlap.
        if(left <= otherRight && right >= otherLeft) {
            if(top <= otherBottom && bottom >= otherTop) {
                if((left >= otherLeft && left <= otherRight || right >= otherLeft && right <= otherRight || left <= otherLeft && right >= otherRight)
                        && (top >= otherTop && top <= otherBottom || bottom >= otherTop && bottom <= otherBottom || top <= otherTop && bottom >= otherBottom)) {
                    return true;
                }

                return false;
            }

            return false;
        }

        return false;
    }

    public final void advance() {
        this.fraction += this.speed;
        // The integer part of the accumulator is the frame; with speed 32768 (0.5), the frame
        // changes every second tick.
        this.frame = this.fraction >> 16;
        if(this.frame >= this.frameCounts[this.frameIndex]) {
            this.finished = true;
            // A looping sequence rewinds to frame 0 and shows finished for only the one tick that
            // wrapped.
            if(this.loop) {
                this.fraction = 0;
                this.frame = 0;
                return;
            }

            // A one-shot sequence holds its last frame, and fraction snaps to it so later ticks
            // overflow again and finished stays true.
            this.frame = this.frameCounts[this.frameIndex] - 1;
            this.fraction = this.frame << 16;
            return;
        }

        this.finished = false;
    }
}
