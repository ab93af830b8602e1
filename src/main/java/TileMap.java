/*
 * Loads a layered character figure from a binary resource and draws it from per-sprite frame and
 * offset tables. The stream holds a skipped byte, a sprite count and one name per caller-supplied
 * name, which the caller's names replace. Then come a pose count and, for each pose, a position
 * count. Each position has a frame index, x and y short for every sprite slot. A frame index of 0
 * means the slot is empty, a negative index mirrors that slot, and otherwise index-1 is the frame.
 * Load failures in the constructor are printed, not thrown, and leave the tables unset.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
    public short[][][] spriteIndices; // 精灵帧编号
    public short[][][] xOffsets;  //  x偏移量
    public short[][][] yOffsets;  //  y偏移量

    public ImageSet[] sprites;       // 精灵数组

    private ImageCache spriteLoader;

    public TileMap(String path, ImageCache loader, String[] spriteNames, int[] palette, boolean strictLoad) throws Exception
    {
        spriteLoader = loader;

        try
        {
            DataInputStream in = Clock.openResource(new StringBuffer().append(path).append("").toString());
            load(in, spriteNames, palette, strictLoad);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void load(DataInputStream in, String[] spriteNames, int[] palette, boolean strictLoad) throws Exception
    {        
        in.readByte();            
        short spriteCount = in.readShort();
        // Slots beyond spriteNames.length stay null, yet later loops and reads cover all of
        // sprites.length.
        sprites = new ImageSet[spriteCount];
                
        for (int i = 0; i < spriteNames.length; i++)
        {
            in.readUTF();    // 文件中的名字被跳过，使用传入的名字
            String name = spriteNames[i];

            // With a palette, certain names go through getImageByKey instead of getImage, and
            // every image loaded this way gets the palette.
            if (palette != null)
            {
                if (name.equals("girlLatin.is"))
                {
                  sprites[i] = spriteLoader.getImageByKey("girlBeach.is", name);

                }
                else if (name.equals(""))
                {   
                    sprites[i] = spriteLoader.getImageByKey("black.is", name);
                }                    
                else
                {   
                    sprites[i] = spriteLoader.getImage(name);
                }

                sprites[i].setPalette(palette);
            }
            else sprites[i] = spriteLoader.getImage(name);

            // strictLoad prepares each image right away instead of on first use.
            if (strictLoad) sprites[i].prepare();
        }

   
        short poseCount = in.readShort();
        
        spriteIndices = new short[poseCount][][];
        xOffsets = new short[poseCount][][];
        yOffsets = new short[poseCount][][];

        for (int p = 0; p < poseCount; p++)
        {
            short positionCount = in.readShort();
            spriteIndices[p] = new short[positionCount][];
            xOffsets[p] = new short[positionCount][];
            yOffsets[p] = new short[positionCount][];
            
            for (int s = 0; s < positionCount; s++)
            {
                // Every position has one entry per sprite slot, stored in the file as index, x, y
                // for each slot in turn.
                spriteIndices[p][s] = new short[sprites.length];
                xOffsets[p][s] = new short[sprites.length];
                yOffsets[p][s] = new short[sprites.length];

                for (int i = 0; i < sprites.length; i++)
                {
                    spriteIndices[p][s][i] = in.readShort();
                    xOffsets[p][s][i] = in.readShort();
                    yOffsets[p][s][i] = in.readShort();
                }
            }
        }

        in.close();
    }
    
    /**
     * Gives each image back to the loader and drops the tables, so getExtent and draw cannot be
     * used afterwards.
     */
    public final void release()
    { 
        for (int i = 0; i < sprites.length; i++)
        {
            spriteLoader.releaseImage(sprites[i]);
            sprites[i] = null;
        }

        TileMap.this.spriteIndices = null;
        TileMap.this.xOffsets = null;
        TileMap.this.yOffsets = null;
    }

    // 返回该帧所有精灵在y方向上的总高度
    public final int getExtent(int p, int s) // 参数:位置,舞蹈帧
    {
        // Negative pose numbers, used for mirroring, map to the same table rows as their absolute
        // values.
        p = Math.abs(p);
        s = Math.abs(s);
        int h = 0;

        short[] spr = spriteIndices[p][s];
        int minY = 0;
        int maxY = 0;

        // Seeds the range from the first non-empty slot. Sprites are bottom-anchored, so a slot
        // spans yOffset - frameHeight to yOffset.
        for (int i = 0; i < spr.length; i++)
        {
            if (spr[i] != 0)
            {
                minY = -sprites[i].frameHeight(Math.abs(spr[i])-1) + yOffsets[p][s][i];
                maxY = yOffsets[p][s][i];
                break;
            }
        }
        // Example: frame height 40 at y 0 spans -40..0, and height 20 at y -30 spans -50..-30,
        // giving 0 - (-50) = 50. If every slot is empty, the result is 0.
        for (int i = 1; i < sprites.length; i++)
        {
            // Empty slots (0) draw nothing, so they do not count.
            if (spr[i] == 0)
            continue;
            int y0 = -sprites[i].frameHeight(Math.abs(spr[i])-1 ) + yOffsets[p][s][i];
            int y1 = yOffsets[p][s][i];

            if (y0 < minY)
            minY = y0;
            if (y1 > maxY)
            maxY = y1;
        }

        h = maxY - minY;
        return h;
    }
    
    /**
     * Unlike getExtent, takes p and s as given, without Math.abs.
     */
    public final int getXOffset(int p, int s, int i)// 参数:位置,舞蹈帧,精灵id
    {
        return xOffsets[p][s][i];
    }

    private void drawFrame(Graphics gfx, int poseID, int seqID, int px, int py, boolean isFlip) throws Exception
    {
        // The absolute value picks the table row, while the sign of poseID still drives mirroring.
        // seqID is used as given.
        int pose = Math.abs(poseID);
        try
        {
            short[] spriteIndTex = spriteIndices[pose][seqID];
            short[] xOffRound =  xOffsets[pose][seqID];
            short[] yOffCurve = yOffsets[pose][seqID];

            for (int s = 0; s < sprites.length; s++)
            {
                int textureID = spriteIndTex[s];
                if (textureID != 0)
                {
                    if (poseID < 0) textureID = -textureID; // 负的姿势编号表示整体镜像
                    
                    int xOff  = xOffRound[s];
                    int yOff  = yOffCurve[s];                    
                    // The sprite is flipped (8192) when exactly one of the slot's own flip and
                    // isFlip holds. isFlip also mirrors each x offset around px.
                    boolean flip = (textureID < 0);
                    textureID = Math.abs(textureID);
                    // 帧宽为偶数时x右移1像素
                    int muFlip = ((sprites[s].frameWidth(textureID-1) % 2 == 0) ? 1 : 0);
                    // 8192: 水平翻转
                    sprites[s].draw(gfx, textureID-1,
                        px + muFlip + (isFlip ? -xOff : xOff),
                        py + yOff, 
                        0xFF000000 | Graphics.BOTTOM | Graphics.HCENTER,
                        (flip && !isFlip || isFlip && !flip) ? 8192 : 0);
                }
            }
            
        }
        catch (Exception ex)
        {
            // An error prints the stack trace and skips the slots that were not yet drawn.
            ex.printStackTrace();
        }
    }

    public final void draw(Graphics gfx, int pose, int s, int x, int y, boolean flip) throws Exception
    {
        drawFrame(gfx, pose, s, x, y, flip);
    }
}
