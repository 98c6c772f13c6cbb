import org.microemu.app.Headless;

/** Starts the game in a headless MicroEmulator from the JAD, as the host does, and presses its keys. */
final class Host {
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
        waitFor(() -> PlayCanvas.screen == 19, 10000);
    }

    /** Starts the game and picks a language: the main menu, with the assets loaded. */
    static void toMainMenu(int language) {
        start();
        for (int i = 0; i < language; i++) press(DOWN);
        press(RIGHT_SOFT);
        waitFor(() -> PlayCanvas.screen == 13, 10000);
        waitFor(() -> PlayCanvas.currentTrack == 0, 15000);
    }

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
        for (int i = 0; i < PlayCanvas.menuItems.length && PlayCanvas.menuItems[PlayCanvas.menuSelection] != id; i++)
            press(DOWN);
        if (PlayCanvas.menuItems[PlayCanvas.menuSelection] != id) throw new AssertionError("no menu item " + id);
    }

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
}
