/**
 * The event data of a map object. action below 0 is a command of GameCanvas2.runAction, 0 or more
 * a flag number, -1 nothing. flags holds the trigger kind in bits 0-1 and the required flag mask
 * above. sourceId is the id of the sprite acted on, targetId the next event to wake (for exits
 * the entrance id) and matchId this object's own id.
 */
public class EntityBase {
    public byte action;
    public int flags;
    public int arg;
    public short sourceId;
    public short targetId;
    public short matchId;

    public EntityBase() {
        init();
    }

    public void init() {
        action = -1;
        sourceId = -1;
        targetId = -1;
        matchId = -1;
    }
}
