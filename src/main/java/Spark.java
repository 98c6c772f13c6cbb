import javax.microedition.lcdui.Graphics;

/** A spark of a burst (group 64): flies with its velocity (1/64 px per s) until its time is up. */
public final class Spark extends Actor2 {
    public int color;

    public Spark() {
        super(0, 0, 0, 64);
    }

    /** A colour from 5-bit red, green and blue. */
    public static int rgb(int r, int g, int b) {
        return (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
    }

    /** Sends a spark from (x, y) at angle (degrees) and speed (px/s), living life ms. */
    public static void emit(int x, int y, int angle, int speed, int life, int color) {
        Spark s = (Spark) PlayCanvas.createEntity(64);
        Point p = PlayCanvas.angleToOffset(angle);
        s.posX = x;
        s.posY = y;
        s.fixedX = x << 6;
        s.fixedY = y << 6;
        s.velocityX = p.x * speed;
        s.velocityY = p.y * speed;
        s.health = life;
        s.color = color;
    }

    public void update(int ms) {
        fixedX += velocityX * ms / 1000;
        fixedY += velocityY * ms / 1000;
        posX = fixedX >> 6;
        posY = fixedY >> 6;
        health -= ms;
        if (health <= 0) PlayCanvas.removeFromGroup(this, 64);
    }

    public void draw() {
        Graphics g = PlayCanvas.graphics;
        g.setClip(0, 0, 240, 299);
        g.setColor(color);
        g.fillRect(posX - PlayCanvas.camDrawX - 1, posY - PlayCanvas.camDrawY - 1, 2, 2);
    }
}
