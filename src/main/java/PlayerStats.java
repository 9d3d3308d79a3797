public class PlayerStats {

    // Constants
    public final byte lowerBound;
    public final byte upperBound;
    public final byte jumpStep;

    // Fields
    public Actor owner;
    public byte level;
    public byte hitPoints;
    public byte lives;
    public boolean invincible;
    public boolean dead;
    public int score;
    public int ammo;
    public int timer;

    /**
     * Starts alive with one life, not invincible and with no ammo; level, hitPoints and score stay
     * at 0.
     */
    public PlayerStats(Actor owner) {
        lowerBound = -30;
        upperBound = 30;
        jumpStep = 10;
        this.owner = owner;
        dead = false;
        lives = 1;
        invincible = false;
        ammo = 0;
        timer = 0;
    }
}
