/** Everything a level holds and the particle groups hold: a position, a state and links to other actors. */
public class Actor {
    public int posX;
    public int posY;
    public int direction;
    public int state;
    public int health;
    /** Set while the actor is near enough to the player to be updated. */
    public boolean active;
    public int groupType;
    /** Linked actors: layer in the high 16 bits, index in the low 16 bits. */
    public int[] links;

    /** A plain actor (a path) neither moves nor shows: the classes that do override these. */
    public void update(int ms) {
    }

    public void draw() {
    }

    public void reset() {
    }
}
