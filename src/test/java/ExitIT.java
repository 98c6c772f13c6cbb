/*
 * Opens the quit menu from the main menu twice. The first time, it takes item 112 back to the main
 * menu. The second time, it confirms the first item and waits for the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit: the quit menu; No goes back to the main menu, Yes saves and ends the MIDlet. */
public class ExitIT {
    @Test
    public void noReturnsYesSavesAndEnds() throws Exception {
        Host.toMainMenu(4);
        Host.select(18);
        Host.press(Host.FIRE);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.quitMenu);
        Host.press(Host.DOWN);
        assertEquals(112, PlayCanvas.quitMenu[PlayCanvas.menuSelection]);
        Host.press(Host.FIRE);
        assertTrue(PlayCanvas.menuItems == PlayCanvas.mainMenu);

        Host.select(18);
        Host.press(Host.FIRE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is replaced by an auto-flushing buffer, so the test can wait for the
        // notifyDestroyed text.
        System.setOut(new PrintStream(out, true));
        Host.press(Host.FIRE);
        Host.waitFor(() -> out.toString().contains("notifyDestroyed"), 3000);
        System.setOut(old);
        // The fifth byte of record 1 must equal the 4 passed to Host.toMainMenu.
        assertEquals(4, RecordStore.openRecordStore("harry", false).getRecord(1)[4]);
    }
}
