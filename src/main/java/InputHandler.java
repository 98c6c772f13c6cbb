import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player (PlayCanvas.player), and in its statics the menu cursor and the mini-games' input.
 *
 * Keys: arrows or 2/4/6/8 walk, fire or 5 casts. Sheet animations as Monster's, and 11-14 casting.
 * Stats (PlayCanvas.heroStats): [7] walking speed in px per 5 s, [8] damage of a cast.
 */
public final class InputHandler extends Actor2 {
    public static int cursorX;
    public static int cursorY;
    private static int cursorShift;
    /** ms left, shown while the tapping game runs. */
    public static int timerDisplay;
    /** 0 none, 17 the catch game, 2 the tapping game. */
    private static int inputMode;
    /** The digit the mini-game asks for, shown by drawOverlay (0 none). */
    static int promptKey;
    private static int promptTime;

    public boolean questFlag;
    public int itemCount;
    public byte stage;
    public boolean bonusFlag;
    public int storedCount;
    public int storedSpeed;
    public int moveX;
    public int moveY;
    public Actor linked;
    public boolean dashing;
    /** Movement of the last update, in 1/64 px. */
    public int speed;
    public Hazard opponent;
    public byte spellType;
    public int hearts;
    public boolean onScreen;
    public Point pendingTarget;
    public boolean cheatEnabled;
    public boolean locked;
    public boolean mounted;
    public boolean warped;
    public boolean climbing;
    public boolean powered;
    public int coins;
    /** Caught (the tapping game failed): the player lies down and the game is over. */
    public boolean defeated;
    private int walkTime;
    private int castTimer;

    public InputHandler(int x, int y, int direction) {
        super(x, y, direction, 0);
    }

    public void reset() {
        super.reset();
        itemCount = storedCount;
        velocityY = storedSpeed;
        if (PlayCanvas.saveData[0] != PlayCanvas.levelType || PlayCanvas.saveData[1] == 0) health = stats[0];
        locked = false;
        mounted = false;
        defeated = false;
        opponent = null;
        // links[0] holds the group in its upper 16 bits and the index in its lower 16. For
        // example, 0x00030002 selects entities[3][2].
        linked = links == null ? null : PlayCanvas.entities[links[0] >> 16][links[0] & 0xFFFF];
        moveX = 0;
        moveY = 0;
    }

    public void update(int ms) {
        moveX = 0;
        moveY = 0;
        speed = 0;
        castTimer -= ms;
        // The player's update runs group 68 each frame. When there are no groups, or no group 68,
        // this is skipped.
        Vector lives = PlayCanvas.entityGroups == null ? null : (Vector) PlayCanvas.entityGroups.get(new Integer(68));
        for (int i = 0; lives != null && i < lives.size(); i++) ((Actor) lives.elementAt(i)).update(ms);
        if (warped) {
            warped = false;
            Missile.sparks(posX, posY - 16, 12, Spark.rgb(20, 20, 31));
        }
        // Defeated: the lying animation 8 plays, and after 1.5 s health drops to 0.
        if (defeated) {
            loop(8, ms);
            walkTime += ms;
            if (walkTime > 1500) health = 0;
            return;
        }
        // In the duel the player never walks. The clash starts once in state 16, the countdown is
        // at 0 and there is an opponent, at the midpoint between the two.
        if (PlayCanvas.timedMode) {
            if (state == 16 && PlayCanvas.countdownMs == 0 && opponent != null)
                PlayCanvas.startClash((posX + opponent.posX) / 2, posY - 16);
            loop(direction, ms);
            return;
        }
        int dx = 0;
        int dy = 0;
        if (pendingTarget != null) {
            dx = pendingTarget.x - posX;
            dy = pendingTarget.y - posY;
            // Within 2 px on both axes counts as arrived, since a step can pass the exact point.
            if (Math.abs(dx) < 3 && Math.abs(dy) < 3) {
                pendingTarget = null;
                dx = 0;
                dy = 0;
            }
        } else if (!locked && !PlayCanvas.catchGameActive && !PlayCanvas.tapGameActive) {
            // Each mask pairs an arrow bit with a digit bit. Later checks win: down over up, right
            // over left.
            if (PlayCanvas.keyDown(1024 | 4)) dy = -1;
            if (PlayCanvas.keyDown(2048 | 256)) dy = 1;
            if (PlayCanvas.keyDown(4096 | 16)) dx = -1;
            if (PlayCanvas.keyDown(8192 | 64)) dx = 1;
            // Fire mounts first when it can. It casts only when not mounting and the cooldown is
            // over.
            if (PlayCanvas.keyDown(16384 | 32) && castTimer <= 0 && !mount()) cast();
        }
        if (dx == 0 && dy == 0) {
            walkTime = 0;
            dashing = false;
            // Idle shows animation direction. While castTimer runs it shows the casting animation
            // 11 + direction.
            loop(castTimer > 0 ? 11 + direction : direction, ms);
            return;
        }
        walkTime += ms;
        // Dashing starts after 1.5 s of continuous walking, never on a walk to pendingTarget.
        dashing = walkTime > 1500 && pendingTarget == null;
        // Direction 0 is right, 1 left, 2 up, 3 down. A tie goes to the vertical axis.
        if (Math.abs(dx) > Math.abs(dy)) direction = dx > 0 ? 0 : 1;
        else direction = dy < 0 ? 2 : 3;
        step(dx, dy, ms);
    }

    /**
     * Walks by ms in the direction (dx, dy) with the tile collision; climbing halves, dashing doubles it.
     * A walk to pendingTarget that a wall stops ends there.
     */
    private void step(int dx, int dy, int ms) {
        // For example, stats[7] 60 and ms 50 give 60*64*50/5000 = 38 (1/64 px), 76 when dashing.
        // Very short ms can round to 0.
        int step = stats[7] * 64 * ms / 5000;
        if (dashing) step <<= 1;
        if (climbing) step >>= 1;
        // dist is never 0 here, because update returns when dx and dy are both 0. The longer axis
        // gets the full step, and diagonal keys (1, 1) move a full step on each axis.
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        moveX = dx * step / dist;
        moveY = dy * step / dist;
        speed = step;
        if (moveBy(moveX, moveY)) pendingTarget = null;
        // climbing is read after the move, so it changes the speed from the next step on. Kind 2
        // cells count.
        climbing = PlayCanvas.findBlockingCell(posX + stats[2], posY, stats[4] - stats[2], stats[5], 2) != null;
        loop(4 + direction, ms);
        // A ridden companion copies the player's position and facing.
        if (linked != null && mounted) {
            linked.posX = posX;
            linked.posY = posY;
            linked.direction = direction;
        }
    }

    /** Sends a cast (a Missile) the way the player faces; a powered cast hurts twice as much. */
    private void cast() {
        // There is a 400 ms cooldown. Animating with 0 ms only starts the casting animation.
        castTimer = 400;
        animate(11 + direction, 0);
        Missile m = new Missile();
        // The angle follows the facing: 0 right, 180 left, 90 up, 270 down.
        Point d = PlayCanvas.angleToOffset(direction == 0 ? 0 : direction == 1 ? 180 : direction == 2 ? 90 : 270);
        m.posX = posX;
        m.posY = posY - 16;
        m.fixedX = m.posX << 6;
        m.fixedY = m.posY << 6;
        m.velocityX = d.x * 3;
        m.velocityY = d.y * 3;
        // This health is the lifetime in ms that Missile.update counts down.
        m.health = 800;
        m.damage = powered ? stats[8] << 1 : stats[8];
        PlayCanvas.addToGroup(m, 66);
    }

    /** Gets on the companion the level links the player to, when touching it: the camera and radar follow it. */
    private boolean mount() {
        // Reach is 24 px horizontally and 16 px vertically. A companion at 0 health can't be
        // mounted.
        if (mounted || linked == null || linked.health <= 0
                || Math.abs(linked.posX - posX) > 24 || Math.abs(linked.posY - posY) > 16) return false;
        mounted = true;
        state = 26;
        startTutorial(59);
        return true;
    }

    /** Takes health unless the cheat is on, counting it in playerStats[1], the hit in stat, a fall in [9]. */
    public void hurt(int amount, int stat) {
        // Zero or negative amounts do nothing, and neither does a player already at 0 health, so
        // playerStats[9] counts each fall once.
        if (cheatEnabled || amount <= 0 || health <= 0) return;
        health -= amount;
        PlayCanvas.playerStats[1] += amount;
        PlayCanvas.playerStats[stat]++;
        if (health <= 0) PlayCanvas.playerStats[9]++;
        PlayCanvas.vibrate();
    }

    /** One cutscene step of ms the way the player faces. */
    public void move(int ms) {
        // Uses the same direction mapping as update: 0 right, 1 left, 2 up, 3 down.
        step(direction == 0 ? 1 : direction == 1 ? -1 : 0, direction == 2 ? -1 : direction == 3 ? 1 : 0, ms);
    }

    public void walkTo(int x, int y) {
        setDestination(true, x, y);
    }

    /** Sets (walk) or clears the point the player walks to by itself. */
    public void setDestination(boolean walk, int x, int y) {
        pendingTarget = walk ? new Point(x, y) : null;
    }

    public void halt() {
        pendingTarget = null;
        moveX = 0;
        moveY = 0;
        walkTime = 0;
        dashing = false;
    }

    public void teleport(short x, short y, byte dir) {
        halt();
        posX = x;
        posY = y;
        direction = dir;
        PlayCanvas.snapCamera();
        // The view origin is set from the camera only after snapCamera has moved it.
        PlayCanvas.setViewOrigin((short) PlayCanvas.camDrawX, (short) PlayCanvas.camDrawY);
    }

    /** Teleports the player with the companion it rides. */
    public void teleportMounted(short x, short y, byte dir) {
        teleport(x, y, dir);
        // linked must be non-null here.
        linked.posX = x;
        linked.posY = y;
        linked.direction = dir;
    }

    /** Gets off the companion, which stays where it is. */
    public void dismount() {
        mounted = false;
        state = 0;
    }

    /** After the tiles swap back: a player caught inside a blocking tile is put back home. */
    public void resetState() {
        // Only kind 1 cells count as blocking.
        if (PlayCanvas.findBlockingCell(posX + stats[2], posY, stats[4] - stats[2], stats[5], 1) != null) {
            posX = homeX;
            posY = homeY;
        }
    }

    /** A life collected: the item counter shows it. */
    public void gainLife() {
        itemCount++;
        PlayCanvas.playerStats[10]++;
    }

    /** The duel: the spell of menu option `option`, with a heart for each 10 of its power. */
    public void selectSpell(int option) {
        spellType = (byte) PlayCanvas.difficulty.playerSpells[option];
        // For example, spellPower 35 gives 3 hearts.
        hearts = PlayCanvas.spellPower / 10;
        state = 16;
    }

    /** The spells met: with fewer hearts than the opponent's the player loses the round, else the opponent. */
    public void onClash() {
        // A tie in hearts goes to the player.
        if (hearts >= opponent.heartCount) opponent.health -= PlayCanvas.spellPower;
        else hurt(PlayCanvas.difficulty.opponentDamage, 8);
        hearts = 0;
        state = 0;
        PlayCanvas.spellMenuPending = true;
    }

    public void drawOverlay() {
        Graphics g = PlayCanvas.graphics;
        g.setClip(0, 0, 240, 299);
        if (inputMode != 0 && promptKey != 0) {
            PlayCanvas.drawOutlinedText("" + promptKey, 0, 0xFFFFFF);
        }
        if (PlayCanvas.tapGameActive && timerDisplay > 0) {
            PlayCanvas.fontSheetSmall.drawString("" + (timerDisplay / 1000 + 1), g, 120, 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Drawn over the map: the companion the player rides. */
    public void drawForeground() {
        if (mounted && linked != null) linked.draw();
    }

    public static void updateMenuCursor() {
        // The cursor shifts 0 to 3 px, in a cycle of four calls.
        cursorShift = (cursorShift + 1) & 3;
    }

    public static void drawMenuCursor() {
        PlayCanvas.spriteSheet.drawFrame(2, PlayCanvas.graphics, cursorX - cursorShift, cursorY);
    }

    /** The arrow that asks for a key under a banner. */
    public static void drawPromptArrow() {
        // Blinks on bit 2 of frameCounter: shown 4 frames, hidden 4.
        if ((PlayCanvas.frameCounter & 4) == 0) PlayCanvas.spriteSheet.drawFrame(3, PlayCanvas.graphics, 228, 287);
    }

    public static void setInputMode(int mode) {
        inputMode = mode;
        promptKey = 0;
        promptTime = 0;
    }

    /**
     * Shows tutorial banner id (screen 22) the first time its mechanic occurs while hints (option 106) are
     * on: 54 the lift, 55-56 the catch game, 57-58 the tapping game, 59 the mount; its saved flag keeps it
     * from showing again.
     */
    public static void startTutorial(int id) {
        // Only ids 54, 55, 57 and 59 set a flag. Any other id is gated by mountHintShown.
        if (!PlayCanvas.hintsOn || (id == 54 ? PlayCanvas.liftHintShown : id == 55 ? PlayCanvas.catchHintShown
                : id == 57 ? PlayCanvas.tapHintShown : PlayCanvas.mountHintShown)) return;
        if (id == 54) PlayCanvas.liftHintShown = true;
        if (id == 55) PlayCanvas.catchHintShown = true;
        if (id == 57) PlayCanvas.tapHintShown = true;
        if (id == 59) PlayCanvas.mountHintShown = true;
        PlayCanvas.loadSettings(false);
        PlayCanvas.bannerId = id;
        PlayCanvas.setState(22);
    }

    /** Shows a new key to press when the last one has been shown long enough. */
    public static void pollInput(int ms) {
        // On the first poll after setInputMode, the mode's tutorial gets its chance to show.
        if (promptKey == 0 && promptTime == 0) startTutorial(inputMode == 2 ? 57 : 55);
        promptTime -= ms;
        if (promptKey == 0 || promptTime <= 0) {
            // The tapping game asks for 1 + 2 * n, always an odd digit, held 2.5 s. The catch game
            // holds its digit 1.5 s.
            promptKey = inputMode == 2 ? 1 + 2 * PlayCanvas.randomInt(0, 4) : PlayCanvas.randomInt(1, 9);
            promptTime = inputMode == 2 ? 2500 : 1500;
        }
    }

    /** 1 if the key shown was pressed, -1 if another digit was, else 0. */
    public static int readTap() {
        for (int d = 1; d <= 9; d++) {
            // Digit d is key bit 1 << d, and the lowest pressed digit wins. Clearing all keys
            // makes one press count only once.
            if (PlayCanvas.keyDown(1 << d)) {
                PlayCanvas.clearAllKeys();
                int result = d == promptKey ? 1 : -1;
                promptKey = 0;
                return result;
            }
        }
        return 0;
    }
}
