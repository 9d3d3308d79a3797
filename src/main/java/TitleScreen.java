/*
 * Draws a centred title image and a blinking prompt image below it. Any positive key code asks the
 * owner to move to state -4, and getNextScreen always returns -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements Screen {
   GameCanvas owner;
   private Image titleImage;
   private Image textImage;

   public TitleScreen(GameCanvas owner) {
      this.owner = owner;
   }

   public void unload() {
      this.titleImage = null;
      // paint checks both images for null, so drawing after unload shows nothing.
      this.textImage = null;
   }

   public void load() {
      this.titleImage = this.owner.imageLoader.loadImage("title");
      this.textImage = this.owner.imageLoader.loadImage("text");
   }

   public int getNextScreen() {
      return -1;
   }

   public void paint(Graphics g) {
      if (this.titleImage != null) {
         // (176 - width) >> 1 centres the image; for a width of 120 it gives x = 28. Anchor 20 is
         // TOP|LEFT.
         g.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 208 - this.titleImage.getHeight() >> 1, 20);
      }

      // the prompt text blinks
      if (this.owner.frameCounter % 5 != 0 && this.textImage != null) {
         // The prompt is hidden on frames whose counter is a multiple of 5 and sits 80 pixels
         // below the centred position.
         g.drawImage(this.textImage, 176 - this.textImage.getWidth() >> 1, (208 - this.textImage.getHeight() >> 1) + 80, 20);
      }

   }

   public void keyPressed(int key) {
      // Only positive key codes advance; zero and negative codes are ignored.
      if (key > 0) {
         this.owner.nextState = -4;
      }

   }

   public void keyReleased(int key) {
   }
}
