/*
 * Modal text-entry dialog: the constructor sizes a box from the wrapped prompt and maxChars,
 * centres it and creates the TextInput, and doRun animates it in, ticks in a timed loop until a
 * confirm or cancel key sets done, then animates out. The text is left in inputResult, null when
 * cancelled. textWidth holds a state here: 1 while animating in, 2 while open, 3 while animating
 * out, and doRun, paint and keyPressed act only in state 2.
 */
import javax.microedition.lcdui.Graphics;

public final class TextField extends Screen {
   private TextInput input;

   public String inputResult;

   private String title;

   private int titleHeight;

   private int lineSpacing;

   private int blinkTick;

   private boolean done;

   public TextField(String message, int maxChars, int inputMode) throws Exception {
      this.loadImages();
      GameText.resetText();
      GameText.setFont(Constants.fonts[0]);
      // The prompt wraps to four fifths of the game width, e.g. 192 of 240.
      this.title = GameText.wrapText(message, Layout.gameWidth * 4 / 5);
      this.titleHeight = GameText.lineHeight(this.title);
      this.lineSpacing = GameText.lineHeight() * 2 / 3;
      // Wide enough for the longer of the prompt and maxChars capital Ms, plus two spaces of
      // padding.
      this.labelWidth = Math.max(GameText.stringWidth(this.title), GameText.charWidth('M') * maxChars);
      this.labelWidth += GameText.charWidth(' ') * 2;
      // iconY holds the content height: the prompt lines, one input line and three spacing gaps.
      this.iconY = GameText.lineHeight(this.title) + GameText.lineHeight() + this.lineSpacing * 3;
      this.widthValue = this.labelWidth + this.borderTop + this.borderBottom + this.labelHeight;
      this.heightValue = this.iconY + this.borderLeft + this.borderRight;
      this.layout(Layout.halfGameWidth, Layout.gameHeight - this.heightValue, this.widthValue, 2 * this.heightValue);
      // Centred on the game area: width 240 with a 160-wide box gives x 40.
      this.setPosition(Layout.gameWidth - this.widthValue >> 1, Layout.halfGameHeight - this.heightValue / 2);
      this.setLeftIcon(1);
      this.setCenterIcon(3);
      this.setRightIcon(4);
      this.input = new TextInput(inputMode == 1 ? 0 : 2, maxChars, 7);
      this.textWidth = 2;
   }

   public final void doRun() throws Exception {
      if (this.textWidth == 2) {
         this.textWidth = 1;
         this.busy = true;
         this.animateIn();
         // Input and result are reset on each run, so the same dialog can be shown again.
         this.input.reset();
         this.textWidth = 2;
         this.inputResult = null;
         this.done = false;

         do {
            this.labelPainter.start();
            // blinkTick advances once per pass and drives the cursor blink in drawCursor.
            ++this.blinkTick;
            this.tick();
            this.labelPainter.sleepRemaining(100L);
         } while (!this.done);

         this.textWidth = 3;
         this.animateOut();
         this.textWidth = 2;
      }
   }

   public final void paint(Graphics graphics) throws Exception {
      // In landscape only the loading screen is drawn.
      if (!Constants.isLandscape) {
         graphics.setClip(0, 0, Layout.gameWidth, Layout.gameHeight);
         super.paint2(graphics);
         switch (this.textWidth) {
            case 2:
               GameText.setFont(Constants.fonts[0]);
               graphics.setColor(16777215);
               // Rounded box around the input line, filled then outlined, two spacing gaps below
               // the prompt.
               graphics.fillRoundRect(this.contentX + 2, this.contentY + this.titleHeight + this.lineSpacing * 2 - 2, this.labelWidth - 4, GameText.lineHeight() + 4, 4, 4);
               graphics.setColor(0);
               graphics.drawRoundRect(this.contentX + 2, this.contentY + this.titleHeight + this.lineSpacing * 2 - 2, this.labelWidth - 4, GameText.lineHeight() + 4, 4, 4);
               GameText.drawText(graphics, Layout.halfGameWidth, this.contentY, -16777199, this.title);
               this.drawCursor(graphics);
               this.drawButtons(graphics);
            case 1:
            default:
         }
      } else {
         GameText.setFont(Constants.fonts[0]);
         ScreenTransition.drawLoading(graphics);
      }

   }

   private void drawCursor(Graphics graphics) throws Exception {
      String text = this.input.getText();
      int cursor = this.input.cursor;
      int cursorX = Layout.halfGameWidth;
      int lineHeight = GameText.lineHeight();
      int textY = this.contentY + this.titleHeight + this.lineSpacing * 2;
      if (text != null) {
         text = text.toUpperCase();
         // The text is centred, so the cursor sits at centre minus half the text width plus the
         // width before the cursor: with 8-pixel letters, AB with cursor 1 at centre 120 gives 120
         // - 8 + 8 = 120.
         cursorX = cursorX - GameText.stringWidth(text) / 2 + GameText.stringWidth(text.substring(0, cursor));
         GameText.drawText(graphics, Layout.halfGameWidth, textY, -16777199, text);
      }

      // Blinking cursor: underline the character being composed, else a vertical bar
      if (this.blinkTick % 5 < 3) {
         graphics.setColor(16777215);
         if (this.input.isComposing()) {
            // While composing, the character just before the cursor is underlined.
            int charWidth = GameText.charWidth(text.charAt(cursor - 1));
            graphics.fillRect(cursorX - charWidth, textY + lineHeight, charWidth, 1);
         } else {
            graphics.fillRect(cursorX, textY, 1, lineHeight);
         }
      }

   }

   public final void keyPressed(int keyCode) {
      if (this.textWidth == 2) {
         switch (keyCode) {
            case 5:
               this.inputResult = this.input.getText();
               // Confirming with no text leaves the dialog open.
               if (this.inputResult == null) {
                  return;
               }

               this.done = true;
               return;
            case 6:
            // 6 or 99 cancels and leaves inputResult null.
            case 99:
               this.inputResult = null;
               this.done = true;
               return;
            default:
               this.input.keyPressed(keyCode);
         }
      }

   }

   public final void keyReleased(int keyCode) throws Exception {
      // Releases reach the input in every state.
      this.input.keyReleased(keyCode);
   }
}
