/**
 * One step arrow: a floating cue/lead arrow or a scrolling arrow of the match phase.
 */
public final class ArrowSprite extends FrameSprite {
    public static final int TYPE_SCROLLING = 0;
    public static final int TYPE_FLOATING = 1;

    public static final int STATE_WAITING = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_HIT = 2;
    public static final int STATE_DROPPED = 3;

    // Rows 0 idle, 1 hit, 2 miss for directions 2 and 3 (left, right); rows 3, 4, 5 the same for
    // directions 0 and 1 (up, down). Right and down are drawn flipped.
    private static final int[][] ANIMATIONS = {{0}, {1, 1, 1, 1}, {2, 2, 2, 2}, {3}, {4, 4, 4, 4}, {5, 5, 5, 5}};

    public int state;
    public int direction;

    public ArrowSprite(ImageSet set, int type) throws Exception {
        super(set);
        setFrameMap(ANIMATIONS);
        // Floating arrows are centred on their point, scrolling ones hang from their left edge.
        anchor = (type == TYPE_FLOATING) ? 0xFF000003 : 0xFF000006;
    }

    public void setDirection(int d) throws Exception {
        direction = d;
        // 8192 flips right arrows horizontally and 16384 flips down arrows vertically, the flag
        // values ImageSet.draw reads.
        style = (d == 3) ? 8192 : (d == 1) ? 16384 : 0;
        // Directions 2 and 3 start on idle row 0, directions 0 and 1 on idle row 3.
        start(d >= 2 ? 0 : 3, true);
    }
}
