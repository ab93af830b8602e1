import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas and runs the title scene on its own thread until it returns.
 */
public final class AppLink extends MIDlet implements Runnable {
   public static AppLink midlet;

   protected void startApp() {
      // startApp runs again after a pause. Only the first call starts the scene thread; later
      // calls just show the canvas again.
      if (midlet == null) {
         midlet = this;
         Layout.show();
         new Thread(this).start();
      } else {
         Layout.show();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void run() {
      try {
         new GameScene().run();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Reached whether the scene returns or throws, so the MIDlet always ends.
      notifyDestroyed();
   }
}
