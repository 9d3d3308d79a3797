/*
 * Draws ten volume bars on a 176 by 208 screen. Keys 4 and 6 edit game.volume within 0 to 11. Key
 * 10 applies the level to the music, stores it as one byte in record 1 of saveStore and requests
 * state -4.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class VolumeScreen implements Screen {
    GameCanvas game;
    private int barWidth;
    private int barHeightStep;
    private int startX;

    public VolumeScreen(GameCanvas canvas) {
        game = canvas;
        barWidth = 4;
        barHeightStep = 8;
        // Shift binds looser than minus, so this is (176 - 78) >> 1 = 49, centring ten 4-pixel
        // bars with 4-pixel gaps across 78 pixels.
        startX = 176 - ((barWidth + 4) * 10 - 2) >> 1;
    }

    public void unload() {
    }

    public void load() {
    }

    public int getNextScreen() {
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xb08d56);
        g.drawString(Texts.volumeText, 88, 52, 33);

        // Ten bars of increasing height, filled up to the current level
        for (int i = 0; i < 10; i++) {
            if (i < game.volume) {
                // Bar i is (i + 2) * 8 tall, from 16 for i = 0 to 88 for i = 9, with its base at y
                // 156. Volumes 10 and 11 both fill all ten bars.
                g.fillRect(startX + i * (barWidth + 4), 156 - (i + 2) * barHeightStep, barWidth, (i + 2) * barHeightStep);
            }
            // Every bar, filled or not, gets a bottom and a right edge line offset by one pixel.
            g.drawLine(startX + i * (barWidth + 4) + 1, 157, startX + i * (barWidth + 4) + barWidth + 1, 157);
            g.drawLine(startX + i * (barWidth + 4) + barWidth + 1, 156 - (i + 2) * barHeightStep + 2, startX + i * (barWidth + 4) + barWidth + 1, 157);
        }

        g.setClip(16, 180, 16, 16);
        g.drawImage(game.arrowImage, 16, 180, 20);
    }

    public void keyPressed(int key) {
        switch (key) {
            case 4:
                if (game.volume > 0) {
                    game.volume--;
                }
                break;
            case 6:
                if (game.volume < 11) {
                    game.volume++;
                }
                break;
            case 10:
                // A zero value clears musicOn and musicState. The one-byte value is written to
                // record 1 in either case.
                if (game.volume > 0) {
                    game.musicOn = true;
                    game.music.setVolume(game.volume);
                } else {
                    game.musicOn = false;
                    game.musicState = 0;
                }
                byte[] data = new byte[1];
                data[0] = game.volume;
                game.saveStore.writeRecord(1, data);
                game.nextState = -4;
                break;
        }
    }

    public void keyReleased(int key) {
    }
}
