/*
 * Binds a type id to its index in an AnimationLoader and caches two layer rectangles (x, y, width,
 * height) of that type's first frame in group 0: layer 1 as currentRegion and layer 0 as
 * firstRegion. bind must run before draw. draw renders that same frame at the origin.
 */
import javax.microedition.lcdui.Graphics;

public class ActorSprite {
    AnimationLoader loader;
    public short typeId;
    private int actionIndex;
    public short[] currentRegion;
    public short[] firstRegion;

    public ActorSprite(short typeId) {
        this.typeId = typeId;
    }

    public void bind(AnimationLoader loader) {
        this.loader = loader;
        actionIndex = loader.findTypeIndex(typeId);

        currentRegion = new short[4];
        currentRegion[0] = loader.getPartX(actionIndex, 0, 0, 1);
        currentRegion[1] = loader.getPartY(actionIndex, 0, 0, 1);
        currentRegion[2] = loader.getPartW(actionIndex, 0, 0, 1);
        currentRegion[3] = loader.getPartH(actionIndex, 0, 0, 1);

        firstRegion = new short[4];
        firstRegion[0] = loader.getPartX(actionIndex, 0, 0, 0);
        firstRegion[1] = loader.getPartY(actionIndex, 0, 0, 0);
        firstRegion[2] = loader.getPartW(actionIndex, 0, 0, 0);
        firstRegion[3] = loader.getPartH(actionIndex, 0, 0, 0);
    }

    public void draw(Graphics g) {
        loader.drawAction(g, 0, 0, actionIndex, 0, 0);
    }
}
