/*
 * Lifecycle, drawing and key-input contract that each full-screen state implements.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
   void load();

   void unload();

   int getNextScreen();

   void paint(Graphics g);

   void keyPressed(int key);

   void keyReleased(int key);
}
