/*
 * Stateless drawing and geometry helpers: a bounded random number from the shared GameCanvas.rng,
 * an overlap test for [x, y, width, height] boxes, a pulsing fan of lines driven by
 * GameCanvas.frameCounter, and two ways of outlining text by drawing it several times at one-pixel
 * offsets before a final fill.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DrawUtil
{
    public static int randomInt(int bound)
    {
        if (bound == 0) {
            return 0;
        }
        // Math.abs of the remainder gives 0 to |bound| - 1, so a negative bound acts like its
        // positive value; the early return for 0 keeps the % from throwing ArithmeticException.
        return Math.abs(GameCanvas.rng.nextInt() % bound);
    }

    public static byte collides(int[] boxA, int[] boxB)
    {
        if (boxA == null || boxB == null) {
            return 0;
        }
        // Compares doubled centres: for boxA [0, 0, 10, 10] and boxB [10, 0, 10, 10], |(0 - 10) *
        // 2 + 0| = 20 is not below 20, so boxes that only share an edge do not collide.
        if (Math.abs((boxA[0] - boxB[0] << 1) + boxA[2] - boxB[2]) < boxA[2] + boxB[2]
                && Math.abs((boxA[1] - boxB[1] << 1) + boxA[3] - boxB[3]) < boxA[3] + boxB[3]) {
            return 1;
        }
        return 0;
    }

    public static void drawStripes(Graphics graphics, int x, int y, int style)
    {
        graphics.setClip(0, 0, 176, 208);
        // k = |4 - (frameCounter & 7)| cycles 4, 3, 2, 1, 0, 1, 2, 3; the grey runs from 191 at k
        // 4 to 255 at k 0, and each loop draws 9 - 2k lines, so one line at k 4 and nine at k 0.
        // Styles other than 0 and 1 draw nothing.
        int shade = 255 - (Math.abs(4 - (GameCanvas.frameCounter & 7)) << 4);
        graphics.setColor(shade, shade, shade);
        switch (style) {
            case 0:
                for (int offset = Math.abs(4 - (GameCanvas.frameCounter & 7)); offset < 9 - Math.abs(4 - (GameCanvas.frameCounter & 7)); offset++) {
                    graphics.drawLine(x, y + 4, x + 10, y + offset);
                }
                break;
            case 1:
                for (int offset = Math.abs(4 - (GameCanvas.frameCounter & 7)); offset < 9 - Math.abs(4 - (GameCanvas.frameCounter & 7)); offset++) {
                    graphics.drawLine(x, y + offset, x + 10, y + 4);
                }
                break;
        }
    }

    public static void drawBanner(Graphics graphics, String text, int flag)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(16711680);
        int anchor;
        int textX;
        // Anchor 40 is RIGHT | BOTTOM at x 174 and 36 is LEFT | BOTTOM at x 2; the four red copies
        // shifted one pixel up, down, left and right form the outline under the white text.
        if (KeyUtil.invertFlag(flag) == 1) {
            anchor = 40;
            textX = 174;
        } else {
            anchor = 36;
            textX = 2;
        }
        graphics.drawString(text, textX - 1, 206, anchor);
        graphics.drawString(text, textX + 1, 206, anchor);
        graphics.drawString(text, textX, 205, anchor);
        graphics.drawString(text, textX, 207, anchor);
        graphics.setColor(16777215);
        graphics.drawString(text, textX, 206, anchor);
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor, int anchor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }
}
