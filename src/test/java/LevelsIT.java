/*
 * Plays the seven levels in name order on one running game. Each test enters its level through at,
 * which returns at once when the test before left the player in that level, so the tests of one
 * level continue from each other's state. The helpers wait on screen numbers with these meanings:
 * 6 is the statistics screen, 7 game over, 10 a level's lines, 13 the main menu and 22 the
 * tutorial banners.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The seven levels in a row, from the start of each to its end and the statistics screen, by keys, with the
 * level events checked where the way meets them. A level that a failed test left unfinished is started from
 * the level select (cheat 7173, typed at the start).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsIT {
    /** The script a level showed at its start. */
    private static int firstScript;

    @BeforeClass
    public static void startGame() {
        Host.toMainMenu(0);
        Host.press(Host.FIRE);
        Host.tap(Host.RIGHT_SOFT);
        Host.waitFor("level 1", () -> PlayCanvas.player != null && PlayCanvas.screen == 10, 5000);
        Host.skipDialogue();
        // Typing 7173 at the start unlocks the level select, which at uses when a level must be
        // restarted.
        cheat("7173");
    }

    private static InputHandler player() {
        return PlayCanvas.player;
    }

    private static Monster monster(int i) {
        return (Monster) PlayCanvas.entities[5][i];
    }

    /** Types a cheat on the pause screen and resumes. */
    private static void cheat(String code) {
        Host.tap(Host.LEFT_SOFT);
        for (int i = 0; i < code.length(); i++) Host.tap(code.charAt(i));
        while (PlayCanvas.menuItems[PlayCanvas.menuSelection] != 92) Host.tap(Host.DOWN);
        Host.tap(Host.FIRE);
    }

    /** Into level n: on from the statistics screen, or else from the level select; its first lines (every level has
     * some) skipped. */
    private static void at(int n) {
        // levelIndex counts from 0, so level n is index n - 1.
        if (PlayCanvas.player != null && PlayCanvas.levelIndex == n - 1) return;
        if (PlayCanvas.screen != 6) {
            passBanners();
            // In play, the pause screen is opened and its selection moved up once before the FIRE
            // below picks that item; on game over (screen 7), LEFT_SOFT is tapped instead.
            if (PlayCanvas.screen == 2) {
                Host.tap(Host.LEFT_SOFT);
                Host.tap(Host.UP);
            }
            if (PlayCanvas.screen != 13) Host.tap(PlayCanvas.screen == 7 ? Host.LEFT_SOFT : Host.FIRE);
            Host.waitFor("the menu", () -> PlayCanvas.screen == 13, 2000);
            Host.select(12);
            Host.press(Host.FIRE);
            // The level select starts on level 1, so level n takes n - 1 DOWN taps. From the
            // statistics screen, the FIRE below moves on to the next level instead.
            for (int i = 1; i < n; i++) Host.tap(Host.DOWN);
        }
        Host.tap(Host.FIRE);
        Host.waitFor("level " + n, () -> PlayCanvas.screen != 6 && PlayCanvas.screen != 13, 3000);
        // Screen 5 is a level's intro, which RIGHT_SOFT passes.
        if (PlayCanvas.screen == 5) Host.tap(Host.RIGHT_SOFT);
        Host.waitFor("level " + n + "'s first lines", () -> PlayCanvas.player != null
                && PlayCanvas.levelIndex == n - 1 && PlayCanvas.screen == 10, 5000);
        firstScript = PlayCanvas.textScript;
        Host.skipDialogue();
    }

    /** Passes the tutorial banners and the dialogue that show up. */
    private static void passBanners() {
        for (int i = 0; i < 5 && PlayCanvas.screen == 22; i++) Host.tap(Host.FIRE);
        Host.skipDialogue();
    }

    /** Casts at a monster from 60 px to its side until it is down. */
    private static void shoot(Monster m) {
        for (int i = 0; i < 20 && m.state != 17; i++) {
            Host.skipDialogue();
            // The monster's position is read again on each try because it moves between casts.
            int x = m.posX - 60;
            int dir = 0;
            // If the 18 by 12 box centred on the left spot holds a blocking cell, the player
            // stands on the right instead, facing left (direction 1, as in Monster.walkToward).
            if (PlayCanvas.findBlockingCell(x - 9, m.posY, 18, 12, 1) != null) {
                x = m.posX + 60;
                dir = 1;
            }
            Host.place(x, m.posY, dir);
            Host.tap(Host.FIRE);
            Host.sleep(250);
        }
        assertEquals(17, m.state);
    }

    /** Waits for the lines the player has walked into, and skips them. */
    private static void talk() {
        Host.waitFor("the lines", () -> PlayCanvas.screen == 10, 2000);
        Host.skipDialogue();
    }

    /** Holds a key until the statistics screen shows. */
    private static void exitBy(int key) {
        Host.holdUntil(key, "the statistics", () -> PlayCanvas.screen == 6, 4000);
    }

    /** Wins the duel by keys: spell option `option` every round. */
    private static void duel(int option) {
        Host.waitFor("the duel", () -> PlayCanvas.timedMode, 8000);
        while (PlayCanvas.timedMode) {
            Host.waitFor("the spell menu", () -> PlayCanvas.spellMenuOpen || !PlayCanvas.timedMode, 12000);
            if (!PlayCanvas.timedMode) break;
            for (int i = 1; i < option; i++) Host.tap(Host.DOWN);
            Host.tap(Host.FIRE);
            // A first duel can show up to three tutorial banners after a pick, as DuelIT checks,
            // and these FIRE taps pass them.
            for (int i = 0; i < 4 && PlayCanvas.screen == 22; i++) Host.tap(Host.FIRE);
            Host.waitFor("the round", () -> !PlayCanvas.spellMenuOpen, 2000);
            Host.sleep(500);
        }
    }

    @Test
    public void l1_throughTheDoorAndTheDuelToTheExit() {
        at(1);
        // The door must reach state 2 and the scene state 1 as the player walks up into each of
        // them, facing up (direction 2).
        MapEvent door = Host.event(15);
        MapEvent scene = Host.event(16);
        Host.place(348, 444, 2);
        Host.holdUntil(Host.UP, "the door to open", () -> door.state == 2, 6000);
        Host.place(132, 330, 2);
        Host.holdUntil(Host.UP, "the duel scene", () -> scene.state == 1, 2000);
        Host.waitFor("the scene's lines", () -> PlayCanvas.screen == 10, 8000);
        Host.skipDialogue();
        Host.waitFor("the spell menu", () -> PlayCanvas.spellMenuOpen, 8000);
        assertEquals(3, PlayCanvas.menuItems.length);
        duel(2);
        assertEquals(0, player().opponent.health);
        // Banners are passed on every poll, because more of them can show before the scene ends.
        Host.waitFor("the scene to end", () -> {
            passBanners();
            return scene.state == 2;
        }, 20000);
        assertFalse(player().locked);
        Host.place(132, 80, 2);
        exitBy(Host.UP);
        assertTrue(PlayCanvas.playerStats[2] > 0 && PlayCanvas.playerStats[3] > 0);
    }

    @Test
    public void l2a_cameraScrollWithText() {
        at(2);
        MapEvent scroll = Host.event(2);
        // The scroll starts once the player walks right into its zone, and it keeps the player
        // locked until it ends.
        Host.holdUntil(Host.RIGHT, "the camera scroll", () -> scroll.state != 0, 4000);
        assertTrue(player().locked);
        Host.waitFor("the text", () -> PlayCanvas.screen == 10, 6000);
        assertEquals(5, PlayCanvas.textScript);
        // The text shows only after the camera has scrolled to its stop at (592, 48).
        assertEquals(592, PlayCanvas.camDrawX);
        assertEquals(48, PlayCanvas.camDrawY);
        Host.skipDialogue();
        Host.waitFor("the scroll to end", () -> scroll.state == 2, 3000);
        assertFalse(player().locked);
    }

    @Test
    public void l2b_timedTileSwapAndTimedLine() {
        at(2);
        assertTrue(Host.blocks(17, 1));
        Host.place(340, 100, 0);
        Host.holdUntil(Host.RIGHT, "the timed tile swap", () -> player().posX > 361, 2000);
        Host.waitFor("the niche to open", () -> !Host.blocks(17, 1), 1000);
        // The timed line shows over play: textOverPlay is set while the screen stays at 2.
        assertTrue(PlayCanvas.textOverPlay && PlayCanvas.isTextShowing());
        assertEquals(2, PlayCanvas.screen);
        Host.waitFor("the line to end", () -> !PlayCanvas.isTextShowing(), 4000);
        // The line ends before the niche shuts, and the niche then closes by itself within 3 s.
        assertFalse(Host.blocks(17, 1));
        Host.waitFor("the niche to close", () -> Host.blocks(17, 1), 3000);
    }

    @Test
    public void l2c_cabinetWaitsForItsGuards() {
        at(2);
        MapEvent cabinet = Host.event(1);
        cabinet.oneShot = true; // entering it while it is guarded does not use it up
        Host.place(804, 172, 0);
        Host.sleep(300);
        // The player is not moved while monsters 2 and 3 still guard the cabinet.
        assertEquals(804, player().posX);
        shoot(monster(2));
        shoot(monster(3));
        Host.place(804, 172, 0);
        // With both guards down, the cabinet moves the player to (636, 388).
        Host.waitFor("the cabinet", () -> player().posX == 636 && player().posY == 388, 2000);
        Host.waitFor("the lines out of the cabinet", () -> PlayCanvas.screen == 10, 5000);
        Host.skipDialogue();
        exitBy(Host.RIGHT);
        // Monster.hitBy adds one to statistic 7 on each defeat, and two guards fell here.
        assertEquals(2, PlayCanvas.playerStats[7]);
    }

    @Test
    public void l3a_walkWithSpeech() {
        at(3);
        assertEquals(7, firstScript);
        // The level's opening walk leaves the player near x 150 with no pending target.
        Host.waitFor("the walk", () -> Math.abs(player().posX - 150) < 3 && player().pendingTarget == null, 3000);
        assertEquals(196, player().posY, 3);
    }

    @Test
    public void l3b_duel() {
        at(3);
        Host.place(300, 196, 0);
        Host.holdUntil(Host.RIGHT, "the lines", () -> PlayCanvas.screen == 10, 2000);
        Host.skipDialogue();
        Host.holdUntil(Host.RIGHT, "the duel", () -> PlayCanvas.timedMode, 2000);
        duel(4);
        talk();
        assertTrue(PlayCanvas.playerStats[2] > 0);
    }

    @Test
    public void l3c_cameraPanReleasesItsMonsters() {
        at(3);
        cheat("7296");
        MapEvent pan = Host.event(19);
        ((Path) PlayCanvas.entities[4][0]).points[1].x = 790; // its second point straight below the first
        Host.place(540, 196, 0);
        Host.holdUntil(Host.RIGHT, "the camera pan", () -> pan.state == 1, 2000);
        assertTrue(player().locked);
        // Monster 0 starts dormant (state 1), and the end of the pan wakes monsters 0 and 1.
        assertEquals(1, monster(0).state);
        // The lambda can change only array slots. far[0] keeps the furthest camera x, and far[1]
        // keeps the lowest camera y seen while the camera x is at 624.
        int[] far = {0, 0};
        Host.waitFor("the pan", () -> {
            far[0] = Math.max(far[0], PlayCanvas.camDrawX);
            if (PlayCanvas.camDrawX == 624) far[1] = Math.max(far[1], PlayCanvas.camDrawY);
            return pan.state == 2;
        }, 10000);
        assertEquals(624, far[0]);
        assertEquals("the pan down to the second point", 85, far[1]);
        assertFalse(player().locked);
        assertTrue(monster(0).state != 1 && monster(1).state != 1);
        Host.place(800, 196, 0);
        exitBy(Host.RIGHT);
    }

    @Test
    public void l4a_setDestinationOntoTheLift() {
        at(4);
        Host.place(340, 100, 0);
        Host.holdUntil(Host.RIGHT, "the set destination", () -> player().pendingTarget != null, 2000);
        // The set destination sends the player to (420, 76). The walk there ends on the lift, or
        // earlier if a banner shows.
        assertEquals(420, player().pendingTarget.x);
        assertEquals(76, player().pendingTarget.y);
        Host.waitFor("the walk onto the lift", () -> player().posX >= 408 || PlayCanvas.screen == 22, 3000);
        Host.waitFor("the lower floor", () -> {
            passBanners();
            return player().posY == 268;
        }, 5000);
    }

    @Test
    public void l4b_mountedZoneWaitsForTheSquad() {
        at(4);
        MapEvent zone = Host.event(11);
        Host.place(300, 268, 1);
        talk();
        Host.place(240, 260, 1);
        // After 300 ms the mount zone is still in state 0, because monster 3 is alive.
        Host.sleep(300);
        assertEquals(0, zone.state);
        shoot(monster(3));
        Host.place(240, 260, 1);
        Host.waitFor("the mount prompt", () -> zone.state == 1, 1000);
    }

    @Test
    public void l4c_rideThenDismount() {
        at(4);
        Monster luna = monster(2);
        // Standing 6 px below Luna, facing up, and pressing FIRE mounts the player, whose state
        // becomes 26.
        Host.place(luna.posX, luna.posY + 6, 2);
        Host.tap(Host.FIRE);
        passBanners();
        assertTrue(player().mounted);
        assertEquals(26, player().state);
        Host.waitFor("the camera on Luna",
                () -> PlayCanvas.camDrawX == luna.posX - 120 && PlayCanvas.camDrawY == 85, 3000);
        Host.place(470, 292, 0);
        Host.holdUntil(Host.RIGHT, "the dismount lines", () -> PlayCanvas.screen == 10, 2000);
        assertEquals(12, PlayCanvas.textScript);
        int x = player().posX;
        // Monster.update returns early for the monster the mounted player is linked to, and the
        // player and Luna share x while riding.
        assertEquals(x, luna.posX);
        Host.skipDialogue();
        Host.waitFor("the dismount", () -> !player().mounted, 2000);
        assertEquals(0, player().state);
        Host.waitFor("the curtain to open", () -> PlayCanvas.fadeLevel == 0, 3000);
        int lx = luna.posX;
        Host.hold(Host.RIGHT, 300);
        // After the dismount, a 300 ms hold moves the player over 10 px right while Luna's x does
        // not grow.
        assertTrue(player().posX > x + 10 && luna.posX <= lx);
        Host.place(60, 268, 1);
        exitBy(Host.LEFT);
    }

    @Test
    public void l5a_checkpointSaves() {
        at(5);
        assertEquals(1, player().stage);
        Host.place(270, 148, 0);
        // The checkpoint raises the stage to 2, records the level index 4 in the save, and moves
        // the left bound to 288.
        Host.holdUntil(Host.RIGHT, "the checkpoint", () -> player().stage == 2, 2000);
        assertEquals(4, PlayCanvas.saveData[0]);
        assertEquals(4, PlayCanvas.lastLevel);
        assertEquals(288, PlayCanvas.boundsLeft);
        Host.waitFor("the gate's walk", () -> player().posX > 340, 2000);
    }

    @Test
    public void l5b_deathGameOverThenRetryFromTheCheckpoint() {
        at(5);
        byte[] save = PlayCanvas.saveData;
        // Each coordinate is stored as two bytes, low byte first; for example, bytes 32 and 1 give
        // 32 + 256 = 288.
        int x = save[2] & 255 | save[3] << 8;
        int y = save[4] & 255 | save[5] << 8;
        player().health = 8;
        Host.place(492, 148, 0);
        Host.waitFor("game over", () -> PlayCanvas.screen == 7, 3000);
        assertEquals(1, PlayCanvas.playerStats[9]);
        // FIRE on game over retries the level. The player returns at the checkpoint's saved x and
        // y, still at stage 2, with health above 0.
        Host.tap(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
        assertEquals(x, player().homeX);
        assertEquals(y, player().posY);
        assertEquals(2, player().stage);
        assertTrue(player().health > 0);
    }

    @Test
    public void l5c_catchGameOpensTheExit() {
        at(5);
        MapEvent game = Host.event(17);
        Host.place(636, 148, 0);
        talk();
        Host.place(700, 200, 0);
        Host.waitFor("the catch game", () -> game.state == 1, 2000);
        Host.waitFor("the catch game's end", () -> {
            if (PlayCanvas.screen == 22 || PlayCanvas.screen == 10) {
                Host.tap(Host.FIRE);
            } else if (InputHandler.promptKey > 0) {
                // When the catch game asks for a key, the digit key matching promptKey is tapped;
                // banners and lines are passed with FIRE.
                Host.tap('0' + InputHandler.promptKey);
            }
            return game.state == 2;
        }, 30000);
        talk();
        Host.place(828, 280, 0);
        exitBy(Host.DOWN);
        assertTrue(PlayCanvas.playerStats[4] > 0);
    }

    @Test
    public void l6_allDeathEatersDown() {
        at(6);
        assertEquals(504, PlayCanvas.boundsRight);
        cheat("7296");
        // Monster.hitBy counts each defeat in statistic 13, and all five monsters must fall before
        // the statistics screen shows.
        for (int i = 0; i < 5; i++) shoot(monster(i));
        Host.waitFor("the statistics", () -> PlayCanvas.screen == 6, 2000);
        assertEquals(5, PlayCanvas.playerStats[13]);
    }

    @Test
    public void l7_doorToTheVeilThenTheEnd() {
        at(7);
        cheat("7296");
        Host.place(612, 76, 0);
        talk();
        Host.place(660, 84, 0);
        // The door moves the player to (348, 580).
        Host.waitFor("the door", () -> player().posX == 348 && player().posY == 580, 2000);
        Host.place(420, 580, 0);
        talk();
        Host.place(636, 580, 0);
        exitBy(Host.RIGHT);
        Host.tap(Host.FIRE);
        // FIRE on the last statistics screen returns to the main menu, and maxLevel is 6, the last
        // level counted from 0.
        assertEquals(13, PlayCanvas.screen);
        assertEquals(6, PlayCanvas.maxLevel);
    }
}
