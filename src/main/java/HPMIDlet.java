import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: MicroEmulator creates this MIDlet and shows its canvas. */
public final class HPMIDlet extends MIDlet {
    public static HPMIDlet instance;
    public static PlayCanvas canvas;
    /** 0 no store item, 1 store item with a link, 2 store text without a link (JAD attribute HP-Distribution). */
    public static int distribution;
    /** The store page opened by the store item (JAD attribute HP-Store-URL). */
    public static String storeUrl;

    public HPMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            String value = getAppProperty("HP-Distribution");
            distribution = value == null ? 0 : Integer.parseInt(value.trim());
            storeUrl = getAppProperty("HP-Store-URL");
            canvas = new PlayCanvas();
        } else {
            PlayCanvas.resumeMusic();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        PlayCanvas.pauseMusic();
    }

    public void destroyApp(boolean unconditional) {
        PlayCanvas.running = false;
        notifyDestroyed();
    }
}
