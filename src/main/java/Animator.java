/** An object of layer 8 drawn at its position, which the tap and lift events move. */
public final class Animator extends Actor2 {
    public int frameSet;
    /** [0] x, [1] y in map pixels. */
    public int[] position;

    public Animator(short x, short y, byte direction) {
        super(x, y, direction, 0);
        position = new int[]{x, y};
    }

    public void draw() {
        PlayCanvas.spriteSheet.drawFrame(frameSet, PlayCanvas.graphics,
                position[0] - PlayCanvas.camDrawX, position[1] - PlayCanvas.camDrawY);
    }
}
