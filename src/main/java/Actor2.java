/** An actor with a home (what the checkpoint restores), stats, sheets, a velocity and an animation. */
public class Actor2 extends Actor {
    public short homeX;
    public short homeY;
    public byte homeDirection;
    public byte homeState;
    /** [0] max health, [1] kind, [2] left, [3] tile-box top, [4] right, [5] bottom, [6] hit-box top; see PlayCanvas.paramsFor. */
    public short[] stats;
    public FontSheet[] sheets;
    public int velocityX;
    public int velocityY;
    /** The position in 1/64 px. */
    public int fixedX;
    public int fixedY;
    public int animIndex = -1;
    public int frameIndex;
    public int animTime;

    public Actor2(int x, int y, int direction, int groupType) {
        posX = homeX = (short) x;
        posY = homeY = (short) y;
        this.direction = homeDirection = (byte) direction;
        this.groupType = groupType;
    }

    public void reset() {
        posX = homeX;
        posY = homeY;
        direction = homeDirection;
        state = homeState;
        velocityX = 0;
        velocityY = 0;
        if (stats != null) health = stats[0];
        animIndex = -1;
        // There are 64 fixed units per pixel, so posX 10 becomes 640.
        fixedX = posX << 6;
        fixedY = posY << 6;
    }

    /** Moves by (vx, vy) 1/64 px with the tile collision of the stats' box; returns whether tiles stopped it. */
    public boolean moveBy(int vx, int vy) {
        // The fixed position is re-synced only when posX or posY was set elsewhere, for example by
        // a teleport. Otherwise the next step would snap the actor back to its old spot.
        if (fixedX >> 6 != posX) fixedX = posX << 6;
        if (fixedY >> 6 != posY) fixedY = posY << 6;
        fixedX += vx;
        fixedY += vy;
        // X is resolved before Y, each on its own, so a wall on one axis still lets the actor
        // slide along the other.
        Point free = PlayCanvas.resolveCollision(posX, posY, stats[2], stats[3], stats[4], stats[5],
                (fixedX >> 6) - posX, 0);
        posX += free.x;
        free = PlayCanvas.resolveCollision(posX, posY, stats[2], stats[3], stats[4], stats[5],
                0, (fixedY >> 6) - posY);
        posY += free.y;
        // The move counts as blocked only when every axis asked to move came up short. For
        // example, with vx 0, only the Y axis decides.
        boolean blocked = (vx == 0 || posX != fixedX >> 6) && (vy == 0 || posY != fixedY >> 6);
        // When tiles cut the move short, the sub-pixel rest is dropped, so fixedX stays inside the
        // pixel actually reached.
        if (posX != fixedX >> 6) fixedX = posX << 6;
        if (posY != fixedY >> 6) fixedY = posY << 6;
        return blocked;
    }

    /** Whether the stats' boxes of this actor and a overlap. */
    public boolean touches(Actor2 a) {
        return PlayCanvas.rectsOverlap(posX + stats[2], posY + stats[6], posX + stats[4], posY + stats[5],
                a.posX + a.stats[2], a.posY + a.stats[6], a.posX + a.stats[4], a.posY + a.stats[5]);
    }

    /** Runs animation anim of sheets[0] by ms; a new animation starts at its first step. */
    public void animate(int anim, int ms) {
        if (anim != animIndex) {
            animIndex = anim;
            frameIndex = 0;
            animTime = 0;
            return;
        }
        animTime += ms;
        FontSheet sheet = sheets[0];
        // The last step never advances. Leftover time carries into the next step, and on the last
        // step it keeps growing for animationFinished.
        while (frameIndex < sheet.stepCount(anim) - 1 && animTime >= sheet.stepTime(anim, frameIndex)) {
            animTime -= sheet.stepTime(anim, frameIndex);
            frameIndex++;
        }
    }

    /** Whether the animation has shown its last step for that step's time. */
    public boolean animationFinished() {
        FontSheet sheet = sheets[0];
        int last = sheet.stepCount(animIndex) - 1;
        // With no steps (last < 0), the animation counts as finished at once.
        return frameIndex >= last && (last < 0 || animTime >= sheet.stepTime(animIndex, last));
    }

    /** Loops the animation anim: at its end it starts again. */
    public void loop(int anim, int ms) {
        // Clearing animIndex makes animate restart at step 0. That call does not add ms.
        if (anim == animIndex && animationFinished()) animIndex = -1;
        animate(anim, ms);
    }

    /** A particle (group 64 and up, stats a PlayCanvas.shapeSpecs entry) flies to the HUD's item counter. */
    public void update(int ms) {
        if (groupType < 64) return;
        int dx = PlayCanvas.camDrawX + 44 - posX;
        int dy = PlayCanvas.camDrawY + 6 - posY;
        // The step is at least 1 px, so the particle always closes in. For example, 30 ms gives 11
        // px.
        int step = ms / 3 + 1;
        // Once within one step on both axes it is removed. Before that, each axis is clamped so it
        // never overshoots.
        if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
            PlayCanvas.removeFromGroup(this, groupType);
            return;
        }
        posX += Math.max(-step, Math.min(step, dx));
        posY += Math.max(-step, Math.min(step, dy));
    }

    public void draw() {
        // A particle with no animation draws the single sprite frame stats[6].
        if (groupType >= 64 && stats != null && animIndex < 0) {
            PlayCanvas.spriteSheet.drawFrame(stats[6], PlayCanvas.graphics, posX - PlayCanvas.camDrawX,
                    posY - PlayCanvas.camDrawY);
            return;
        }
        if (sheets == null || sheets[0] == null || animIndex < 0) return;
        sheets[0].drawFrame(animIndex, frameIndex, PlayCanvas.graphics,
                posX - PlayCanvas.camDrawX, posY - PlayCanvas.camDrawY);
    }
}
