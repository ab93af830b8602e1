/**
 * Keypad text entry for TextField: multi-tap letters (mode 2) or plain digits (mode 0).
 */
public final class TextInput {
   // Multi-tap cycles of keys 0 to 9; each ends with the key's digit.
   private static final String[] CYCLES = {" 0", ".,?!-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

   // A pending character is committed after this many milliseconds without a key.
   private static final long COMMIT_DELAY = 1000L;

   private final int mode;

   private final int maxChars;

   private final int eraseKey;

   private final StringBuffer text = new StringBuffer();

   public int cursor;

   // Key whose character sits just before the cursor while composing, -1 when none.
   private int composeKey = -1;

   private int composeIndex;

   private long composeTime;

   public TextInput(int mode, int maxChars, int eraseKey) {
      this.mode = mode;
      this.maxChars = maxChars;
      this.eraseKey = eraseKey;
   }

   public final void reset() {
      this.text.setLength(0);
      this.cursor = 0;
      this.composeKey = -1;
   }

   public final String getText() {
      // Empty text reads as null, never as an empty string.
      return this.text.length() == 0 ? null : this.text.toString();
   }

   public final boolean isComposing() {
      // Expiry is only checked here, so a pending character commits once a second has passed since
      // its last press.
      if (this.composeKey >= 0 && System.currentTimeMillis() - this.composeTime >= COMMIT_DELAY) {
         this.composeKey = -1;
      }

      return this.composeKey >= 0;
   }

   /**
    * Pressing the composing key again replaces the pending character with the next one of its
    * cycle, even at maxChars. Any other key commits it first.
    */
   public final void keyPressed(int key) {
      boolean composing = this.isComposing();
      if (key >= 48 && key <= 57) {
         String cycle = CYCLES[key - 48];
         if (this.mode == 2 && composing && key == this.composeKey) {
            // Wraps around: "abc2" has four entries, so a fifth press shows 'a' again.
            this.composeIndex = (this.composeIndex + 1) % cycle.length();
            // The pending character always sits just before the cursor; the length does not
            // change, so maxChars is not checked.
            this.text.setCharAt(this.cursor - 1, cycle.charAt(this.composeIndex));
            this.composeTime = System.currentTimeMillis();
            return;
         }

         this.composeKey = -1;
         if (this.text.length() < this.maxChars) {
            // Outside mode 2 the key code itself is stored, since 48 to 57 are the codes of '0' to
            // '9'.
            this.text.insert(this.cursor++, this.mode == 2 ? cycle.charAt(0) : (char) key);
            if (this.mode == 2) {
               this.composeKey = key;
               this.composeIndex = 0;
               this.composeTime = System.currentTimeMillis();
            }
         }
      } else if (key == 8 || key == this.eraseKey) {
         this.composeKey = -1;
         if (this.cursor > 0) {
            this.text.deleteCharAt(--this.cursor);
         }
      } else if (key == 4096) {
         this.composeKey = -1;
         // Cursor moves are clamped to 0 and the text length.
         this.cursor = Math.max(0, this.cursor - 1);
      } else if (key == 8192) {
         this.composeKey = -1;
         this.cursor = Math.min(this.text.length(), this.cursor + 1);
      }
   }

   public final void keyReleased(int key) {
   }
}
