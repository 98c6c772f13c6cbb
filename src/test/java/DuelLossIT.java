import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A duel lost with the weakest spell ends in game over; the right soft key skips the tutorial. */
public class DuelLossIT {
    @Test
    public void losingTheDuelIsGameOver() {
        DuelIT.startDuel();
        DuelIT.cast(1);
        assertEquals(22, PlayCanvas.screen);
        // The right soft key skips the rest of the tutorial at once, so bannerId is left at 53.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, PlayCanvas.screen);
        assertEquals(53, PlayCanvas.bannerId);
        // Keeps casting the weakest spell until screen 7, game over.
        while (true) {
            Host.waitFor(() -> PlayCanvas.spellMenuOpen || PlayCanvas.screen == 7, 10000);
            if (PlayCanvas.screen == 7) break;
            DuelIT.cast(1);
        }
        assertTrue(PlayCanvas.player.health <= 0);
        assertFalse(PlayCanvas.timedMode);
        // Game over leaves entities[3] empty.
        assertEquals(0, PlayCanvas.entities[3].length);
    }
}
