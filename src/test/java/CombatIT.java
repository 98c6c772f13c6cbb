/*
 * Drives fights in level 6 by keys and checks PlayCanvas state. BeforeClass enters the level once
 * and keeps its first monster. The tests then run in name order on that one game, each starting
 * from what the one before left: the monster chases the player, hurts the player, shows on the
 * radar, cannot hurt a player with the cheat on, and falls to casts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Monsters and combat in the arena of level 6: sight, hits, the radar, the cheat, casts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatIT {
    static Monster first;

    @BeforeClass
    public static void start() {
        DuelIT.toLevel(5);
        Host.skipDialogue();
        first = (Monster) PlayCanvas.entities[5][0];
    }

    /** Stands the player 40 px from the monster on the arena's inner side, facing it. */
    static void besides(Monster m) {
        // A monster left of x 264 gets the player 40 px to its right, facing left; any other
        // monster gets the player 40 px to its left, facing right.
        boolean right = m.posX < 264;
        Host.place(m.posX + (right ? 40 : -40), m.posY, 0);
        Host.press(right ? Host.LEFT : Host.RIGHT);
        Host.skipDialogue();
    }

    @Test
    public void a_aMonsterSeesThePlayerAndComes() {
        int x = first.posX;
        Host.place(x + 90, first.posY, 0);
        Host.sleep(200);
        Host.skipDialogue();
        // The monster has moved over 10 px right, toward the player, and its target is the player,
        // so it saw the player and chased.
        Host.waitFor(() -> first.posX > x + 10, 3000);
        assertTrue(first.velocityX > 0);
        assertTrue(first.target == PlayCanvas.player);
    }

    @Test
    public void b_itHurtsThePlayer() {
        Host.waitFor(() -> PlayCanvas.player.health < 100, 5000);
        assertTrue(PlayCanvas.playerStats[1] > 0);
        assertTrue(PlayCanvas.playerStats[8] > 0);
    }

    @Test
    public void c_theRadarShowsTheMonsters() {
        Image screen = Image.createImage(240, 320);
        HPMIDlet.canvas.paint(screen.getGraphics());
        int[] radar = new int[38 * 38];
        screen.getRGB(radar, 0, 38, 201, 2, 38, 38);
        int red = 0;
        // Masking off the alpha byte compares colour only. The 38 by 38 block read from x 201, y 2
        // must hold at least four pure red pixels.
        for (int i = 0; i < radar.length; i++) if ((radar[i] & 0xFFFFFF) == 0xFF0000) red++;
        assertTrue(red >= 4);
    }

    @Test
    public void d_withTheCheatThePlayerTakesNoHarm() {
        Host.press(Host.LEFT_SOFT);
        Host.type("7296");
        assertTrue(PlayCanvas.player.cheatEnabled);
        Host.select(92);
        Host.press(Host.FIRE);
        assertEquals(2, PlayCanvas.screen);
        int health = PlayCanvas.player.health;
        Host.place(first.posX + 10, first.posY, 0);
        Host.sleep(2000);
        assertEquals(health, PlayCanvas.player.health);
    }

    @Test
    public void e_castsDefeatAMonster() {
        besides(first);
        for (int i = 0; first.state != 17 && i < 10; i++) {
            Host.press(Host.FIRE);
            Host.sleep(300);
        }
        assertEquals(0, first.health);
        // Monster.hitBy adds one to statistic 13 on each defeat, and this is the level's first
        // defeat.
        assertEquals(1, PlayCanvas.playerStats[13]);
    }

    @Test
    public void f_aCastFliesAtItsSpeed() {
        Host.place(300, 444, 0);
        Vector casts = (Vector) PlayCanvas.entityGroups.get(new Integer(66));
        Host.holdUntil(Host.FIRE, "the cast", () -> !casts.isEmpty(), 1000);
        Missile m = (Missile) casts.elementAt(0);
        Host.waitFor(() -> casts.isEmpty(), 2000);
        // The check takes a cast's starting health as 800 ms, so 800 minus what is left is how
        // long it flew. With velocityX 200 and health -16 at removal, it flew 816 ms, so x is 300
        // + 163 = 463, within 1 px.
        assertEquals(300 + m.velocityX * (800 - m.health) / 1000, m.posX, 1);
    }
}
