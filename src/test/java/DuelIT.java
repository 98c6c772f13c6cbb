/*
 * Reaches level 3's wizard duel by keys and checks the first duel's tutorial banners, its
 * countdown and one round. The static helpers are shared: toLevel also serves CombatIT, and
 * startDuel and cast serve DuelLossIT. Both tests use the game that BeforeClass set up and run in
 * name order, so the round test starts from the countdown that the tutorial test left running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The wizard duel of level 3 (event kind 18, normal difficulty): the tutorial, the countdown, a round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelIT {
    /** Unlocks the levels with the pause cheat, then starts level `index` from the level select. */
    static void toLevel(int index) {
        Host.toMainMenu(0);
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> PlayCanvas.player != null && (PlayCanvas.screen == 2 || PlayCanvas.screen == 10), 5000);
        Host.press(Host.LEFT_SOFT);
        Host.type("7173");
        // After the cheat, item 94 is picked and then item 12, the item LevelsIT also picks from
        // the main menu to reach the level select.
        Host.select(94);
        Host.press(Host.FIRE);
        Host.select(12);
        Host.press(Host.FIRE);
        // The level select starts on the first level, so index DOWN presses reach level index + 1;
        // for example, index 2 is level 3.
        for (int i = 0; i < index; i++) Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> PlayCanvas.levelType == index && PlayCanvas.player != null, 5000);
    }

    /** Walks into the duel's zone; the duel opens its spell menu. */
    static void startDuel() {
        toLevel(2);
        Host.press(Host.RIGHT_SOFT);
        Host.place(372, 200, 0);
        Host.waitFor(() -> PlayCanvas.spellMenuOpen, 5000);
    }

    /** Picks spell option n of the spell menu. */
    static void cast(int option) {
        Host.waitFor(() -> PlayCanvas.spellMenuOpen, 10000);
        // Options count from 1: option 1 takes no DOWN press, and option 4 takes three.
        for (int i = 1; i < option; i++) Host.press(Host.DOWN);
        Host.press(Host.FIRE);
    }

    @BeforeClass
    public static void start() {
        startDuel();
    }

    @Test
    public void a_firstDuelShowsTheTutorialThenTheCountdown() {
        assertTrue(PlayCanvas.timedMode);
        assertEquals(5, PlayCanvas.menuItems.length);
        cast(4);
        assertEquals(22, PlayCanvas.screen);
        assertEquals(51, PlayCanvas.bannerId);
        Host.press(Host.FIRE);
        // Each FIRE moves on one tutorial banner, from 51 to 52 to 53. The third FIRE returns to
        // screen 2 with the countdown running.
        assertEquals(52, PlayCanvas.bannerId);
        Host.press(Host.FIRE);
        assertEquals(53, PlayCanvas.bannerId);
        Host.press(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
        assertTrue(PlayCanvas.countdownMs > 2000);
        assertEquals(16, PlayCanvas.player.state);
    }

    @Test
    public void b_aRoundRunsToTheNextMenu() {
        Hazard opponent = PlayCanvas.player.opponent;
        Host.waitFor(() -> opponent.health < 100, 6000);
        assertEquals(50, opponent.health);
        assertEquals(100, PlayCanvas.player.health);
        assertTrue(PlayCanvas.countEntities(65) > 0 || PlayCanvas.countEntities(64) > 0);
        Host.waitFor(() -> PlayCanvas.spellMenuOpen, 10000);
        assertEquals(1, PlayCanvas.menuSelection);
    }
}
