/*
 * Drives a four-frame effect animation: startAnimation restarts it from frame 0 and marks it
 * active, stopAnimation clears the active flag only once the FrameSprite reports finished, and
 * paint draws it at posX, posY.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends FrameSprite {
   public static int counter;

   public static final int[][] frameOrder;

   public EffectSprite(ImageSet image) throws Exception {
      super(image);
      this.frameMap = frameOrder;
      this.updateSizes();
      this.anchor = -16777213;
      this.active = false;
   }

   public final void startAnimation() throws Exception {
      this.start(0, false);
      this.active = true;
   }

   public final void stopAnimation() {
      if (this.finished) {
         this.active = false;
      }

   }

   public final void paint(Graphics graphics) throws Exception {
      super.paintAt(graphics, this.posX, this.posY);
   }

   static {
      frameOrder = new int[][]{{0, 1, 2, 3}};
      counter = 0;
   }
}
