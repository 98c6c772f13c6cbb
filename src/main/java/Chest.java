/** A decoration or chest of layer 6: animation groupType of its sheet, played round and round. */
public final class Chest extends Actor2 {
    public Chest(short x, short y, byte direction) {
        super(x, y, direction, 0);
    }

    public void update(int ms) {
        loop(groupType, ms);
    }
}
