import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 and the level flow, by keys: walking, camera, pickups, door, bounds, exit, statistics, pause, cheats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowIT {
    /**
     * All tests share this one game with the first language and run in name order.
     */
    @BeforeClass
    public static void startGame() {
        Host.toMainMenu(0);
    }

    private static InputHandler player() {
        return PlayCanvas.player;
    }

    /** Moves the menu selection onto the item showing string id. */
    private static void select(int id) {
        // At most eight taps, failing by assertion when the item is not reached.
        for (int i = 0; i < 8 && PlayCanvas.menuItems[PlayCanvas.menuSelection] != id; i++) Host.tap(Host.DOWN);
        assertEquals(id, PlayCanvas.menuItems[PlayCanvas.menuSelection]);
    }

    /** Opens the pause menu and picks the item showing string id. */
    private static void pauseItem(int id) {
        Host.tap(Host.LEFT_SOFT);
        assertEquals(14, PlayCanvas.screen);
        if (id == 94) Host.tap(Host.UP);
        select(id);
        Host.tap(Host.FIRE);
    }

    /** Types a cheat on the pause screen and resumes. */
    private static void cheat(String code) {
        Host.tap(Host.LEFT_SOFT);
        for (int i = 0; i < code.length(); i++) Host.tap(code.charAt(i));
        // Some cheats leave the pause screen themselves (9713 ends in game over), so play resumes
        // only when still paused.
        if (PlayCanvas.screen == 14) {
            select(92);
            Host.tap(Host.FIRE);
        }
    }

    @Test
    public void a_newGameThroughTheIntroIntoPlay() {
        Host.tap(Host.FIRE);
        assertEquals(5, PlayCanvas.screen);
        // FIRE is tapped until the intro pages are gone, at most ten times.
        for (int i = 0; i < 10 && PlayCanvas.screen == 5; i++) Host.tap(Host.FIRE);
        Host.waitFor("level 1's first lines", () -> PlayCanvas.screen == 10, 5000);
        assertEquals(0, PlayCanvas.levelType);
        assertEquals(0, PlayCanvas.textScript);
        int lines = 0;
        // Each line takes one FIRE, so the count must equal the length of script 0.
        while (PlayCanvas.screen == 10 && lines < 10) {
            Host.tap(Host.FIRE);
            lines++;
        }
        assertEquals(LevelData.SCRIPT_LENGTHS[0], lines);
        assertEquals(2, PlayCanvas.screen);
        assertEquals(396, player().posX);
        assertEquals(556, player().posY);
        int t = PlayCanvas.playerStats[0];
        Host.sleep(300);
        // playerStats[0] grows during play and, as the pause test shows, stands still while
        // paused.
        assertTrue(PlayCanvas.playerStats[0] > t);
    }

    @Test
    public void b_wallStopsTheWalk() {
        // The wall stops the player at y 588, and holding on moves nothing.
        Host.hold(Host.DOWN, 700);
        assertEquals(588, player().posY);
        Host.hold(Host.DOWN, 400);
        assertEquals(588, player().posY);
        assertEquals(396, player().posX);
    }

    @Test
    public void c_cameraFollowsThePlayer() {
        int cam = PlayCanvas.camDrawX;
        Host.hold(Host.LEFT, 1800);
        assertTrue(player().posX < 250);
        // The camera's x trails the player by 141 px and stops at 0: posX 200 gives 59, and posX
        // 100 gives 0.
        Host.waitFor("the camera", () -> PlayCanvas.camDrawX == Math.max(0, player().posX - 141), 3000);
        assertTrue(PlayCanvas.camDrawX < cam);
        assertTrue(player().posY - PlayCanvas.camDrawY > 0 && player().posY - PlayCanvas.camDrawY < 299);
    }

    @Test
    public void d_pauseStopsThePlayAndResumeGoesOn() {
        Host.tap(Host.LEFT_SOFT);
        assertEquals(14, PlayCanvas.screen);
        int t = PlayCanvas.playerStats[0];
        int x = player().posX;
        // Keys on the pause screen move neither the player nor the clock.
        Host.hold(Host.RIGHT, 400);
        assertEquals(t, PlayCanvas.playerStats[0]);
        assertEquals(x, player().posX);
        select(92);
        Host.tap(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
        Host.hold(Host.RIGHT, 400);
        assertTrue(player().posX > x);
        assertTrue(PlayCanvas.playerStats[0] > t);
    }

    @Test
    public void e_pauseOptionsAndBack() {
        pauseItem(14);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.optionsSubMenu);
        select(108);
        Host.tap(Host.FIRE);
        assertFalse(PlayCanvas.vibrateOn);
        Host.tap(Host.FIRE);
        assertTrue(PlayCanvas.vibrateOn);
        Host.tap(Host.LEFT_SOFT);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.pauseMenu);
        assertEquals(14, PlayCanvas.screen);
        // Back from options leaves the pause menu where FIRE resumes play.
        Host.tap(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
    }

    @Test
    public void f_pauseHelpAndBack() {
        pauseItem(15);
        assertEquals(16, PlayCanvas.screen);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(14, PlayCanvas.screen);
        Host.tap(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
    }

    @Test
    public void g_pauseRestartStartsTheLevelAgain() {
        InputHandler before = player();
        pauseItem(93);
        // Restart builds a new player object, so the wait is on identity, not position.
        Host.waitFor("the level again", () -> player() != before && PlayCanvas.screen == 10, 5000);
        assertEquals(0, PlayCanvas.textScript);
        assertEquals(396, player().posX);
        assertEquals(556, player().posY);
        Host.skipDialogue();
        assertEquals(2, PlayCanvas.screen);
    }

    @Test
    public void h_cheat7296TakesNoHarm() {
        // 7296 toggles cheatEnabled, so typed a second time it is off again.
        cheat("7296");
        assertTrue(player().cheatEnabled);
        Host.place(204, 460, 2);
        Host.sleep(1500);
        // The trap at (204, 460) takes 8 per hit: 100 becomes 92.
        assertEquals(100, player().health);
        cheat("7296");
        assertFalse(player().cheatEnabled);
        Host.waitFor("a hit of the trap", () -> player().health < 100, 3000);
        assertEquals(92, player().health);
        Host.place(396, 556, 2);
        // playerStats[1] adds up damage taken and keeps it through the retry. The 8 here, plus
        // three more hits of 8 in the pickup test, makes the 32 checked at the exit.
        assertEquals(8, PlayCanvas.playerStats[1]);
    }

    @Test
    public void i_cheat9713GameOverThenRetry() {
        // 9713 ends in game over, and FIRE retries from the level start with full health.
        cheat("9713");
        Host.waitFor("game over", () -> PlayCanvas.screen == 7, 2000);
        Host.tap(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
        assertEquals(396, player().posX);
        assertEquals(556, player().posY);
        assertEquals(100, player().health);
    }

    @Test
    public void j_pickupsCountItemsCoinsHealthAndTheLife() {
        Host.place(420, 470, 2);
        // The life pickup raises a particle of kind 68 that flies to the counter and then goes.
        Host.holdUntil(Host.UP, "the life particle", () -> PlayCanvas.countEntities(68) > 0, 2000);
        assertEquals(1, player().itemCount);
        assertEquals(10, player().coins);
        assertEquals(1, PlayCanvas.playerStats[10]);
        Host.waitFor("the life to reach the counter", () -> PlayCanvas.countEntities(68) == 0, 3000);

        Host.place(204, 460, 2);
        // Three hits of 8 from 100 leave 76. The health pickup adds 20, giving 96.
        Host.waitFor("three hits of the trap", () -> player().health <= 76, 4000);
        Host.place(156, 372, 2);
        Host.holdUntil(Host.UP, "the health pickup", () -> player().health > 76, 2000);
        assertEquals(96, player().health);
        assertEquals(1, PlayCanvas.playerStats[14]);
    }

    @Test
    public void k_doorOpensWithItsAnimation() {
        MapEvent door = Host.event(15);
        // The door blocks its tile until state 2, and the player stays locked during the
        // animation.
        assertTrue(Host.blocks(14, 16));
        Host.place(348, 444, 2);
        Host.holdUntil(Host.UP, "the door", () -> door.state == 1, 2000);
        assertTrue(player().locked);
        assertTrue(door.sheets != null && door.animIndex == 0);
        Host.waitFor("the door to open", () -> door.state == 2, 5000);
        assertFalse(player().locked);
        assertFalse(Host.blocks(14, 16));
        Host.hold(Host.UP, 600);
        // The player is now past the top edge of row 16, y 384.
        assertTrue(player().posY < 384);
    }

    @Test
    public void l_boundsFollowTheRoom() {
        Host.place(132, 310, 2);
        for (int i = 0; i < 20 && player().posY > 300; i++) Host.hold(Host.UP, 30);
        // Bounds follow the room the player stands in: the hall ends at 240 by 312, and the room
        // below at 480 by 624.
        Host.waitFor("the hall's bounds", () -> PlayCanvas.boundsRight == 240, 1000);
        assertEquals(312, PlayCanvas.boundsBottom);
        assertEquals(0, PlayCanvas.camDrawX);
        Host.hold(Host.DOWN, 500);
        assertEquals(480, PlayCanvas.boundsRight);
        assertEquals(624, PlayCanvas.boundsBottom);
    }

    @Test
    public void m_exitShowsTheStatisticsAndScore() throws Exception {
        Host.place(120, 60, 2);
        Host.holdUntil(Host.UP, "the statistics", () -> PlayCanvas.screen == 6, 2000);
        int[] s = PlayCanvas.playerStats;
        assertEquals(4, s[15]);
        assertEquals(32, s[1]);
        Method score = PlayCanvas.class.getDeclaredMethod("computeScore");
        score.setAccessible(true);
        // computeScore is private and static, hence reflection with a null receiver. With s[0] at
        // 60000: 30000 - 600 - (32 + 400) * 3 = 28104.
        assertEquals(30000 - s[0] / 100 - (s[1] + s[15] * 100) * 3, score.invoke(null));
        // Finishing level 1 unlocks level 2, since maxLevel is zero-based.
        Host.waitFor("level 2 reached", () -> PlayCanvas.maxLevel == 1, 1000);
    }

    @Test
    public void n_nextLevel() {
        Host.tap(Host.FIRE);
        // The player is rebuilt for the next level, so the wait includes it.
        Host.waitFor("level 2", () -> PlayCanvas.screen == 10 && PlayCanvas.player != null, 5000);
        assertEquals(1, PlayCanvas.levelIndex);
        assertEquals(1, PlayCanvas.levelType);
        assertEquals(84, player().posX);
        // Damage taken starts again at 0 in each level.
        assertEquals(0, PlayCanvas.playerStats[1]);
        Host.skipDialogue();
        assertEquals(2, PlayCanvas.screen);
    }

    @Test
    public void o_pauseQuitToTheMenu() {
        pauseItem(94);
        assertEquals(13, PlayCanvas.screen);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.mainMenu);
        // Quitting drops the player.
        assertNull(PlayCanvas.player);
    }

    @Test
    public void p_levelSelectAfterRestart() {
        // maxLevel is cleared first, so a 1 afterwards can only come from the stored settings.
        PlayCanvas.maxLevel = 0;
        PlayCanvas.loadSettings(true);
        assertEquals(1, PlayCanvas.maxLevel);
        select(14);
        Host.tap(Host.FIRE);
        Host.tap(Host.LEFT_SOFT);
        select(12);
        Host.tap(Host.FIRE);
        // With maxLevel 1 the level select shows two levels and the entry for string 86.
        assertEquals(3, PlayCanvas.menuItems.length);
        assertEquals(86, PlayCanvas.menuItems[2]);
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE);
        Host.waitFor("level 2", () -> PlayCanvas.screen == 10 && PlayCanvas.player != null, 5000);
        assertEquals(1, PlayCanvas.levelType);
        Host.skipDialogue();
    }

    @Test
    public void q_cheat7134LevelComplete() {
        // 7134 finishes the level at once, and level 3 unlocks.
        cheat("7134");
        Host.waitFor("the statistics", () -> PlayCanvas.screen == 6, 2000);
        Host.waitFor("level 3 reached", () -> PlayCanvas.maxLevel == 2, 1000);
        Host.tap(Host.FIRE);
        Host.waitFor("level 3's intro", () -> PlayCanvas.screen == 5, 2000);
        assertEquals(2, PlayCanvas.levelIndex);
        // RIGHT_SOFT skips the intro.
        Host.tap(Host.RIGHT_SOFT);
        Host.waitFor("level 3", () -> PlayCanvas.player != null && PlayCanvas.screen == 10, 5000);
        Host.skipDialogue();
    }

    @Test
    public void r_cheat7173UnlocksEveryLevel() {
        cheat("7173");
        pauseItem(94);
        select(12);
        Host.tap(Host.FIRE);
        // With every level unlocked the list has eight entries, with string 91 last.
        assertEquals(8, PlayCanvas.menuItems.length);
        assertEquals(91, PlayCanvas.menuItems[7]);
    }
}
