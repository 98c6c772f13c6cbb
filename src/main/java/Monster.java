/**
 * A monster or a character of layer 5. States: 0 active, 1 dormant, 2 waiting stateDelay ms to change, 4
 * playing its change (then 0; a dormant-bound one is set to 1 by MapEvent), 9 drawn even off-screen, 17
 * defeated, 21-24 active and kept running out of range in level type 6.
 *
 * An active hostile monster walks to the player it sees within range, else along its linked path, and
 * hurts the player it touches. Stats (PlayCanvas.paramsFor): [0] health, [1] kind (0, 9, 14, 17 friendly),
 * [2] left, [4] right, [5] bottom, [6] top of its box, [7] speed (30 + [7] / 20 px/s), [8] force (a hit
 * takes 3 + [8] / 4 health), [9] ms between two hits. Sheet animations: 0-3 standing, 4-7 walking (by direction), 8 down,
 * 9 dormant, 10 the change.
 */
public final class Monster extends Actor2 {
    public boolean reversed;
    public int range;
    /** 0 guards its place, 1 patrols its linked path, 2 stands and never chases. */
    public int behavior;
    /** ms a patrol waits at each point. */
    public int waitTime;
    /** 0 hostile, else on the player's side. */
    public int team;
    public Actor target;
    public boolean visible;
    public int stateTimer;
    public int stateDelay = 400;
    public boolean triggersCurtain;
    private int pathIndex;
    private int waitTimer;
    private int hitTimer;

    public Monster(short x, short y, byte direction) {
        super(x, y, direction, 5);
    }

    public void reset() {
        super.reset();
        pathIndex = 0;
        waitTimer = 0;
        if (state == 17) health = 0;
    }

    public boolean friendly() {
        int kind = stats[1];
        return team != 0 || kind == 0 || kind == 9 || kind == 14 || kind == 17;
    }

    public void update(int ms) {
        velocityX = 0;
        velocityY = 0;
        hitTimer -= ms;
        if (state == 2) {
            stateTimer -= ms;
            if (stateTimer <= 0) {
                state = 4;
                animate(10, 0);
            }
            return;
        }
        if (state == 4) {
            animate(10, ms);
            if (animationFinished()) state = 0;
            return;
        }
        if (state == 17) {
            animate(8, ms);
            return;
        }
        if (state == 1) {
            animate(9, ms);
            return;
        }
        InputHandler p = PlayCanvas.player;
        if (p.mounted && p.linked == this) return;
        target = null;
        if (!friendly() && behavior != 2 && p.health > 0
                && Math.abs(p.posX - posX) < range && Math.abs(p.posY - posY) < range) target = p;
        int tx = posX;
        int ty = posY;
        if (target != null) {
            tx = target.posX;
            ty = target.posY;
        } else if (behavior == 1) {
            Path path = linkedPath();
            if (path != null && path.pointCount > 0) {
                if (pathIndex >= path.pointCount) pathIndex = 0;
                Point pt = path.points[reversed ? path.pointCount - 1 - pathIndex : pathIndex];
                tx = pt.x;
                ty = pt.y;
                if (Math.abs(tx - posX) < 2 && Math.abs(ty - posY) < 2) {
                    waitTimer += ms;
                    if (waitTimer >= waitTime) {
                        waitTimer = 0;
                        pathIndex++;
                        if (pathIndex >= path.pointCount && !path.looped) {
                            pathIndex = 0;
                            reversed = !reversed;
                        }
                    }
                }
            }
        } else {
            tx = homeX;
            ty = homeY;
        }
        walkToward(tx, ty, ms);
        if (target != null && hitTimer <= 0 && touches(p)) {
            p.hurt(3 + stats[8] / 4, 8);
            hitTimer = stats[9];
        }
    }

    private Path linkedPath() {
        for (int i = 0; links != null && i < links.length; i++) {
            if (links[i] >> 16 == 4) return (Path) PlayCanvas.entities[4][links[i] & 0xFFFF];
        }
        return null;
    }

    private void walkToward(int tx, int ty, int ms) {
        int dx = tx - posX;
        int dy = ty - posY;
        if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
            loop(direction, ms);
            return;
        }
        int step = (30 + stats[7] / 20) * 64 * ms / 1000;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        velocityX = dx * step / dist;
        velocityY = dy * step / dist;
        if (Math.abs(dx) > Math.abs(dy)) direction = dx > 0 ? 0 : 1;
        else direction = dy < 0 ? 2 : 3;
        moveBy(velocityX, velocityY);
        loop(4 + direction, ms);
    }

    /** A cast that reaches this monster hurts it; at no health it is defeated (state 17). */
    public boolean hitBy(Missile m) {
        if (state == 1 || state == 17 || health <= 0 || friendly()
                || !PlayCanvas.rectsOverlap(posX + stats[2], posY + stats[6], posX + stats[4], posY + stats[5],
                        m.posX, m.posY, m.posX, m.posY)) return false;
        health -= m.damage;
        Missile.sparks(m.posX, m.posY, 8, Spark.rgb(31, 31, 8));
        if (health <= 0) {
            health = 0;
            state = 17;
            PlayCanvas.playerStats[7]++;
            PlayCanvas.playerStats[13]++;
        }
        return true;
    }
}
