/** The attack that ends a duel round: its animation of the sprite sheet plays where the spells met. */
public final class Attack extends Missile {
    public Attack(int type) {
        groupType = type;
    }

    /** Puts the attack at (x, y) among the casts, which update and draw it. */
    public void start(int x, int y) {
        posX = x;
        posY = y;
        health = 1000;
        animIndex = -1;
        sheets = new FontSheet[]{PlayCanvas.spriteSheet};
        PlayCanvas.addToGroup(this, 66);
    }

    public void update(int ms) {
        animate(10 + groupType, ms);
        health -= ms;
        if (health <= 0) PlayCanvas.removeFromGroup(this, 66);
    }

    public void draw() {
        PlayCanvas.graphics.setClip(0, 0, 240, 299);
        super.draw();
    }
}
