import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen implements Screen {
   GameCanvas owner;
   private int scrollIndex;
   private TextPager pager;

   public HelpScreen(GameCanvas owner) {
      this.owner = owner;
      this.pager = new TextPager();
   }

   public void unload() {
   }

   public void load() {
      this.scrollIndex = 0;
      this.pager.setSize(144, 144);
      // setFont afterwards re-runs layout, which paginates the text again with the small font.
      this.pager.paginate(Texts.copyrightText);
      this.pager.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
   }

   public int getNextScreen() {
      return -1;
   }

   public void paint(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      this.owner.drawTiledBackground(g, 3, 2, 176, 208);
      this.pager.drawPage(g, 16, 16, 16777215, this.scrollIndex);
      g.setClip(16, 180, 16, 16);
      g.drawImage(this.owner.arrowImage, 16, 180, 20);
   }

   public void keyPressed(int key) {
      switch(key) {
      case 4:
         // Steps back one page with wrap-around: with 3 pages, page 0 becomes (0 + 2) % 3 = 2.
         // getPageCount is at least 1, so the modulo never divides by zero.
         this.scrollIndex = (this.scrollIndex + (this.pager.getPageCount() - 1)) % this.pager.getPageCount();
         break;
      case 6:
         this.scrollIndex = (this.scrollIndex + 1) % this.pager.getPageCount();
         break;
      case 10:
         this.owner.nextState = -4;
      case 5:
      case 7:
      case 8:
      case 9:
      }

   }

   public void keyReleased(int key) {
   }
}
