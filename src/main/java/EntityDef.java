/**
 * Plain data holder for one entity, keyed by type id. The constructor calls the inherited init()
 * first, so the doorSlot -1, isFlying false and armed 1 set afterwards always hold.
 */
public class EntityDef extends EntityBase {
    public short typeId;
    public short variant;
    public int posX;
    public int posY;
    public int marginX;
    public int marginY;
    public String label;
    public int cost;
    public int cooldown;
    public int frameTotal;
    public int priority;
    public boolean isFlying;
    public byte doorSlot;
    public byte armed;
    public int[] box;

    public EntityDef(short typeId) {
        this.typeId = typeId;
        init();
        doorSlot = -1;
        isFlying = false;
        armed = 1;
    }
}
