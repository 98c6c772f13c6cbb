/*
 * Provides a Java Sound mixer whose mixer and lines are dynamic proxies answered by invoke, each
 * with its own open, running and frame-count state.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none (this one, CI): a mixer whose output line takes
 * the samples at the pace a real card would and discards them, so that MicroEmulator's MIDI player (Java's
 * software synthesizer) can open and play. It is not part of the game.
 */
public final class NullSoundCard extends MixerProvider implements InvocationHandler {
    private static final Mixer.Info INFO = new Mixer.Info("Null sound card", "hp", "discards the sound", "1") { };
    private static final Line.Info LINE = new Line.Info(SourceDataLine.class);
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private boolean open;
    private boolean running;
    private long frames;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    /**
     * The info argument is ignored, where the MixerProvider contract throws
     * IllegalArgumentException for an unsupported one.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, new NullSoundCard());
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(NullSoundCard.class.getClassLoader(), new Class[]{type}, handler);
    }

    public Object invoke(Object self, Method m, Object[] a) throws Exception {
        String name = m.getName();
        if (name.equals("getMixerInfo")) return INFO;
        if (name.equals("getSourceLineInfo") || name.equals("getSourceLines")) return new Line.Info[]{LINE};
        if (name.equals("getTargetLineInfo") || name.equals("getTargetLines")) return new Line.Info[0];
        if (name.equals("getLineInfo")) return a == null ? new Line.Info(Mixer.class) : LINE;
        if (name.equals("isLineSupported")) return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
        if (name.equals("getMaxLines")) return -1;
        if (name.equals("getLine")) return proxy(SourceDataLine.class, new NullSoundCard());
        if (name.equals("open")) {
            if (a != null && a.length > 0) format = (AudioFormat) a[0];
            open = true;
        }
        if (name.equals("close")) open = false;
        if (name.equals("start")) running = true;
        if (name.equals("stop")) running = false;
        if (name.equals("isOpen")) return open;
        if (name.equals("isRunning") || name.equals("isActive")) return running;
        if (name.equals("getFormat")) return format;
        if (name.equals("getBufferSize") || name.equals("available")) return (int) format.getFrameRate() / 10 * format.getFrameSize();
        // Sleeps for the frames' play time, so a 4410-byte write at 44100 Hz with 4-byte frames
        // waits 24 ms.
        if (name.equals("write")) {
            int length = (Integer) a[2];
            frames += length / format.getFrameSize();
            Thread.sleep((long) (length / format.getFrameSize() * 1000 / format.getFrameRate()));
            return length;
        }
        if (name.equals("getFramePosition")) return (int) frames;
        if (name.equals("getLongFramePosition")) return frames;
        if (name.equals("getMicrosecondPosition")) return (long) (frames * 1000000 / format.getFrameRate());
        if (name.equals("getControls")) return new Control[0];
        if (name.equals("isControlSupported") || name.equals("isSynchronizationSupported")) return false;
        if (name.equals("getLevel")) return -1f;
        if (name.equals("hashCode")) return System.identityHashCode(self);
        if (name.equals("equals")) return self == a[0];
        if (name.equals("toString")) return INFO.getName();
        return null;
    }
}
