import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames cut out of one image, with animations; a bitmap font is a sheet whose frame i is the
 * character 32 + i.
 *
 * The .mfa format (little-endian): short frame count, per frame six shorts (x, y, width, height of the
 * region in the image, then the x and y offset of its top-left corner from the drawing point); short
 * animation count, per animation a byte step count and per step a byte frame and a byte time in 10 ms.
 */
public final class FontSheet {
    /** Height of a line of the bitmap fonts. */
    public static final int fontHeight = 12;
    public Image image;
    /** Pixels added between two characters. */
    public int spacing = 0;
    public short[] frames = new short[0];
    public byte[][] anims = new byte[0][];
    private int[] playPos = new int[0];

    public void load(byte[] data) {
        int pos = 0;
        int count = readShort(data, pos);
        pos += 2;
        frames = new short[count * 6];
        for (int i = 0; i < count * 6; i++) {
            frames[i] = readShort(data, pos);
            pos += 2;
        }
        count = readShort(data, pos);
        pos += 2;
        anims = new byte[count][];
        playPos = new int[count];
        for (int i = 0; i < count; i++) {
            int steps = data[pos++];
            anims[i] = new byte[steps * 2];
            System.arraycopy(data, pos, anims[i], 0, steps * 2);
            pos += steps * 2;
        }
    }

    private static short readShort(byte[] data, int pos) {
        return (short) (data[pos] & 255 | (data[pos + 1] & 255) << 8);
    }

    public int charWidth(char c) {
        int f = c - 32;
        if (f < 0 || f * 6 >= frames.length) f = 0;
        return frames[f * 6 + 2] + spacing;
    }

    /** Draws (or, with a null Graphics, only measures) a string; returns its width. */
    public int drawString(String s, Graphics g, int x, int y, int anchor) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) width += charWidth(s.charAt(i));
        if (g == null) return width;
        if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= width;
        for (int i = 0; i < s.length(); i++) {
            int f = s.charAt(i) - 32;
            if (f > 0 && f * 6 < frames.length) drawFrame(f, g, x, y);
            x += charWidth(s.charAt(i));
        }
        return width;
    }

    public void drawFrame(int f, Graphics g, int x, int y) {
        drawFrameTransformed(f, g, x, y, Sprite.TRANS_NONE);
    }

    /** Draws frame f turned by a Sprite transform; a mirrored frame keeps its anchor. */
    public void drawFrameTransformed(int f, Graphics g, int x, int y, int transform) {
        if (image == null || f < 0 || f * 6 >= frames.length) return;
        int i = f * 6;
        int w = frames[i + 2];
        int h = frames[i + 3];
        int dx = x + frames[i + 4];
        if (transform == Sprite.TRANS_MIRROR) dx = x - frames[i + 4] - w;
        g.drawRegion(image, frames[i], frames[i + 1], w, h, transform, dx, y + frames[i + 5],
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws step `frame` of animation `anim`; frame -1 plays the animation one step a call, round again. */
    public void drawFrame(int anim, int frame, Graphics g, int x, int y) {
        if (anim >= anims.length || anims[anim].length == 0) return;
        if (frame == -1) {
            frame = playPos[anim] % (anims[anim].length / 2);
            playPos[anim]++;
        } else {
            playPos[anim] = 0;
        }
        drawFrame(anims[anim][frame * 2], g, x, y);
    }

    /** Whether animation `anim` has played each of its steps since it was last drawn at a set step. */
    public boolean isAnimationDone(int anim) {
        return anim >= anims.length || playPos[anim] >= anims[anim].length / 2;
    }

    public int stepCount(int anim) {
        if (anim < 0 || anim >= anims.length) return 0;
        return anims[anim].length / 2;
    }

    /** How long step `step` of animation `anim` shows, in ms. */
    public int stepTime(int anim, int step) {
        return (anims[anim][step * 2 + 1] & 255) * 10;
    }

    /** Draws cell i of the image cut into a grid of w x h cells; flags: 1 mirrored, 2 flipped, 3 both. */
    public void drawTileFrame(int i, Graphics g, int x, int y, int flags, int w, int h) {
        if (image == null) return;
        int cols = image.getWidth() / w;
        if (i / cols * h + h > image.getHeight()) return;
        int transform = Sprite.TRANS_NONE;
        if (flags == 1) transform = Sprite.TRANS_MIRROR;
        if (flags == 2) transform = Sprite.TRANS_MIRROR_ROT180;
        if (flags == 3) transform = Sprite.TRANS_ROT180;
        g.drawRegion(image, i % cols * w, i / cols * h, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
