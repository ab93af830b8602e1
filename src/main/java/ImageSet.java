import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image set: frames cut from one PNG. The file is either a bare PNG (one frame, the whole
 * image) or u2 N, then N times s2 x, y, w, h, then the PNG bytes.
 */
public final class ImageSet {
   public int spriteCount;

   private int[][] frames;

   private Image image;

   public ImageSet(String path) throws Exception {
      DataInputStream in = Clock.openResource(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) > 0) {
         out.write(buffer, 0, read);
      }
      in.close();
      byte[] data = out.toByteArray();

      int start = 0;
      // A bare PNG starts with the signature byte 0x89. Any other first byte is read as the frame
      // header.
      if (data[0] != (byte) 0x89) {
         DataInputStream header = new DataInputStream(new ByteArrayInputStream(data));
         this.spriteCount = header.readUnsignedShort();
         this.frames = new int[this.spriteCount][4];
         for (int i = 0; i < this.spriteCount; ++i) {
            for (int j = 0; j < 4; ++j) {
               // Signed shorts, so frame coordinates and sizes must fit -32768 to 32767.
               this.frames[i][j] = header.readShort();
            }
         }
         // 2 bytes of count plus 8 per frame. With 3 frames the PNG starts at byte 26.
         start = 2 + this.spriteCount * 8;
      }

      this.image = Image.createImage(data, start, data.length - start);

      if (start == 0) {
         this.spriteCount = 1;
         // A bare PNG becomes one frame covering the whole image.
         this.frames = new int[][]{{0, 0, this.image.getWidth(), this.image.getHeight()}};
      }
   }

   /**
    * Frames are decoded in the constructor, so there is nothing left to do.
    */
   public void prepare() {
   }

   /**
    * The placeholder art is never recoloured, and Dancer passes no palette.
    */
   public void setPalette(int[] colors) {
   }

   public int frameWidth(int frame) {
      // A frame index outside 0 to spriteCount - 1 throws ArrayIndexOutOfBoundsException.
      return this.frames[frame][2];
   }

   public int frameHeight(int frame) {
      return this.frames[frame][3];
   }

   /**
    * The anchor carries 0xFF000000 and flags the Nokia flips: 8192 horizontal, 16384 vertical.
    */
   public void draw(Graphics g, int frame, int x, int y, int anchor, int flags) {
      int[] r = this.frames[frame];
      // The anchor is applied here and the region drawn TOP|LEFT, which places it the same on
      // every implementation. No transform used here swaps width and height.
      if ((anchor & Graphics.HCENTER) != 0) {
         // Integer halving truncates. A 15-pixel frame moves left by 7.
         x -= r[2] / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= r[2];
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= r[3] / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= r[3];
      }

      int transform = Sprite.TRANS_NONE;
      if (flags == 8192) {
         transform = Sprite.TRANS_MIRROR;
      } else if (flags == 16384) {
         // MIRROR_ROT180 is a vertical flip.
         transform = Sprite.TRANS_MIRROR_ROT180;
      } else if (flags == (8192 | 16384)) {
         // Both flips together equal a half turn. Any other flags value draws the frame unflipped.
         transform = Sprite.TRANS_ROT180;
      }

      g.drawRegion(this.image, r[0], r[1], r[2], r[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
