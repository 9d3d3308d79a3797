public class PlayerStats {

    // Constants
    public final byte lowerBound;
    public final byte upperBound;
    public final byte jumpStep;

    // Fields
    public Actor owner;
    public byte jumpFlags;
    public byte hurtTimer;
    public byte lives;
    public boolean airborne;
    public boolean aimingUp;
    public int score;
    public int ammo;
    public int timer;

    /**
     * Starts not aiming up, with one life, not airborne and with no ammo; jumpFlags, hurtTimer and
     * score stay at 0.
     */
    public PlayerStats(Actor owner) {
        lowerBound = -30;
        upperBound = 30;
        jumpStep = 10;
        this.owner = owner;
        aimingUp = false;
        lives = 1;
        airborne = false;
        ammo = 0;
        timer = 0;
    }
}
