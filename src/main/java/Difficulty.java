/** The rules of a duel at one difficulty. */
public final class Difficulty {
    /** Attack types, one picked at random each round (Difficulty.createAttack). */
    public int[] attacks;
    /** The player's spell types by menu option; two on easy, four otherwise. */
    public int[] playerSpells;
    /** The spell types the opponent picks from. */
    public int[] opponentSpells;
    /** The opponent's hearts round by round, less one, read round and round. */
    public int[] heartOrder;
    /** One more than the most hearts the opponent puts into a spell. */
    public int opponentHearts;
    /** Health the player loses in a lost round. */
    public int opponentDamage;

    public Difficulty(int[] attacks, int[] heartOrder, int roundSeconds, int[] playerSpells, int[] opponentSpells,
            int clashMs, int power, int opponentHearts, int opponentDamage, int a, int b, int c, int d, int e) {
        this.attacks = attacks;
        this.heartOrder = heartOrder;
        this.playerSpells = playerSpells;
        this.opponentSpells = opponentSpells;
        this.opponentHearts = opponentHearts;
        this.opponentDamage = opponentDamage;
    }

    /** The attack for PlayCanvas.difficulty.attacks[i]. */
    public static Attack createAttack(int i) {
        return new Attack(PlayCanvas.difficulty.attacks[i]);
    }
}
