/**
 * Runs a row of arrow sprites, plus an optional lead arrow, through a per-frame state machine kept
 * in state. spawnScattered or spawnRow fills sprites and must run before clearAll, update, render,
 * animate or release, which all read sprites.length. Each frame, update moves sprites according to
 * state, animate advances their frames and render paints the visible ones. While advancing, the
 * row scrolls until a sprite passes centerX, which starts a retreat that ends in a controller
 * callback; when the highest occupied slot finishes its hit animation, the row moves to STATE_SWAY
 * instead. speedUp and speedDown are shared by row and lead movement.
 */
public final class EnemyGroup {
    public static final int STATE_ADVANCE = 0;
    public static final int STATE_SWAY = 1;
    public static final int STATE_RETREAT = 2;
    public static final int STATE_IDLE = 3;
    public static final int STATE_RESET = 4;
    public static final int STATE_SLOW = 5;
    public static final int STATE_DONE = 6;

    private StepBoard game;
    private DanceGame controller;

    private int originX;
    private int originY;
    private int spacing;
    /**
     * Per-frame scroll step in 16.16 fixed point, where 0x10000 is one pixel.
     */
    private int scrollX;
    private int scrollY;
    private int startX;
    private int startY;
    private int width;
    private int kind;
    public int centerX;
    private int interval;
    private int speed;
    /**
     * timer grows by speed on each STATE_SLOW frame; index is the slot currently shown.
     */
    private int timer;
    private int index;
    /**
     * Pixels per frame that hit sprites rise and dropped sprites fall, for both the row and the
     * lead sprite; setGeometry, setTiming and spawnLead each overwrite them, so the last call
     * wins.
     */
    private int speedUp;
    private int speedDown;

    public ArrowSprite[] sprites;
    public ArrowSprite leadSprite;
    /**
     * Holds one of the STATE_ constants. STATE_SWAY, STATE_IDLE and STATE_DONE make update move
     * only the lead sprite.
     */
    public int state;

    public EnemyGroup(StepBoard game) {
        this.game = game;
        controller = this.game.game;
    }

    /**
     * Frees the frames of every sprite but leaves them in the array, and drops the lead sprite so
     * the next spawnLead builds a new one.
     */
    public final void release() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].releaseFrames();
            }
        }
        if (leadSprite != null) {
            leadSprite.releaseFrames();
            leadSprite = null;
        }
    }

    /**
     * Also fixes the slot gap at 1 pixel for spawnScattered, stops hit sprites from rising and
     * makes dropped ones fall 4 pixels a frame.
     */
    public final void setGeometry(int originX, int originY, int startX, int startY, int width, int kind,
                                  int scrollX, int scrollY) {
        this.originX = originX;
        this.originY = originY;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.kind = kind;
        // Sprites that pass this x make the row retreat: startX 20 and width 200 give 120.
        centerX = this.startX + width / 2;
        spacing = 1;
        speedUp = 0;
        speedDown = 4;
    }

    /**
     * Prepares STATE_SLOW stepping from slot 0, with hit sprites rising 4 pixels a frame and
     * dropped ones not moving.
     */
    public final void setTiming(int originX, int originY, int speed, int interval) {
        this.originX = originX;
        this.originY = originY;
        this.speed = speed;
        this.interval = interval;
        timer = 0;
        index = 0;
        speedUp = 4;
        speedDown = 0;
    }

    public final void spawnLead(int spawnX, int spawnY) throws Exception {
        // An existing lead sprite is reused, so repeated calls only reposition it and give it a
        // new random direction.
        if (leadSprite == null) {
            leadSprite = new ArrowSprite(game.arrowsFloating, ArrowSprite.TYPE_FLOATING);
        }
        leadSprite.setDirection(Clock.randomBetween(0, 3));
        leadSprite.posX = spawnX;
        leadSprite.posY = spawnY;
        leadSprite.state = ArrowSprite.STATE_ACTIVE;
        leadSprite.active = true;
        speedUp = 5;
        speedDown = 4;
    }

    // Places count sprites into randomly chosen free slots of a row with the given number of slots.
    public final void spawnScattered(int slots, int count) throws Exception {
        state = STATE_ADVANCE;
        sprites = new ArrowSprite[slots];
        int remaining = count;
        // count must not exceed slots, because each placement retries random slots until one is
        // empty. A count of zero or less leaves every slot null.
        while (remaining > 0) {
            boolean placed = false;
            do {
                int slot = Clock.randomBetween(0, slots - 1);
                if (sprites[slot] == null) {
                    sprites[slot] = new ArrowSprite(game.arrows, ArrowSprite.TYPE_SCROLLING);
                    sprites[slot].setDirection(Clock.randomBetween(0, 3));
                    sprites[slot].active = true;
                    // Slots run leftward from originX, one frame width plus spacing apart: with
                    // originX 200, spacing 1 and a 20-pixel frame, slot 3 sits at 200 - (3 + 60) =
                    // 137, so the highest slot is the leftmost.
                    int slotX = originX - (slot * spacing + slot * sprites[slot].getFrameWidth());
                    sprites[slot].posX = slotX;
                    sprites[slot].posY = originY;
                    sprites[slot].state = ArrowSprite.STATE_ACTIVE;
                    remaining--;
                    placed = true;
                }
            } while (!placed);
        }
    }

    /**
     * Fills every slot with a floating arrow at the origin, each with a random direction and
     * waiting.
     */
    public final void spawnRow(int count) throws Exception {
        // STATE_RESET makes a fresh row only run the rise and drop motion.
        state = STATE_RESET;
        sprites = new ArrowSprite[count];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new ArrowSprite(game.arrowsFloating, ArrowSprite.TYPE_FLOATING);
            sprites[i].setDirection(Clock.randomBetween(0, 3));
            sprites[i].active = true;
            sprites[i].posX = originX;
            sprites[i].posY = originY;
            sprites[i].state = ArrowSprite.STATE_WAITING;
        }
    }

    /**
     * Empties the slots without releasing their frames, so call release first if they should be
     * freed; the array keeps its length.
     */
    public final void clearAll() {
        state = STATE_RESET;
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i] = null;
        }
    }

    public final void setOffset(int scrollX, int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    /**
     * Returns the highest occupied slot, or the last index when every slot is empty.
     */
    private int lastActiveIndex() {
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i] != null) {
                return i;
            }
        }
        return sprites.length - 1;
    }

    public final void retreat() throws Exception {
        for (int i = 0; i < sprites.length; i++) {
            ArrowSprite sprite;
            if ((sprite = sprites[i]) != null) {
                sprite.state = ArrowSprite.STATE_DROPPED;
                // Directions 2 and 3 start animation 2; directions 0 and 1 start animation 5.
                sprite.start(sprite.direction != 2 && sprite.direction != 3 ? 5 : 2, false);
            }
        }

        state = STATE_RETREAT;
    }

    /**
     * Moves the lead sprite the way STATE_RESET moves row sprites and hides it when its hit or
     * drop animation finishes; it runs every frame, whatever the row's state.
     */
    private void moveLead() {
        if (leadSprite != null) {
            if (leadSprite.state == ArrowSprite.STATE_HIT) {
                leadSprite.posY -= speedUp;
            } else if (leadSprite.state == ArrowSprite.STATE_DROPPED) {
                leadSprite.posY += speedDown;
            }
            if (leadSprite.finished && (leadSprite.state == ArrowSprite.STATE_HIT || leadSprite.state == ArrowSprite.STATE_DROPPED)) {
                leadSprite.active = false;
            }
        }
    }

    public final void update() throws Exception {
        moveLead();

        if (state == STATE_ADVANCE) {
            for (int i = 0; i < sprites.length; i++) {
                ArrowSprite sprite;
                if ((sprite = sprites[i]) != null) {
                    if (sprite.state == ArrowSprite.STATE_ACTIVE) {
                        // scroll offsets are 16.16 fixed point
                        sprite.posX = (sprite.posX << 16) + scrollX >> 16;
                        sprite.posY = (sprite.posY << 16) + scrollY >> 16;
                        // A sprite is drawn only while some part of it lies between game.offsetX
                        // and game.right.
                        if (sprite.posX <= game.right && sprite.posX + sprite.getFrameWidth() >= game.offsetX) {
                            sprite.active = true;
                        } else {
                            sprite.active = false;
                        }
                        if (sprite.posX > centerX) {
                            retreat();
                        }
                    } else if (sprite.state == ArrowSprite.STATE_HIT) {
                        // Hit sprites slide at twice the scroll step until their animation ends.
                        sprite.posX = (sprite.posX << 16) + scrollX*2 >> 16;
                        if (!sprite.finished) {
                            continue;
                        }
                        // Score is added only for a sprite still visible when its hit animation
                        // ends, and only once, since active is cleared right after.
                        if (sprite.active) {
                            GameSession.score += 5;
                        }
                        sprite.active = false;
                        // Completion is tied to the highest occupied slot finishing its hit. In
                        // phase 4 the controller's clock advances; in any other phase its pose
                        // advances.
                        if (i == lastActiveIndex()) {
                            state = STATE_SWAY;
                            if (controller.phase == 4) {
                                controller.advanceClock();
                            } else {
                                controller.advancePose();
                            }
                        }
                    }
                }
            }

            return;
        }
        if (state == STATE_RETREAT) {
            for (int i = 0; i < sprites.length; i++) {
                ArrowSprite sprite;
                if ((sprite = sprites[i]) != null) {
                    sprite.posY += speedDown;
                    // The first sprite found finished ends the retreat, so loseLife or endBonus
                    // runs once before state leaves STATE_RETREAT.
                    if (sprite.finished) {
                        sprite.active = false;
                        state = STATE_IDLE;
                        if (controller.phase != 4) {
                            controller.loseLife();
                        } else {
                            controller.endBonus();
                        }
                        return;
                    }
                }
            }

            return;
        }
        if (state == STATE_SLOW) {
            // Each slot shows for ceil(interval / speed) frames: with interval 30 and speed 4, the
            // timer reads 0, 4, ..., 32, and index moves on in the ninth frame.
            if (timer >= interval) {
                timer = 0;
                if (++index >= sprites.length) {
                    // Once index passes the last slot, it matches no slot, so every sprite is
                    // hidden.
                    state = STATE_DONE;
                }
            }
            for (int i = 0; i < sprites.length; i++) {
                ArrowSprite anim;
                if ((anim = sprites[i]) != null) {
                    if (i == index) {
                        anim.active = true;
                    } else {
                        anim.active = false;
                    }
                }
            }

            timer += speed;
            return;
        }
        if (state == STATE_RESET) {
            for (int i = 0; i < sprites.length; i++) {
                ArrowSprite sprite;
                if ((sprite = sprites[i]) != null) {
                    if (sprite.state == ArrowSprite.STATE_HIT) {
                        sprite.posY -= speedUp;
                        if (sprite.finished) {
                            sprite.active = false;
                        }
                    } else if (sprite.state == ArrowSprite.STATE_DROPPED) {
                        sprite.posY += speedDown;
                        if (sprite.finished) {
                            sprite.active = false;
                        }
                    }
                }
            }
        }
    }

    public final void render(javax.microedition.lcdui.Graphics g) throws Exception {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].active) {
                sprites[i].paint(g);
            }
        }
        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    public final void animate() throws Exception {
        for (int i = 0; i < sprites.length; i++) {
            // During a retreat, sprites that scrolled out of view keep advancing, so they can
            // still finish their drop.
            if (sprites[i] != null && (sprites[i].active || state == STATE_RETREAT)) {
                sprites[i].advance();
            }
        }
    }
}
