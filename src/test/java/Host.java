import org.microemu.app.Headless;

/** Starts the game in a headless MicroEmulator from the JAD, as the host does, and presses its keys. */
final class Host {
    /**
     * These are key codes as the canvas receives them. Digit keys are passed as their character
     * codes '0' to '9', as type and the cheats do.
     */
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int FIRE = -20;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the language menu, after the two logos. */
    static void start() {
        Headless.main(new String[]{"--propertiesjad", "target/hp.jad", "--appclassloader", "system", "HPMIDlet"});
        // 10 s covers both logos of about 3 s each.
        waitFor(() -> PlayCanvas.screen == 19, 10000);
    }

    /** Starts the game and picks a language: the main menu, with the assets loaded. */
    static void toMainMenu(int language) {
        start();
        // language counts the DOWN presses from the first entry of the language menu.
        for (int i = 0; i < language; i++) press(DOWN);
        press(RIGHT_SOFT);
        waitFor(() -> PlayCanvas.screen == 13, 10000);
        waitFor(() -> PlayCanvas.currentTrack == 0, 15000);
    }

    /**
     * Each edge gets 200 ms so that at least one frame sees the key down and one sees it up.
     */
    static void press(int keyCode) {
        HPMIDlet.canvas.keyPressed(keyCode);
        sleep(200);
        HPMIDlet.canvas.keyReleased(keyCode);
        sleep(200);
    }

    /** Presses each digit of a number. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) press(digits.charAt(i));
    }

    /** Moves the menu selection onto the item showing string id. */
    static void select(int id) {
        // This makes at most one pass over the menu, so an absent id ends in the error below
        // rather than looping forever.
        for (int i = 0; i < PlayCanvas.menuItems.length && PlayCanvas.menuItems[PlayCanvas.menuSelection] != id; i++)
            press(DOWN);
        if (PlayCanvas.menuItems[PlayCanvas.menuSelection] != id) throw new AssertionError("no menu item " + id);
    }

    /**
     * The condition is checked before the deadline, so one already true returns at once. Polling
     * is every 20 ms.
     */
    static void waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a state; the message says which one did not come. */
    static void waitFor(String what, Condition c, long ms) {
        try {
            waitFor(c, ms);
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting for " + what + " (screen " + PlayCanvas.screen + ")");
        }
    }

    /** Keeps a key down for ms, as a player holds it. */
    static void hold(int keyCode, long ms) {
        HPMIDlet.canvas.keyPressed(keyCode);
        sleep(ms);
        HPMIDlet.canvas.keyReleased(keyCode);
        sleep(150);
    }

    /** Holds a key until the condition holds (at most ms). */
    static void holdUntil(int keyCode, String what, Condition c, long ms) {
        HPMIDlet.canvas.keyPressed(keyCode);
        try {
            waitFor(what, c, ms);
        } finally {
            HPMIDlet.canvas.keyReleased(keyCode);
            sleep(150);
        }
    }

    /** Puts the player at (x, y) facing dir, the way a teleport does. */
    static void place(int x, int y, int dir) {
        InputHandler p = PlayCanvas.player;
        p.posX = x;
        p.posY = y;
        // The fixed-point copy has six fraction bits and is set together with the pixels so both
        // agree: x 396 gives 25344.
        p.fixedX = x << 6;
        p.fixedY = y << 6;
        p.direction = dir;
    }

    /** Skips the dialogue on screen, a script at a time, with the right soft key. */
    static void skipDialogue() {
        // At most 20 taps, so a screen that never leaves dialogue does not hang the test.
        for (int i = 0; i < 20 && PlayCanvas.screen == 10; i++) tap(RIGHT_SOFT);
    }

    /** The first event of a kind in the level. */
    static MapEvent event(int kind) {
        // entities[2] holds the level's events, and every entry is cast to MapEvent.
        for (Actor a : PlayCanvas.entities[2]) if (((MapEvent) a).kind == kind) return (MapEvent) a;
        throw new AssertionError("no event of kind " + kind);
    }

    /** Whether tile (col, row) blocks the walk. */
    static boolean blocks(int col, int row) {
        // Tiles are 24 px, so tile (14, 16) is the cell at pixel (336, 384).
        return PlayCanvas.findBlockingCell(col * 24, row * 24, 1, 1, 1) != null;
    }

    /** A quick press: down long enough for a frame to see it. */
    static void tap(int keyCode) {
        HPMIDlet.canvas.keyPressed(keyCode);
        sleep(80);
        HPMIDlet.canvas.keyReleased(keyCode);
        sleep(120);
    }
}
