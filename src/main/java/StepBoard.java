/*
 * Sets up and draws the dance lane's on-screen elements: the tiled track strip, the goal zone,
 * life icons, the score line, two success effects, a waiting animation, the current arrow group
 * and the hint texts. The caller must set the size with setSize before setOrigin, because
 * setOrigin derives right and bottom from the current width and height. start then computes every
 * layout position from those bounds and from the game's dancers, so it must run before paint. fire
 * or launch creates the arrow group. Each tick, update moves timers and respawns arrows, paint
 * draws and updateAnimations advances frames.
 */
import javax.microedition.lcdui.Graphics;

public final class StepBoard
{
    // ---- 引用 ----
    public DanceGame game;

    /**
     * Holds the group made by the latest fire or launch call and is null before that and after
     * release. paint and updateAnimations skip it when null, but update in phase 3 or 4, findArrow
     * and attachArrow need it to be set.
     */
    public EnemyGroup arrow; // 箭（敌人）
    
    public int offsetX;             // 相对屏幕偏移x
    public int offsetY;             // 相对屏幕偏移y
    /**
     * Computed only in setOrigin, e.g. offsetX 0 and width 176 give right 176.
     */
    public int right;        // offsetX + width
    public int bottom;       // offsetY + height
    public int width;                 // 绘图区宽
    public int height;                // 绘图区高
    
    public int goalWidth;   // 目标区宽
    public int goalHeight;  // 目标区高
    
    /**
     * Set in start: goalX = offsetX + width - width/3, so with width 176 the goal centre is at 176
     * - 58 = 118. goalY puts the goal's centre half a frame above the bottom edge.
     */
    public int goalX;       // 目标区位置x
    public int goalY;       // 目标区位置y
    private int lifesStartX; // 第一个生命图标绘制位置x
    private int lifesRowY;   // 生命图标所在行y
    private int lifeWidth;   // 生命图标宽
    private int lifeGap;     // 生命图标间隔
    
    private int scoreX;  // 分数文字位置x
    private int scoreY;  // 分数文字位置y

    public int centerX;  // 区域中心x
    public int baseY;    // 舞者上方的基线y
    
    /**
     * start resets this to false. While it is true, paint draws the waiting symbol at
     * centerX/baseY and advances it once per paint.
     */
    public boolean showWaiting;    // 是否显示等待图标

    private int trackStartX; // 背景条开始位置x
    private int trackY;      // 背景条绘制所在行y
    private int trackStep;   // 背景条绘制间隔

    public ImageSet trackSprite;        // 背景条精灵
    public ImageSet goal;               // 目标区精灵
    public ImageSet arrows;             // 箭头精灵
    public ImageSet arrowsFloating;     // 浮动箭头精灵
    private ImageSet lifes;              // 生命图标精灵
    private ImageSet successEffect;      // 成功效果精灵
    private FrameSprite waitingSymbol; // 等待动画
    /**
     * Two success effects, which start places on the goal centre.
     */
    public EffectSprite[] effects;          

    /**
     * Blink state of the phase-1 hint: updateTimers flips it after every frameLimit+1 qualifying
     * updates.
     */
    private boolean hintVisible;
    private int frameTimer;
    private int frameLimit;
    private int messageX;
    private int messageY;
    /**
     * While fading is set, the hit-count text floats upward from fadeBaseY, then returns there and
     * stops.
     */
    private boolean fading;
    private int fadeTimer;
    private int fadeLimit;
    private int fadeX;
    private int fadeY;
    private int fadeBaseY;
    /**
     * Single-rectangle frame map given to the waiting symbol.
     */
    private final int[][] frameRect = { { 0, 0, 1, 1 } };

    /**
     * Loads sprites only; no layout exists until setSize, setOrigin and start have run.
     */
    public StepBoard(DanceGame gameInstance) throws Exception
    {        
        game = gameInstance;
        init();
    }

    private void init() throws Exception
    {
        // The track tile depends on the current game level.
        trackSprite = game.spriteSet.getImage(GameSession.interfaceTileFiles[game.level]);
        goal = game.spriteSet.getImage("goal.si");
        lifes = game.spriteSet.getImage("lifes.si");
        arrows = game.spriteSet.getImage("arrows.is");
        arrowsFloating = game.spriteSet.getImage("arrowsFloating.is");
        successEffect = game.spriteSet.getImage("successEffect.is");

        effects = new EffectSprite[2];
        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = new EffectSprite(successEffect);
        }
        
        // The waiting animation is already playing from frame 0, so it runs as soon as showWaiting
        // is set.
        waitingSymbol = new FrameSprite("waitingSymbol.is", game.spriteSet);
        waitingSymbol.setFrameMap(frameRect);
        waitingSymbol.reset();
        waitingSymbol.playFrom(0);
    }

    /**
     * Releases the arrow group and the effect frames, then drops the image references. The effects
     * array itself is kept.
     */
    public final void release()
    {
        if (arrow != null)
        {
            arrow.release();
            arrow = null;
        }

        for (int i = 0; i < effects.length; i++)
        {
            effects[i].releaseFrames();
        }
        if (arrows != null) arrows = null;
        if (arrowsFloating != null) arrowsFloating = null;

        if (goal != null) goal = null;
        if (trackSprite != null) trackSprite = null;
        if (waitingSymbol != null) waitingSymbol = null;
        if (lifes != null) lifes = null;
        if (successEffect != null) successEffect = null;
    }

    /**
     * Needs width, height, the origin, game.areaX/areaY/areaWidth and the left dancer to be in
     * place, because every position below is derived from them.
     */
    public final void start() throws Exception
    {                           
        lifeWidth = lifes.frameWidth(0);
        lifeGap = 2;
        lifesStartX = offsetX + lifeGap;
        // The lives row sits one pixel below the play area's top. The score is drawn right-aligned
        // on the same row, lifeGap pixels from the right edge.
        lifesRowY = game.areaY + 1;
        
        GameText.setFont(Constants.fonts[0]);
        int gap = lifeGap;

        GameText.stringWidth("000");
        GameText.lineHeight("000");
        scoreX = right - gap;
        scoreY = lifesRowY;        

        goalWidth = goal.frameWidth(0);
        goalHeight = goal.frameHeight(0);
        this.goalX = offsetX + width - width / 3;
        goalY = bottom - goal.frameHeight(0) / 2;             
 
        trackStartX = offsetX;         
        trackY = offsetY;         
        // drawTrack repeats the tile at this step.
        trackStep = trackSprite.frameWidth(0);

        int fontHeight = GameText.lineHeight();
        centerX = game.areaX + game.areaWidth / 2;
        // baseY is one text line above the top of the left dancer's pose 0 height. For example,
        // leftDancerY 200, extent 60 and a 12 px line give 128.
        baseY = game.leftDancerY - game.leftDancer.content.getExtent(0, 0) - fontHeight;
       
        showWaiting = false;
        for (int i = 0; i < effects.length; i++)
        {
            effects[i].posX = goalX;
            effects[i].posY = goalY;
        }

        // The timers restart with the hint visible and no fade running.
        hintVisible = true;
        fading = false;
        frameTimer = 0;
        frameLimit = 3;
        fadeTimer = 0;
        fadeLimit = 5;
        fadeX = centerX;
        fadeBaseY = baseY;
        fadeY = fadeBaseY;
        
        // 提示文字放在分数行与浮动箭头之间
        int topY = lifesRowY + GameText.lineHeight() + 1;        
        // Estimates the top of the floating arrows as baseY minus half the value from
        // ListUtil.maxOfSecondColumn, minus 2 px.
        int arrowTopY = baseY - ListUtil.maxOfSecondColumn(arrowsFloating) / 2 - 2;        
        int midY = topY + (arrowTopY - (lifesRowY + GameText.lineHeight())) / 2;        
        messageX = centerX;
        // Math.max keeps the lower position. With lifesRowY 2, a 12 px line and arrowTopY 100,
        // midY is 15 + (100-14)/2 = 58 and the other value is 86, so the message sits at 86, just
        // above the arrows.
        messageY = Math.max(midY, arrowTopY - GameText.lineHeight() - 2);
    }

    /**
     * Builds a scattered group that moves from the board's left edge toward the goal and is timed
     * from the game's beatClock.
     */
    public final void fire(int slots, int count) throws Exception
    {
        int left = offsetX;
        int top = goalY;      
        int clock = game.beatClock;    
        arrow = new EnemyGroup(this);
        arrow.setGeometry(left, top, goalX, goalY, goalWidth, goalHeight, clock, 0);
        arrow.spawnScattered(slots, count);
    }

    /**
     * Builds a row of arrows centred over the play area at baseY and leaves the group in the slow
     * state after spawning.
     */
    public final void launch(int row, int timing, int interval) throws Exception
    {
        game.rightDancer.content.getExtent(0, 0);
        arrow = new EnemyGroup(this);
        arrow.setTiming(game.areaX + game.areaWidth / 2, baseY, timing, interval);
        arrow.spawnRow(row);
        arrow.state = EnemyGroup.STATE_SLOW;
    }

    /**
     * Adds the lead sprite at the left dancer's x and baseY to the group made by fire or launch.
     */
    public final void attachArrow() throws Exception
    { game.leftDancer.content.getExtent(0, 0);
        arrow.spawnLead(game.leftDancerX, baseY);
    }

    public final void setOrigin(int x, int y) throws Exception
    {
        offsetX = x;
        offsetY = y;
        right = offsetX + width;
        bottom = offsetY + height;
    }

    public final void setSize(int w, int h) throws Exception
    {
        width = w;
        height = h;
    }

    public final void startFade()
    {
        fading = true;
    }
  
    /**
     * Returns the first active sprite of the given direction whose frame overlaps the goal
     * rectangle, or null if there is none.
     */
    public final ArrowSprite findArrow(int direction) throws Exception
    {
        for (int i = 0; i < arrow.sprites.length; i++)
        {
            ArrowSprite note;
            if ((note = arrow.sprites[i]) != null && note.state == ArrowSprite.STATE_ACTIVE
                && note.direction == direction  && note.intersects(goalX, goalY, goalWidth,
                    goalHeight, note.getFrameWidth(), note.getFrameHeight()))
            {     
                return note;
            }
        }
        return null;
    }

    /**
     * The fade lasts six updates: fadeTimer counts 1 to 5 and lifts the text 4 px each time, 20 px
     * in all. On the 6th update the text resets to fadeBaseY and fading ends.
     */
    private void updateTimers()
    {  
        if (game.phase == 1 && game.subPhase == 0 && ++frameTimer > frameLimit)
        {
            frameTimer = 0;
            hintVisible = !hintVisible;
        }
        if (fading)
        {  
            if (++fadeTimer > fadeLimit)
            {
                fadeY = fadeBaseY;
                fadeTimer = 0;
                fading = false;
            }
            else
            {
                fadeY -= 4;
            }
        }
    }

    /**
     * In phase 3 (tickState 0) and phase 4 (bonusState 0), a swaying group respawns with
     * game.startX/startY post-incremented, so the game's counters grow each update. An idle group
     * respawns with the current values. In both cases the group is then re-synced to beatClock.
     */
    public final void update() throws Exception
    { 
        updateTimers();

        if (arrow != null) arrow.update();

        if (game.phase == 3)
        {
            if (game.tickState == 0)
            {
                if (arrow.state == EnemyGroup.STATE_SWAY)
                {
                    arrow.spawnScattered(game.startX++, game.startY++);
                }
                else if (arrow.state == EnemyGroup.STATE_IDLE)
                {
                    arrow.spawnScattered(game.startX, game.startY);                
                }    
                arrow.setOffset(game.beatClock, 0);                
            }
        }
        else if (game.phase == 4)
        {
            if (game.bonusState == 0)
            {
                if (arrow.state == EnemyGroup.STATE_SWAY)
                {
                    arrow.spawnScattered(game.startX++, game.startY++);
                }
                else if (arrow.state == EnemyGroup.STATE_IDLE)
                {
                    arrow.spawnScattered(game.startX, game.startY);
                }    
                arrow.setOffset(game.beatClock, 0);    
                
            }         
            
        }   
  
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i].active) effects[i].stopAnimation();
        }
    }

    /**
     * Draws the score as two three-digit padded numbers, "score/secondary", right-aligned at
     * scoreX.
     */
    private void drawHud(Graphics gfx) throws Exception
    {
        GameText.resetText();
        GameText.setFont(Constants.fonts[1]);
        
        // 锚点带有 0xFF000000 标志位
        GameText.drawText(gfx, scoreX, scoreY, 0xFF000000 | Graphics.TOP | Graphics.RIGHT, "" + ListUtil.padNumber(GameSession.score, 3) + "/" + ListUtil.padNumber(PointsStore.secondaryPoints, 3));
    }

    private void drawLifes(Graphics gfx)
    {    
        // Icons are spaced lifeWidth + lifeGap apart, e.g. width 10 and gap 2 place them at +0,
        // +12, +24.
        for (int i = 0 ; i < game.livesLeft; i++)
        {
            lifes.draw(gfx, 0, lifesStartX + i * (lifeWidth + lifeGap), lifesRowY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
        }               
    }

    private void drawTrack(Graphics gfx)
    {
        gfx.setClip(offsetX, offsetY, width, height);
        // Each tile is centred on its x, so the first tile hangs half outside the left edge. The
        // loop draws count+1 tiles: width 176 and step 16 give 13 tiles reaching 192, which the
        // clip trims. paint restores the clip afterwards.
        int count = width / trackStep + 1;
        
        for (int i = 0; i <= count; i++)
        {
            trackSprite.draw(gfx, 0, trackStartX + i * trackStep, trackY, 0xFF000000 | Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    private void drawWaiting(Graphics gfx) throws Exception
    {    
        waitingSymbol.paintFrame(gfx, centerX, baseY, 0xFF000000 | Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    private void drawGoal(Graphics gfx)
    {    
      goal.draw(gfx, 0, goalX, goalY, 0xFF000000 | Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * The phase-1 hint (text 0/23) blinks. The bonus text (0/25) shows while bonusState is 0. The
     * floating number is hitCount + 1.
     */
    private void drawMessages(Graphics gfx) throws Exception
    {
        if (game.phase == 1 && game.subPhase == 0 && hintVisible)
        {
            GameText.setFont(Constants.fonts[1]);
            GameText.drawText(gfx, messageX, messageY, 0xFF000000 | Graphics.HCENTER | Graphics.VCENTER, GameText.getText(0, 23));
        }

        if (game.phase == 4 && game.bonusState == 0)
        {
            GameText.setFont(Constants.fonts[1]);
            GameText.drawText(gfx, messageX, messageY, 0xFF000000 | Graphics.HCENTER | Graphics.VCENTER, GameText.getText(0, 25));
        }

        if (fading)
        {
            GameText.setFont(Constants.fonts[1]);
            GameText.drawText(gfx, fadeX, fadeY, 0xFF000000 | Graphics.BOTTOM | Graphics.HCENTER, "" + (game.hitCount + 1) + "");
        }
    }

    /**
     * Draws back to front: the clipped track, goal, lives (hidden in phase 4), score, effects and
     * waiting symbol. Arrows follow, clipped horizontally to the board, then the lead sprite only
     * while stepState is 1, and messages last so they stay on top.
     */
    public final void paint(Graphics gfx) throws Exception
    {     
        drawTrack(gfx);
        gfx.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        
        drawGoal(gfx);
        
        if (game.phase != 4)
        {
            drawLifes(gfx);

        }

        drawHud(gfx);
  
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i].active) effects[i].paint(gfx);
        }

        if (showWaiting)
        {
            drawWaiting(gfx);
            // The waiting symbol advances here in paint, so its speed follows the paint rate.
            waitingSymbol.advance();
        }

      
        if (arrow != null)
        {  
            if (arrow.state != EnemyGroup.STATE_DONE)
            {
                gfx.setClip(offsetX, 0, width, Layout.screenHeight);
                arrow.render(gfx);
                gfx.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            }
             
            if (game.stepState == 1 && arrow.leadSprite != null && arrow.leadSprite.active)
            {  
                arrow.leadSprite.paint(gfx);
            }
        }
    
        drawMessages(gfx);
    }

    /**
     * Moves frames only, separate from update's game logic.
     */
    public final void updateAnimations() throws Exception
    {          
        if (arrow != null)
        {
            arrow.animate();
            if (arrow.leadSprite != null) arrow.leadSprite.advance();
        }
        
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i].active) effects[i].advance();
        }
    }
}
