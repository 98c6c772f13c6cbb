/** A burst of sparks (group 65) sent out in waves from one point; it leaves its group once it is spent. */
public final class Menu extends Actor {
    private int waves;
    private int delay;
    private int life;
    private int minSpeed;
    private int maxSpeed;
    private int count;
    private int[] colors;
    private boolean spray;
    private int timer;

    public void setup(int x, int y, int waveCount) {
        posX = x;
        posY = y;
        waves = waveCount;
    }

    /** Sparks in a full circle: a wave each delay ms, each spark living life ms at a speed in px/s. */
    public void emitBurst(int delay, int life, int minSpeed, int maxSpeed, int count, int c1, int c2, int c3) {
        set(delay, life, minSpeed, maxSpeed, count, c1, c2, c3);
        spray = false;
    }

    /** Sparks in an upward cone. */
    public void emitSpray(int delay, int life, int minSpeed, int maxSpeed, int count, int c1, int c2, int c3) {
        set(delay, life, minSpeed, maxSpeed, count, c1, c2, c3);
        spray = true;
    }

    private void set(int delay, int life, int minSpeed, int maxSpeed, int count, int c1, int c2, int c3) {
        this.delay = delay;
        this.life = life;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.count = count;
        colors = new int[]{c1, c2, c3};
    }

    public void update(int ms) {
        timer -= ms;
        if (colors != null && waves > 0 && timer <= 0) {
            timer = delay;
            waves--;
            for (int i = 0; i < count; i++) {
                Spark.emit(posX, posY, spray ? 45 + PlayCanvas.randomInt(0, 90) : i * 360 / count,
                        PlayCanvas.randomInt(minSpeed, maxSpeed), life, colors[i % 3]);
            }
        }
        if ((waves <= 0 || colors == null) && timer <= -life) PlayCanvas.removeFromGroup(this, 65);
    }
}
