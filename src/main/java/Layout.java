/*
 * Single full-screen Nokia canvas that hosts a stack of GameScreen scenes and fixes the game
 * resolution. show creates it on the first call, derives gameWidth and gameHeight and makes it
 * current; scenes are pushed and popped, painted bottom to top while busy, and only the top busy
 * scene gets keys, translated by mapKeyCode. On the four large screen sizes handled, scenes draw
 * into an off-screen image at game resolution that paint then scales by 2 or 1.5 onto the real
 * screen. Wide screens recheck their size on each paint and reload every scene on a change.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Layout extends FullCanvas {
   /**
    * Created by the first show call; flushDisplay and the resize check need it to exist.
    */
   private static Layout instance;

   public static int screenWidth;

   public static int screenHeight;

   /**
    * Width scenes lay out against; differs from screenWidth only when scaled.
    */
   public static int gameWidth;

   public static int gameHeight;

   public static int halfGameWidth;

   public static int halfGameHeight;

   /**
    * True when the screen is at least 176 pixels wide; only then does paint check for size
    * changes.
    */
   private static boolean wideScreen;

   /**
    * Fixed stack of 10 scenes: index 0 is the bottom and sceneCount-1 the top, which alone
    * receives keys.
    */
   private static GameScreen[] scenes;

   private static int sceneCount;

   private static boolean paused;

   /**
    * Game-size image drawn under the scenes while snapshotPending is set; snapshotX and snapshotY
    * give its offset and go back to 0 after each draw.
    */
   private static Image snapshot;

   private static int snapshotX;

   private static int snapshotY;

   private static boolean snapshotDrawn;

   private static boolean snapshotPending;

   private static boolean overlayEnabled;

   private static Image overlayImage;

   private static Graphics bufferGraphics;

   private static int bufferWidth;

   private static int bufferHeight;

   private static String debugText;

   private static boolean scaled;

   /**
    * 1 doubles and 2 scales by 1.5; scaleOffset is the first screen row the scaled frame is drawn
    * at.
    */
   private static int scaleMode;

   private static int scaleOffset;

   /**
    * Game-resolution image the scenes draw into when scaled.
    */
   private static Image scaledImage;

   private static Graphics scaledGraphics;

   /**
    * Screen-wide, game-high image holding the column-stretched frame before its rows are stretched
    * onto the screen.
    */
   private static Image scaledSource;

   private static Graphics scaledSourceGraphics;

   static {
      new Object();
   }

   public static void show() {
      if (instance == null) {
         instance = new Layout();
         // screenWidth and screenHeight are stored first, since setResolution reads screenWidth to
         // size the scaling buffer.
         setResolution(screenWidth = instance.getWidth(), screenHeight = instance.getHeight());
         wideScreen = screenWidth >= 176;
         scenes = new GameScreen[10];
         sceneCount = 0;
         paused = true;
         snapshot = null;
         snapshotX = 0;
         snapshotY = 0;
         snapshotDrawn = false;
         snapshotPending = false;
         overlayEnabled = false;
         overlayImage = null;
         bufferGraphics = null;
         supportsAlpha();
      }

      // Later calls only make the existing canvas current again; AppLink.midlet must be set before
      // the first call.
      Display.getDisplay(AppLink.midlet).setCurrent(instance);
   }

   // Large screens draw at a smaller game resolution and are scaled up on paint
   private static void setResolution(int width, int height) {
      // 480x640 is exactly twice 240x320, so mode 1 doubles; 360x480 is 1.5 times 240x320; 360x640
      // uses the same 1.5 scale to fill 360x480 and starts at row 80, which is (640-480)/2;
      // 480x360 is 1.5 times 320x240.
      if (width == 480 && height == 640) {
         width = 240;
         height = 320;
         scaled = true;
         scaleMode = 1;
         scaleOffset = 0;
      } else if (width == 360 && height == 480) {
         width = 240;
         height = 320;
         scaled = true;
         scaleMode = 2;
         scaleOffset = 0;
      } else if (width == 360 && height == 640) {
         width = 240;
         height = 320;
         scaled = true;
         scaleMode = 2;
         scaleOffset = 80;
      } else if (width == 480 && height == 360) {
         width = 320;
         height = 240;
         scaled = true;
         scaleMode = 2;
         scaleOffset = 0;
      } else {
         scaled = false;
      }

      gameWidth = width;
      halfGameWidth = width / 2;
      gameHeight = height;
      halfGameHeight = height / 2;
      // The buffers are only made for scaled sizes; unscaled sizes leave scaled false, so paint
      // never touches them.
      if (scaled) {
         scaledImage = Image.createImage(width, height);
         scaledGraphics = scaledImage.getGraphics();
         // Only gameHeight rows are needed here because only columns are stretched into this
         // image.
         scaledSource = Image.createImage(screenWidth, height);
         scaledSourceGraphics = scaledSource.getGraphics();
      }

   }

   private static void checkResize() {
      if (screenWidth != instance.getWidth() || screenHeight != instance.getHeight()) {
         setResolution(screenWidth = instance.getWidth(), screenHeight = instance.getHeight());
         // Any existing snapshot is rebuilt at the new game size; then each scene's onLoad runs,
         // top first, and an exception from one is only printed so the others still reload.
         refreshSnapshot();
         int index = sceneCount;

         while (--index >= 0) {
            try {
               scenes[index].onLoad();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   // Checks whether semi-transparent RGB images keep their pixel values
   private static boolean supportsAlpha() {
      // Needs more than 4 alpha levels. Ten throwaway 15x15 RGB images are built from changing
      // pixel data, then one filled with a fixed test value in every even pixel is read back.
      if (Display.getDisplay(AppLink.midlet).numAlphaLevels() > 4) {
         int index;
         int[] pixels = new int[225];
         int seed = (int)System.currentTimeMillis();

         // The image is created in the loop's update step, after each refill of the even pixels;
         // odd pixels stay 0 throughout.
         for (int round = 10; --round >= 0; Image.createRGBImage(pixels, 15, 15, true)) {
            for (index = 0; index < 225; index += 2) {
               pixels[index] = seed++;
            }
         }

         for (index = 0; index < 225; index += 2) {
            pixels[index] = -2139062144;
         }

         Image.createRGBImage(pixels, 15, 15, true).getRGB(pixels, 0, 15, 0, 0, 15, 15);
         int pixel;
         // The first read-back pixel must have every channel strictly between 0 and 255, and every
         // even pixel must equal it exactly, or the result is false.
         int alpha = (pixel = pixels[0]) >> 24 & 255;
         int red = pixel >> 16 & 255;
         int green = pixel >> 8 & 255;
         int blue = pixel & 255;
         if (alpha == 0 || red == 0 || green == 0 || blue == 0 || alpha == 255 || red == 255 || green == 255 || blue == 255) {
            return false;
         }

         for (int position = 0; position < 225; position += 2) {
            if (pixels[position] != pixel) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public static void pushScene(GameScreen scene) {
      // Holds at most 10 scenes: an eleventh push, or a pop with none left, throws
      // ArrayIndexOutOfBoundsException.
      scenes[sceneCount++] = scene;
   }

   public static void popScene() {
      // Clears the top slot so the popped scene is no longer referenced here.
      scenes[--sceneCount] = null;
   }

   public static void flushDisplay() {
      // serviceRepaints blocks until the pending paint has run, so the frame has been painted when
      // this returns.
      instance.repaint();
      instance.serviceRepaints();
   }

   private static void captureSnapshot() {
      if (snapshot == null) {
         // Does nothing while a snapshot exists; otherwise it collects garbage and pauses through
         // Clock.sleep before allocating a game-size image, then marks it pending so paint draws
         // it.
         System.gc();
         Clock.sleep(250L);
         snapshot = Image.createImage(gameWidth, gameHeight);
         snapshot.getGraphics();
         setSnapshotPending(true);
      }
   }

   private static void releaseSnapshot() {
      clearSnapshotFlag();
      snapshot = null;
      System.gc();
   }

   private static void refreshSnapshot() {
      // Only rebuilds a snapshot that already exists, so a resize never creates one.
      if (hasSnapshot()) {
         releaseSnapshot();
         captureSnapshot();
      }

   }

   private static boolean hasSnapshot() {
      if (snapshot != null) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean consumeSnapshot() {
      // Returns true once, until clearSnapshotFlag resets snapshotDrawn; paint resets it right
      // after each draw.
      if (hasSnapshot() && !snapshotDrawn) {
         snapshotDrawn = true;
         return true;
      } else {
         return false;
      }
   }

   private static void clearSnapshotFlag() {
      snapshotDrawn = false;
   }

   private static void setSnapshotPending(boolean pending) {
      snapshotPending = pending;
   }

   public static boolean isOverlayEnabled() {
      return overlayEnabled;
   }

   private Layout() {
   }

   public final void hideNotify() {
      int index = sceneCount;

      // Scenes are paused top first, then paused is set; showNotify resumes them top first but
      // leaves paused alone, and paint clears it on the next frame.
      while (--index >= 0) {
         scenes[index].onPause();
      }

      paused = true;
   }

   public final void showNotify() {
      int index = sceneCount;

      while (--index >= 0) {
         scenes[index].onResume();
      }

   }

   public final synchronized void paint(Graphics graphics) {
      Graphics screenGraphics;
      try {
         // Only screens at least 176 wide check for a size change, before anything is drawn.
         if (wideScreen) {
            checkResize();
         }

         screenGraphics = graphics;
         // When scaled, scenes draw into the game-resolution image, while screenGraphics keeps the
         // real screen for the final scaling step.
         if (scaled) {
            graphics = scaledGraphics;
         }

         screenGraphics.setClip(0, 0, screenWidth, screenHeight);
         // The buffer is used only when the overlay is on and its size is the screen's with width
         // and height swapped.
         if (overlayEnabled && bufferWidth == screenHeight && bufferHeight == screenWidth) {
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            graphics = bufferGraphics;
         }

         // The snapshot goes down first so the scenes paint over it.
         if (snapshot != null && snapshotPending && consumeSnapshot()) {
            graphics.drawImage(snapshot, snapshotX, snapshotY, 20);
            snapshotX = 0;
            snapshotY = 0;
            clearSnapshotFlag();
         }

         // Bottom to top, so later scenes cover earlier ones; scenes with busy false are skipped.
         for (int index = 0; index < sceneCount; ++index) {
            if (scenes[index].busy) {
               scenes[index].paint(graphics);
            }
         }

         if (overlayEnabled) {
            // Drawn straight onto the real screen with Nokia DirectGraphics rotation 270.
            DirectUtils.getDirectGraphics(screenGraphics).drawImage(overlayImage, 0, 0, 20, 270);
         }

         // Scaling runs last, after every scene has drawn into scaledImage.
         if (scaled) {
            if (scaleMode == 1) {
               drawScaledDouble(screenGraphics, scaleOffset);
            } else if (scaleMode == 2) {
               drawScaledOneAndHalf(screenGraphics, scaleOffset);
            }
         }

         paused = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs even when painting threw, and draws over the top 25 rows of whichever Graphics was
      // selected last.
      if (debugText != null) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, 25);
         graphics.setColor(255);
         graphics.drawString(debugText, 5, 5, 20);
      }

   }

   // Doubles the game image in both directions, first into the column buffer, then onto the screen
   private static void drawScaledDouble(Graphics graphics, int offsetY) {
      // Each pass copies source columns c and c+1 to target columns 2c+1 and 2c+2, and the next
      // pass overwrites 2c+3, so every source column lands in two adjacent target columns: column
      // 5 fills 10 and 11. The two single-column draws fill target column 0 and the last one,
      // which the loop misses.
      int column = 0;
      int targetX = 1;

      int targetY;
      for (; column < gameWidth - 1; targetX += 2) {
         scaledSourceGraphics.drawRegion(scaledImage, column, 0, 2, gameHeight, 0, targetX, 0, 0);
         ++column;
      }

      scaledSourceGraphics.drawRegion(scaledImage, 0, 0, 1, gameHeight, 0, 0, 0, 0);
      scaledSourceGraphics.drawRegion(scaledImage, gameWidth - 1, 0, 1, gameHeight, 0, screenWidth - 1, 0, 0);
      int row = 0;

      // Rows follow the same pattern starting at offsetY + 1; the last two draws fill screen rows
      // 0 and screenHeight-1.
      for (targetY = offsetY + 1; row < gameHeight - 1; targetY += 2) {
         graphics.drawRegion(scaledSource, 0, row, screenWidth, 2, 0, 0, targetY, 0);
         ++row;
      }

      graphics.drawRegion(scaledSource, 0, 0, screenWidth, 1, 0, 0, 0, 0);
      graphics.drawRegion(scaledSource, 0, gameHeight - 1, screenWidth, 1, 0, 0, screenHeight - 1, 0);
   }

   // Scales by 1.5: every pair of source lines becomes three target lines
   private static void drawScaledOneAndHalf(Graphics graphics, int offsetY) {
      // Each pair of source columns c, c+1 becomes target columns t, t+1, t+2 holding c, c, c+1,
      // then t moves on by 3: 240 columns give 360 and 320 give 480.
      int column = 0;
      int targetX = 0;

      int targetY;
      for (; column < gameWidth; targetX += 2) {
         scaledSourceGraphics.drawRegion(scaledImage, column, 0, 1, gameHeight, 0, targetX, 0, 0);
         ++targetX;
         scaledSourceGraphics.drawRegion(scaledImage, column, 0, 2, gameHeight, 0, targetX, 0, 0);
         column += 2;
      }

      int row = 0;

      // Rows repeat the scheme starting at offsetY, so 320 game rows fill 480 screen rows,
      // beginning at row 80 when the offset is 80.
      for (targetY = offsetY; row < gameHeight; targetY += 2) {
         graphics.drawRegion(scaledSource, 0, row, screenWidth, 1, 0, 0, targetY, 0);
         ++targetY;
         graphics.drawRegion(scaledSource, 0, row, screenWidth, 2, 0, 0, targetY, 0);
         row += 2;
      }

   }

   public final synchronized void keyPressed(int keyCode) {
      try {
         // Only the top scene gets keys, and only while busy; exceptions are printed, not passed
         // on.
         if (sceneCount > 0 && scenes[sceneCount - 1].busy) {
            scenes[sceneCount - 1].keyPressed(this.mapKeyCode(keyCode));
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final synchronized void keyReleased(int keyCode) {
      try {
         if (sceneCount > 0 && scenes[sceneCount - 1].busy) {
            scenes[sceneCount - 1].keyReleased(this.mapKeyCode(keyCode));
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Maps device key codes, including QWERTY letters, to the game's key codes
   private int mapKeyCode(int keyCode) {
      int code;
      // The first switch uses the absolute value, so -6 comes back as 6; keypad digits, star and
      // pound (48 to 57, 42, 35) also pass through unchanged.
      switch (code = keyCode < 0 ? -keyCode : keyCode) {
         case 5:
         case 8:
         case 35:
         case 42:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 99:
            return code;
         case 6:
         case 7:
            return code;
         default:
            // Here the raw code is matched, and each letter is accepted in both cases: 70 and 102
            // both give 52; 10 gives 5.
            switch (keyCode) {
               case 8:
                  return 8;
               case 10:
                  return 5;
               case 66:
               case 98:
                  return 56;
               case 70:
               case 102:
                  return 52;
               case 71:
               case 103:
                  return 53;
               case 72:
               case 104:
                  return 54;
               case 74:
               case 106:
                  return 35;
               case 77:
               case 109:
                  return 48;
               case 78:
               case 110:
                  return 57;
               case 82:
               case 114:
                  return 49;
               case 84:
               case 116:
                  return 50;
               case 85:
               case 117:
                  return 42;
               case 86:
               case 118:
                  return 55;
               case 89:
               case 121:
                  return 51;
               default:
                  // Anything still unmatched is looked up as a game action; codes with no mapping
                  // give 0.
                  switch (this.getGameAction(keyCode)) {
                     case UP:
                        return 12288;
                     case LEFT:
                        return 4096;
                     case RIGHT:
                        return 8192;
                     case DOWN:
                        return 16384;
                     default:
                        if (keyCode == -5) {
                           return 5;
                        } else if (keyCode == -6) {
                           return 6;
                        } else if (keyCode == -7) {
                           return 7;
                        } else {
                           return 0;
                        }
                  }
            }
      }
   }

   /**
    * Touch input is ignored; the three pointer handlers are empty.
    */
   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   public final void pointerDragged(int x, int y) {
   }
}
