/** A cast (group 66): flies with its velocity (px/s) until it hits a monster, a wall or its time is up. */
public class Missile extends Actor2 {
    /** Health a hit takes. */
    public int damage;

    public Missile() {
        super(0, 0, 0, 66);
    }

    public void update(int ms) {
        Actor[] monsters = PlayCanvas.entities[5];
        for (int i = 0; i < monsters.length; i++) {
            // Hits are tested before moving, so a monster at the current spot is hit before the
            // cast can pass it.
            if (((Monster) monsters[i]).hitBy(this)) {
                PlayCanvas.removeFromGroup(this, 66);
                return;
            }
        }
        // Converts px/s to 1/64 px. For example, 90 px/s over 50 ms gives 288, which is 4.5 px.
        // Shifting before dividing keeps the fraction.
        fixedX += (velocityX * ms << 6) / 1000;
        fixedY += (velocityY * ms << 6) / 1000;
        posX = fixedX >> 6;
        posY = fixedY >> 6;
        health -= ms;
        // The wall test uses a 4x4 box around the cast's centre.
        if (health <= 0 || PlayCanvas.findBlockingCell(posX - 2, posY - 2, 4, 4, 1) != null)
            PlayCanvas.removeFromGroup(this, 66);
    }

    public void draw() {
        PlayCanvas.spriteSheet.drawFrame(6, PlayCanvas.graphics, posX - PlayCanvas.camDrawX,
                posY - PlayCanvas.camDrawY);
    }

    /** Sends out count sparks of one colour from (x, y). */
    public static void sparks(int x, int y, int count, int color) {
        for (int i = 0; i < count; i++) Spark.emit(x, y, i * 360 / count, 120, 300, color);
    }
}
