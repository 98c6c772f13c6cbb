/*
 * Starts the MIDlet once in a headless emulator and walks its front end by keys, with one test
 * after another in name order on the same running game. BeforeClass records the first screen and
 * when screens 21 and 19 appear. The tests then check the logo timing, pick a language, wrap round
 * the main menu, open and leave a new game's intro, toggle and save the options, and page through
 * help and about.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end, driven by keys from the start: logos, language, loading, main menu, options, help, about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndIT {
    /**
     * Slot 0 holds the first screen's number; slots 1 and 2 hold the ms from launch to screens 21
     * and 19.
     */
    private static long[] logoTimes = new long[3];

    @BeforeClass
    public static void startGame() {
        long t0 = System.currentTimeMillis();
        Headless();
        logoTimes[0] = PlayCanvas.screen;
        Host.waitFor(() -> PlayCanvas.screen == 21, 5000);
        logoTimes[1] = System.currentTimeMillis() - t0;
        Host.waitFor(() -> PlayCanvas.screen == 19, 5000);
        logoTimes[2] = System.currentTimeMillis() - t0;
    }

    private static void Headless() {
        // The emulator reads the game's descriptor and loads the MIDlet class with the system
        // class loader, so the tests and the game share one PlayCanvas class.
        org.microemu.app.Headless.main(new String[]{"--propertiesjad", "target/hp.jad", "--appclassloader",
                "system", "HPMIDlet"});
    }

    @Test
    public void a_logosThenLanguageMenu() {
        assertEquals(18, logoTimes[0]);
        assertTrue(logoTimes[1] >= 2900);
        // Each of the two timed screens lasts at least 2900 ms.
        assertTrue(logoTimes[2] - logoTimes[1] >= 2900);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.languageMenu);
    }

    @Test
    public void b_languageLoadsItsStringsThenTheMainMenuWithMusic() {
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        // Two DOWN presses from the first language pick the third. Its strings make string 11 the
        // Italian new-game title.
        Host.press(Host.RIGHT_SOFT);
        assertEquals("NUOVA PARTITA", PlayCanvas.getString(11));
        Host.waitFor(() -> PlayCanvas.screen == 13, 10000);
        assertEquals(16, PlayCanvas.assetStep);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.mainMenu);
        Host.waitFor(() -> PlayCanvas.currentTrack == 0, 15000);
    }

    @Test
    public void c_mainMenuWrapsRound() {
        assertEquals(1, PlayCanvas.menuSelection);
        Host.press(Host.UP);
        // The selection starts at 1, and UP from there wraps to the last index, so wrapping never
        // reaches index 0. DOWN from the last index returns to 1.
        assertEquals(PlayCanvas.mainMenu.length - 1, PlayCanvas.menuSelection);
        assertEquals(18, PlayCanvas.mainMenu[PlayCanvas.menuSelection]);
        Host.press(Host.DOWN);
        assertEquals(1, PlayCanvas.menuSelection);
    }

    @Test
    public void d_newGameShowsTheFirstIntro() {
        Host.press(Host.FIRE);
        assertEquals(5, PlayCanvas.screen);
        assertEquals(0, PlayCanvas.levelIndex);
        assertTrue(PlayCanvas.getString(99).startsWith(PlayCanvas.textLines[0].substring(0, 10)));
        Host.press(Host.LEFT_SOFT);
        assertEquals(13, PlayCanvas.screen);
    }

    @Test
    public void e_optionsToggleAndAreSaved() throws Exception {
        Host.select(14);
        Host.press(Host.FIRE);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.optionsMenu);
        Host.press(Host.FIRE);
        assertFalse(PlayCanvas.soundOn);
        // Turning sound off drops the music player; turning it on again restarts track 0.
        assertNull(PlayCanvas.musicPlayer);
        Host.press(Host.FIRE);
        assertTrue(PlayCanvas.soundOn);
        Host.waitFor(() -> PlayCanvas.currentTrack == 0, 5000);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse(PlayCanvas.vibrateOn);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse(PlayCanvas.hintsOn);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.languageMenu);
        // The language menu opens on the language in use, which is the third one picked earlier.
        assertEquals(3, PlayCanvas.menuSelection);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals("NOUVELLE PARTIE", PlayCanvas.getString(11));
        assertTrue(PlayCanvas.menuItems == PlayCanvas.optionsMenu);
        Host.press(Host.LEFT_SOFT);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.mainMenu);

        byte[] settings = RecordStore.openRecordStore("harry", false).getRecord(1);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1}, java.util.Arrays.copyOf(settings, 5));
        PlayCanvas.vibrateOn = true;
        PlayCanvas.hintsOn = true;
        PlayCanvas.savedSlot = 0;
        // The flags in memory are first set to other values, so the test can see
        // loadSettings(true) restore them from record 1.
        PlayCanvas.loadSettings(true);
        assertFalse(PlayCanvas.vibrateOn);
        assertFalse(PlayCanvas.hintsOn);
        assertEquals(1, PlayCanvas.savedSlot);
    }

    @Test
    public void f_helpAndPagedAboutWithTheVersion() {
        Host.select(15);
        Host.press(Host.FIRE);
        assertEquals(16, PlayCanvas.screen);
        Host.press(Host.LEFT_SOFT);
        assertEquals(13, PlayCanvas.screen);
        Host.select(16);
        Host.press(Host.FIRE);
        assertEquals(17, PlayCanvas.screen);
        assertTrue(PlayCanvas.textLines[0].indexOf("1.0.0") > 0);
        assertTrue(PlayCanvas.textLines.length > 1);
        Host.press(Host.DOWN);
        assertEquals(1, PlayCanvas.textPage);
        Host.press(Host.UP);
        Host.press(Host.UP);
        // UP on the first page stays at page 0 instead of wrapping.
        assertEquals(0, PlayCanvas.textPage);
        Host.press(Host.LEFT_SOFT);
        assertEquals(13, PlayCanvas.screen);
        assertNotEquals(-1, PlayCanvas.menuSelection);
    }
}
