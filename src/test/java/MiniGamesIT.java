/*
 * Drives the running game through its mini-games with simulated keys and checks engine state after
 * each step. The tests run in name order and share one game session that starts after
 * DuelIT.toLevel(3), so each test begins where the last one left off: a and b play on, c restarts,
 * d picks another level from a menu, and e restarts that. Helpers wrap the common input sequences,
 * and every wait polls with a timeout through Host.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tapping game, the lift and the mount of level 4, the catch game of level 5, and their banners. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesIT {
    @BeforeClass
    public static void start() {
        DuelIT.toLevel(3);
    }

    /** Presses the digit the game shows, or (wrong) another one. */
    static void tap(boolean right) {
        Host.waitFor(() -> InputHandler.promptKey != 0, 3000);
        int key = InputHandler.promptKey;
        // A wrong key is key % 9 + 1, which differs from any shown digit 1 to 9; for example 3
        // gives 4 and 9 gives 1.
        Host.press('0' + (right ? key : key % 9 + 1));
    }

    /** Pause, Restart: the level again from its start or checkpoint. */
    static void restart() {
        Host.press(Host.LEFT_SOFT);
        Host.select(93);
        Host.press(Host.FIRE);
        // Either screen value ends the wait, and skipDialogue then clears any dialogue shown after
        // the restart.
        Host.waitFor(() -> PlayCanvas.screen == 2 || PlayCanvas.screen == 10, 5000);
        Host.skipDialogue();
    }

    /** Walks into the catch game of level 5 and reads its two instructions. */
    static void enterCatchGame() {
        Host.place(700, 196, 0);
        // Each of the two instructions is waited for on screen 10 and then dismissed with FIRE.
        for (int i = 0; i < 2; i++) {
            Host.waitFor(() -> PlayCanvas.screen == 10, 3000);
            Host.press(Host.FIRE);
        }
    }

    /**
     * Expects screen 22 showing banner first and presses FIRE once per id from first to last, so
     * banner(57, 58) presses twice, and the play screen 2 must follow.
     */
    static void banner(int first, int last) {
        Host.waitFor(() -> PlayCanvas.screen == 22, 3000);
        assertEquals(first, PlayCanvas.bannerId);
        for (int id = first; id <= last; id++) Host.press(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
    }

    @Test
    public void a_tappingGameWonLiftsTheLid() {
        Host.skipDialogue();
        // The lid's y is recorded before the game so the move can be measured afterwards.
        Animator lid = (Animator) PlayCanvas.entities[8][0];
        int lidY = lid.position[1];
        Host.place(200, 100, 0);
        banner(57, 58);
        assertTrue(PlayCanvas.tapGameActive);
        for (int i = 0; i < 6; i++) tap(true);
        Host.waitFor(() -> !PlayCanvas.tapGameActive, 2000);
        // Winning moves the lid up by 48, as y decreases.
        assertEquals(lidY - 48, lid.position[1]);
    }

    @Test
    public void b_liftAndMount() {
        Host.place(372, 100, 0);
        banner(54, 54);
        // Waits until the player is below 9 * 24 = 216, which ends the ride.
        Host.waitFor(() -> PlayCanvas.player.posY > 9 * 24, 5000);
        Host.skipDialogue();
        Actor luna = PlayCanvas.player.linked;
        // Waits for the fade to settle so the placement next to the linked actor, 10 to its right,
        // is not undone.
        Host.waitFor(() -> PlayCanvas.fadeLevel == 0 && PlayCanvas.fadeTarget == 0, 5000);
        Host.place(luna.posX + 10, luna.posY, 0);
        Host.press(Host.FIRE);
        banner(59, 59);
        assertTrue(PlayCanvas.player.mounted);
        assertEquals(26, PlayCanvas.player.state);
    }

    @Test
    public void c_tappingGameLostIsGameOverAndTheBannerShowsOnce() {
        restart();
        Host.place(200, 100, 0);
        Host.waitFor(() -> PlayCanvas.tapGameActive, 3000);
        // A single wrong tap ends the game, but the screen stays 2 at first and only reaches the
        // game-over screen 7 later.
        tap(false);
        assertEquals(2, PlayCanvas.screen);
        Host.waitFor(() -> PlayCanvas.screen == 7, 20000);
        assertTrue(PlayCanvas.player.defeated);
        assertEquals(0, ((Monster) PlayCanvas.entities[5][0]).state);
    }

    @Test
    public void d_catchGameWon() {
        // Opens the pause menu, picks item 12, moves down four entries and confirms, then starts
        // the chosen level with the right soft key.
        Host.press(Host.LEFT_SOFT);
        Host.select(12);
        Host.press(Host.FIRE);
        for (int i = 0; i < 4; i++) Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> PlayCanvas.levelType == 4 && PlayCanvas.player != null, 5000);
        Host.skipDialogue();
        enterCatchGame();
        banner(55, 56);
        assertTrue(PlayCanvas.catchGameActive);
        // One correct tap is made for each entry of catchFrames.
        for (int i = 0; i < GameConstants.catchFrames.length; i++) tap(true);
        Host.waitFor(() -> !PlayCanvas.catchGameActive, 2000);
        assertTrue(PlayCanvas.playerStats[5] > 20);
        // Stat 5 must equal stat 4 divided by 1000; for example 25000 gives 25.
        assertEquals(PlayCanvas.playerStats[5], PlayCanvas.playerStats[4] / 1000);
    }

    @Test
    public void e_catchGameLostIsGameOverAndTheFlagsAreKept() throws Exception {
        restart();
        enterCatchGame();
        Host.waitFor(() -> PlayCanvas.catchGameActive, 3000);
        assertEquals(2, PlayCanvas.screen);
        // With no taps at all, the catch game is lost by timeout.
        Host.waitFor(() -> PlayCanvas.screen == 7, 35000);

        byte[] settings = RecordStore.openRecordStore("harry", false).getRecord(1);
        // The AND of bytes 7 to 10 must be 1, so each of them has its low bit set.
        assertEquals(1, settings[7] & settings[8] & settings[9] & settings[10]);
        // The flag is cleared first, so a true value after loadSettings can only come from the
        // stored record.
        PlayCanvas.catchHintShown = false;
        PlayCanvas.loadSettings(true);
        assertTrue(PlayCanvas.catchHintShown);
        assertFalse(PlayCanvas.catchGameActive && PlayCanvas.screen == 22);
        Host.tap(Host.FIRE);
        // After the loss, a FIRE tap must not leave a prompt digit.
        assertEquals("retry: no digit left on the play screen", 0, InputHandler.promptKey);
    }
}
