public class EntityDef extends EntityBase {
    public short typeId;
    public short variant;
    public int maxHp;
    public int speed;
    public int attackPower;
    public int range;
    public String label;
    public int cost;
    public int cooldown;
    public int frameTotal;
    public int priority;
    public boolean isFlying;
    public byte state;
    public byte level;
    public int[] stats;

    /**
     * These defaults are set after init(), so they override whatever init assigns to the same
     * fields.
     */
    public EntityDef(short typeId) {
        this.typeId = typeId;
        init();
        state = -1;
        isFlying = false;
        level = 1;
    }
}
