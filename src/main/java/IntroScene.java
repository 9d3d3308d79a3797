/*
 * Shows the intro text a page at a time inside a tiled frame. load resets to the first page and
 * splits the text into 144x144 pages. Keys 4 and 6 step back and forward with wrap-around, and key
 * 10 requests GameCanvas state -4. getNextScreen always returns -1, so only key 10 leaves this
 * screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class IntroScene implements Screen {

    // ------------------------------------------------------------------ //
    //  Fields
    // ------------------------------------------------------------------ //
    GameCanvas canvas;
    private int pageIndex;
    private TextPager pager;

    // ------------------------------------------------------------------ //
    //  Constructor
    // ------------------------------------------------------------------ //
    public IntroScene(GameCanvas canvas) {
        this.canvas = canvas;
        this.pager = new TextPager();
    }

    // ------------------------------------------------------------------ //
    //  Screen lifecycle
    // ------------------------------------------------------------------ //
    public void unload() {
    }

    public void load() {
        pageIndex = 0;
        // The page size must be set before paginate so pages are split at 144x144.
        pager.setSize(144, 144);
        pager.paginate(Texts.introText);
        pager.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public int getNextScreen() {
        // -1 tells GameCanvas.tick to stay on this screen.
        return -1;
    }

    // ------------------------------------------------------------------ //
    //  Rendering
    // ------------------------------------------------------------------ //
    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // The frame is drawn at offset 3,2 with full screen size, so its right and bottom end
        // cells fall partly off screen.
        canvas.drawTiledBackground(g, 3, 2, 176, 208);
        pager.drawPage(g, 16, 16, 0xFFFFFF, pageIndex);
        DrawUtil.drawStripes(g, 50, 165, 0);
        DrawUtil.drawStripes(g, 110, 165, 1);
        g.setClip(16, 180, 16, 16);
        // Anchor 20 is Graphics.LEFT | Graphics.TOP. The 16x16 clip shows only the first 16 px of
        // arrowImage.
        g.drawImage(canvas.arrowImage, 16, 180, 20);
    }

    // ------------------------------------------------------------------ //
    //  Input
    // ------------------------------------------------------------------ //
    public void keyPressed(int key) {
        switch (key) {
            case 4:
                // Adding pageCount - 1 and taking the remainder steps back with wrap-around. With
                // 3 pages, index 0 becomes (0 + 2) % 3 = 2.
                pageIndex = (pageIndex + (pager.getPageCount() - 1)) % pager.getPageCount();
                break;
            case 6:
                pageIndex = (pageIndex + 1) % pager.getPageCount();
                break;
            case 10:
                // -4 is GameCanvas's main menu state, entered on the next frame.
                GameCanvas.nextState = -4;
                break;
        }
    }

    public void keyReleased(int key) {
    }
}
