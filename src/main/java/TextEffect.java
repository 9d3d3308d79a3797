/*
 * Runs one short-lived effect at a time, selected by mode. showText starts a caption that rises 2
 * px per update for six updates and then switches off. showSprite plays one animation group of an
 * AnimationLoader type once and then switches off. The owner calls update once per tick and draw
 * with the camera position, and a new show call replaces whatever effect was running.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextEffect {

    // Constants
    private final byte stepSize = 2;
    /**
     * With textTimer starting here, text moves six times, 12 px in all, and mode returns to 0 on
     * the seventh update.
     */
    private final byte maxSteps = 6;

    // State
    public byte mode = 0; // 0=none, 1=text, 2=sprite

    // Text-mode fields
    private String text;
    private int x;
    private int y;
    private int color;
    private byte textTimer;
    private boolean centered = false;

    // Sprite-mode fields
    private AnimationLoader renderer;
    private int spriteId;
    private int groupIndex;
    private short tick;
    private short ticksPerFrame;
    private int frameLimit;
    private short currentFrame;

    public TextEffect(AnimationLoader renderer) {
        this.renderer = renderer;
    }

    public void showText(String text, int x, int y, int color, boolean centered) {
        mode = 1;
        this.text = text;
        this.x = x;
        this.y = y;
        this.color = color;
        textTimer = maxSteps;
        this.centered = centered;
    }

    public void showSprite(short typeId, int anim, int x, int y) {
        mode = 2;
        // Resolves the type id to the loader's index, then the animation number to a group within
        // that type.
        spriteId = renderer.findTypeIndex(typeId);
        groupIndex = renderer.findGroupIndex(spriteId, anim);
        // The group's getGroupPercent value is used as the number of ticks each frame lasts.
        ticksPerFrame = renderer.getGroupPercent(spriteId, groupIndex);
        frameLimit = renderer.getGroupFrameCount(spriteId, groupIndex);
        tick = 0;
        currentFrame = 0;
        this.x = x;
        this.y = y;
    }

    public void update() {
        if (mode == 1) {
            if (textTimer == 0) {
                mode = 0;
            } else {
                y -= stepSize;
                textTimer--;
            }
        } else if (mode == 2) {
            tick++;
            // The frame advances once per ticksPerFrame ticks. With 3 ticks per frame and a frame
            // limit of 4, ticks 1 and 2 show frame 0, tick 3 shows frame 1, and tick 12 reaches
            // frame 4 and ends the effect.
            currentFrame = (short) (byte) (tick / ticksPerFrame);
            if (currentFrame >= frameLimit) {
                mode = 0;
            }
        }
    }

    public void draw(Graphics g, int camX, int camY) {
        if (mode == 1) {
            g.setClip(0, 0, 176, 208);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // outline in the effect colour, then the text itself in white
            // x is the text's centre when centered is set, otherwise its left edge
            int anchor = Graphics.BOTTOM | (centered ? Graphics.HCENTER : Graphics.LEFT);
            // Four copies in the effect colour, each offset 1 px, form the outline beneath the
            // white text.
            g.setColor(color);
            g.drawString(text, x - camX - 1, y - camY, anchor);
            g.drawString(text, x - camX + 1, y - camY, anchor);
            g.drawString(text, x - camX, y - camY - 1, anchor);
            g.drawString(text, x - camX, y - camY + 1, anchor);
            g.setColor(0xFFFFFF);
            g.drawString(text, x - camX, y - camY, anchor);
        } else if (mode == 2) {
            // A sprite placed exactly at 0,0 is drawn at the screen origin without the camera
            // offset. Every other position is moved by the camera.
            if (x == 0 && y == 0) {
                renderer.drawAction(g, x, y, spriteId, groupIndex, currentFrame);
            } else {
                renderer.drawAction(g, x - camX, y - camY, spriteId, groupIndex, currentFrame);
            }
        }
    }
}
