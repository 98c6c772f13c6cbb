/*
 * Checks the main menu's store item and its screen against the value of HPMIDlet.distribution. The
 * test sets the value directly and then reopens the menu. With 0 the item is gone, with 2 the
 * store screen has no right action, and with 1 the right soft key prints the store URL and
 * notifyDestroyed, which the test catches by redirecting System.out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The store item of the JAD's distribution: its screen, and with distribution 1 the link that ends the game. */
public class StoreIT {
    private static boolean hasStoreItem() {
        // The store item has menu id 17.
        for (int id : PlayCanvas.mainMenu) if (id == 17) return true;
        return false;
    }

    @Test
    public void storeItemOpensTheStoreUrlAndEnds() {
        Host.toMainMenu(0);
        assertEquals(1, HPMIDlet.distribution);
        assertTrue(hasStoreItem());

        HPMIDlet.distribution = 0;
        // Entering item 14 and backing out with the left soft key shows the menu again under the
        // new distribution value.
        Host.select(14);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        assertFalse(hasStoreItem());

        HPMIDlet.distribution = 2;
        Host.select(14);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        Host.select(17);
        Host.press(Host.FIRE);
        assertEquals(20, PlayCanvas.screen);
        // With distribution 2 there is no right hint, so the right soft key leaves screen 20
        // unchanged.
        assertEquals(-1, PlayCanvas.hintRight);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(20, PlayCanvas.screen);
        Host.press(Host.LEFT_SOFT);
        assertEquals(13, PlayCanvas.screen);

        HPMIDlet.distribution = 1;
        // The store item is still selected on screen 13, so FIRE reopens it, now under
        // distribution 1.
        Host.press(Host.FIRE);
        assertEquals(20, PlayCanvas.screen);
        assertEquals(116, PlayCanvas.hintRight);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Auto-flush makes the printed text visible to the polling below; System.out is restored
        // once the URL appears.
        System.setOut(new PrintStream(out, true));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> out.toString().contains("http://localhost:8080/store"), 3000);
        System.setOut(old);
        assertTrue(out.toString().contains("notifyDestroyed"));
    }
}
