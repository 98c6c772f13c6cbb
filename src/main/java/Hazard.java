/**
 * A student or a trap of layer 3 (stats from PlayCanvas.paramsFor(3, ...)): it stands, plays its animation
 * and hurts the player it touches by stats[7]; the duel's opponent is one too.
 */
public final class Hazard extends Actor2 {
    /** The opponent's face frame in the top byte. */
    public int faceFlags;
    public int spell;
    public int heartCount;
    private int hitTimer;
    private int round;

    public Hazard(int x, int y, int direction) {
        super(x, y, direction, 3);
    }

    public void update(int ms) {
        if (sheets != null && sheets[0] != null) loop(direction, ms);
        hitTimer -= ms;
        InputHandler p = PlayCanvas.player;
        if (PlayCanvas.timedMode || stats == null || stats.length < 8 || hitTimer > 0) return;
        if (touches(p)) {
            p.hurt(stats[7], 15);
            hitTimer = 1000;
        }
    }

    /** The opponent's spell and hearts for the coming clash, by the round, as the difficulty orders them. */
    public void beginDuel() {
        Difficulty d = PlayCanvas.difficulty;
        spell = d.opponentSpells[round % d.opponentSpells.length];
        heartCount = Math.min(d.heartOrder[round % d.heartOrder.length] + 1, d.opponentHearts - 1);
        round++;
    }

    /** After the clash: the opponent's spell is spent. */
    public void endDuel() {
        heartCount = 0;
        if (health <= 0) {
            health = 0;
            PlayCanvas.timedMode = false;
        }
    }
}
