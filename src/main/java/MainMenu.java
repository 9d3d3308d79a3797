/*
 * Draws the title or pause menu on a 176 by 208 screen, choosing by game.gameStarted. Key codes
 * become a selection and a requested game.nextState. paint and keyPressed share selectedIndex, and
 * both pick the item list from gameStarted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {
    GameCanvas game;
    private int lastKey;
    private int lastTick;
    public Image bulletImage;
    /**
     * 1-based: 1 is the top item, and paint compares it with row i + 1.
     */
    public byte selectedIndex;

    public MainMenu(GameCanvas canvas) {
        game = canvas;
        selectedIndex = 1;
    }

    public void releaseImage() {
        bulletImage = null;
    }

    public void loadBulletImage() {
        game.music.release();
        bulletImage = game.imageLoader.loadImage("bullet");
    }

    public int tick() {
        // musicState moves from 1 to 2, so the music is released once each time play gives way to
        // the menu.
        if (game.musicOn && game.musicState == 1) {
            if (game.nextState == -4) {
                game.music.release();
                game.musicState = 2;
            }
        }
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        game.drawTiledBackground(g, 3, 2, 176, 208);

        if (bulletImage != null) {
            // (n << 4) + (n << 2) is 20n, so rows are 20 pixels apart. For selection 3, the
            // bullet's top is 78 + 40 - 30 = 88, ten pixels above that row's text bottom at 98.
            g.drawImage(bulletImage, 38, 78 + ((selectedIndex - 1 << 4) + (selectedIndex - 1 << 2)) - 30, 20);
        }

        if (!game.gameStarted) {
            for (int i = 0; i < Texts.menuItems.length; i++) {
                if (i == selectedIndex - 1) {
                    // 0x21 is HCENTER | BOTTOM, which centres each label on x = 88. The selected
                    // row gets a different colour pair.
                    DrawUtil.drawOutlinedText(g, Texts.menuItems[i], 88, 78 + ((i << 4) + (i << 2)) - 20, 0xff0000, 0xffffff, 0x21);
                } else {
                    DrawUtil.drawOutlinedText(g, Texts.menuItems[i], 88, 78 + ((i << 4) + (i << 2)) - 20, 0xffffff, 0x000000, 0x21);
                }
            }
        } else {
            for (int i = 0; i < Texts.pauseMenuItems.length; i++) {
                if (i == selectedIndex - 1) {
                    DrawUtil.drawOutlinedText(g, Texts.pauseMenuItems[i], 88, 78 + ((i << 4) + (i << 2)) - 20, 0xff0000, 0xffffff, 0x21);
                } else {
                    DrawUtil.drawOutlinedText(g, Texts.pauseMenuItems[i], 88, 78 + ((i << 4) + (i << 2)) - 20, 0xffffff, 0x000000, 0x21);
                }
            }
        }

        // Each arrow shows a 16 by 16 window of arrowImage. The right one is drawn at 128 but
        // clipped at 144, so it shows columns 16 to 31.
        g.setClip(16, 180, 16, 16);
        g.drawImage(game.arrowImage, 16, 180, 20);
        if (game.gameStarted) {
            g.setClip(144, 180, 16, 16);
            g.drawImage(game.arrowImage, 128, 180, 20);
        }
    }

    public void keyPressed(int key) {
        switch (key) {
            case 2:
                // Key 2 steps back and wraps from the first item to the last item of the list
                // being shown.
                if (selectedIndex > 1) {
                    selectedIndex--;
                } else if (!game.gameStarted) {
                    selectedIndex = (byte) Texts.menuItems.length;
                } else {
                    selectedIndex = (byte) Texts.pauseMenuItems.length;
                }
                break;
            case 3:
                // Key 3 acts only while a game is running.
                if (game.gameStarted) {
                    game.nextState = -5;
                }
                break;
            case 8:
                // Key 8 steps forward and wraps from the last item back to 1.
                if (selectedIndex < (game.gameStarted ? Texts.pauseMenuItems.length : Texts.menuItems.length)) {
                    selectedIndex++;
                } else {
                    selectedIndex = 1;
                }
                break;
            case 10:
                switch (selectedIndex) {
                    case 1:
                        game.nextState = -5;
                        // When a game is running, held keys are cleared and the scene state is set
                        // to 41 along with the request.
                        if (game.gameStarted) {
                            game.gameScene.keyFlags = 0;
                            game.gameScene.currentState = 41;
                        }
                        break;
                    case 2:
                        // Saves a running game, or flags a load from the title menu. Both cases
                        // then request -5.
                        if (game.gameStarted) {
                            game.gameScene.saveGame();
                        } else {
                            game.loadRequested = true;
                        }
                        game.nextState = -5;
                        break;
                    case 3:
                        game.nextState = 0;
                        break;
                    case 4:
                        game.nextState = 3;
                        break;
                    case 5:
                        game.nextState = 1;
                        break;
                    case 6:
                        if (game.gameStarted) {
                            // The current state is stored before -6 is requested, and only while a
                            // game is running.
                            game.previousState = game.currentState;
                            game.nextState = -6;
                        } else {
                            game.nextState = -7;
                        }
                        break;
                }
                break;
        }
    }

    public void keyReleased(int key) {
    }
}
