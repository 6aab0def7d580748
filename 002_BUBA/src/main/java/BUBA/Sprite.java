package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet, animation player and bitmap font in one.
 *
 * A sprite block (big-endian, as DataInputStream reads it; 002_BUBA/tools/buba/make_pack.py
 * writes the game's):
 * <pre>
 *   short sheetW, short sheetH     the sheet, in pixels
 *   int   n, byte[n]               palette index of each sheet pixel, row by row; n = 0 means
 *                                  every pixel has index 0
 *   byte  palettes, short colours  then palettes x colours ARGB ints (alpha 0 = transparent)
 *   short frames                   then per frame: short x, y, w, h (its rectangle in the sheet),
 *                                  short ox, oy (where the rectangle's top-left lies from the
 *                                  point the frame is drawn at)
 *   short anims                    then per animation: short count, then count entries of 5
 *                                  bytes: frame, duration in ticks, dx, dy, trigger flags (0x10
 *                                  and 0x20, read by the actor update)
 *   byte  lineHeight, byte lineSpacing   the font metrics (0 for sprites that are no font)
 * </pre>
 * As a font, a text byte b is drawn as frame charMap[b] (frame b when there is no charMap), and
 * byte 10 ends a line.
 */
public final class Sprite {

    /** Width and height of the text last measured or drawn. */
    public static int lastWidth;
    public static int lastHeight;
    /** When textStart is not -1, drawText draws only the bytes textStart up to textEnd. */
    public static int textStart = -1;
    public static int textEnd = -1;

    /** The palettes: pixels[p][i] is the ARGB colour of index i in palette p. */
    public int[][] pixels;
    /** The palette frames are drawn with. */
    public int paletteIndex;
    /** The animation entries, 5 bytes each; animation a starts at entry animStart[a]. */
    public byte[] frameData;
    public short[] animStart;
    /** Maps text bytes to glyph frames; null draws byte b as frame b. */
    public byte[] charMap;
    /** metrics[0] is the height of a glyph. */
    public byte[] metrics;
    /** Pixels between two lines of text, and between two glyphs. */
    public int lineSpacing;
    public int textSpacing;
    /** The first line drawText shows. */
    public int firstLine;
    /** Set when the palettes may change: selecting a palette rebuilds its image. */
    public boolean dirty;
    public boolean needsRedraw;
    public boolean looping;
    public boolean playing;
    public boolean locked;
    public boolean persistent;
    public boolean temporary;
    public boolean uncached;
    public Object owner;

    int sheetW;
    int sheetH;
    /**
     * The raw frame data: palette index of each sheet pixel. The game lets it go once a palette's
     * image is built (GameCanvas readSprite), and such a sprite draws only that palette after.
     */
    byte[] sheet;
    short[] frameRects;
    short[] animLength;
    Image[] images;
    int sequence;
    int clipX;
    int clipY;
    int clipW = -1;
    int clipH = -1;

    /**
     * Reads a sprite block from a stream. skip bytes are passed over first; flags is accepted for
     * the callers' load options, of which this format has none.
     */
    public void load(InputStream in, int skip, int flags) {
        try {
            DataInputStream dis = new DataInputStream(in);
            dis.skip(skip);
            read(dis);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Reads a sprite block from data, starting at offset. */
    public void load(byte[] data, int offset) {
        load(new ByteArrayInputStream(data), offset, 0);
    }

    private void read(DataInputStream dis) throws IOException {
        sheetW = dis.readShort();
        sheetH = dis.readShort();
        int n = dis.readInt();
        sheet = null;
        if (n > 0) {
            sheet = new byte[n];
            dis.readFully(sheet);
        }
        int palettes = dis.readByte();
        int colours = dis.readShort();
        pixels = new int[palettes][colours];
        for (int p = 0; p < palettes; p++)
            for (int i = 0; i < colours; i++)
                pixels[p][i] = dis.readInt();
        images = new Image[palettes];
        int frames = dis.readShort();
        frameRects = new short[frames * 6];
        for (int i = 0; i < frameRects.length; i++)
            frameRects[i] = dis.readShort();
        int anims = dis.readShort();
        animStart = new short[anims];
        animLength = new short[anims];
        byte[] data = new byte[2048];
        int count = 0;
        for (int a = 0; a < anims; a++) {
            animStart[a] = (short) count;
            animLength[a] = dis.readShort();
            int len = animLength[a] * 5;
            if ((count + animLength[a]) * 5 > data.length) {
                byte[] grown = new byte[((count + animLength[a]) * 5) << 1];
                System.arraycopy(data, 0, grown, 0, count * 5);
                data = grown;
            }
            dis.readFully(data, count * 5, len);
            count += animLength[a];
        }
        frameData = new byte[count * 5];
        System.arraycopy(data, 0, frameData, 0, frameData.length);
        metrics = new byte[] { dis.readByte() };
        lineSpacing = dis.readByte();
        paletteIndex = 0;
    }

    /**
     * Builds the image of a palette. With one image per palette holding every frame, first and
     * last (the frames wanted, -1 for all) and the last argument change nothing here.
     */
    public void prepareFrames(int palette, int first, int last, int unused) {
        if (images[palette] != null)
            return;
        int[] colours = pixels[palette];
        int[] argb = new int[sheetW * sheetH];
        if (sheet != null)
            for (int i = 0; i < argb.length; i++)
                argb[i] = colours[sheet[i] & 0xff];
        else
            for (int i = 0; i < argb.length; i++)
                argb[i] = colours[0];
        images[palette] = Image.createRGBImage(argb, sheetW, sheetH, true);
    }

    /** Prepares one frame of a palette (the panel sprite's palette and frame). */
    public void place(int palette, int frame) {
        prepareFrames(palette, frame, frame, -1);
    }

    public void selectPalette(int palette) {
        paletteIndex = palette;
        if (dirty)
            images[palette] = null;
    }

    /** Lets the palette images go; they are built again when drawn. */
    public void release() {
        for (int p = 0; p < images.length; p++)
            images[p] = null;
    }

    /** Puts the text settings back: palette 0, first line 0, no extra spacing, no clip. */
    public void reset() {
        paletteIndex = 0;
        firstLine = 0;
        textSpacing = 0;
        setBounds(0, 0, -1, -1);
    }

    /** The rectangle text is clipped to; a negative width or height means none. */
    public void setBounds(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void setSequence(int anim) {
        sequence = anim;
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, 0, x, y);
    }

    /** transform is one of the javax.microedition.lcdui.game.Sprite TRANS_ values. */
    public void drawFrame(Graphics g, int frame, int transform, int x, int y) {
        if (frame < 0 || frame * 6 >= frameRects.length)
            return;
        int f = frame * 6;
        int w = frameRects[f + 2];
        int h = frameRects[f + 3];
        if (w <= 0 || h <= 0)
            return;
        prepareFrames(paletteIndex, frame, frame, -1);
        g.drawRegion(images[paletteIndex], frameRects[f], frameRects[f + 1], w, h, transform,
                x + frameRects[f + 4], y + frameRects[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    /** Draws entry offset of an animation, counted round the animation's length. */
    public void drawAnimFrame(Graphics g, int anim, int offset, int x, int y) {
        int e = entry(anim, offset);
        if (e >= 0)
            drawFrame(g, frameData[e] & 0xff, 0, x + frameData[e + 2], y + frameData[e + 3]);
    }

    /** The same, with the three further arguments its callers pass (always 0). */
    public void drawAnimFrame(Graphics g, int anim, int offset, int x, int y, int a, int b, int c) {
        drawAnimFrame(g, anim, offset, x, y);
    }

    /** Byte index of an animation entry in frameData, or -1 when the animation has none. */
    private int entry(int anim, int offset) {
        if (anim < 0 || anim >= animLength.length || animLength[anim] == 0)
            return -1;
        return (animStart[anim] + offset % animLength[anim]) * 5;
    }

    public int getAnimFrame(int anim, int offset) {
        int e = entry(anim, offset);
        return e < 0 ? 0 : frameData[e] & 0xff;
    }

    public int frameCount(int anim) {
        return anim < 0 || anim >= animLength.length ? 0 : animLength[anim];
    }

    public int frameDuration(int anim, int offset) {
        int e = entry(anim, offset);
        return e < 0 ? 1 : frameData[e + 1];
    }

    /**
     * Fills rect with the left, top, right and bottom of an animation entry, relative to the
     * point it is drawn at, in 8-bit fixed point. The five further arguments are always 0.
     */
    public void getFrameRect(int[] rect, int anim, int offset, int a, int b, int c, int d, int e) {
        int n = entry(anim, offset);
        if (n < 0) {
            rect[0] = rect[1] = rect[2] = rect[3] = 0;
            return;
        }
        getFrameBounds(rect, frameData[n] & 0xff, 0, 0, 0, 0, 0);
        rect[0] += frameData[n + 2] << 8;
        rect[2] += frameData[n + 2] << 8;
        rect[1] += frameData[n + 3] << 8;
        rect[3] += frameData[n + 3] << 8;
    }

    /** The same for a frame. */
    public void getFrameBounds(int[] rect, int frame, int a, int b, int c, int d, int e) {
        if (frame < 0 || frame * 6 >= frameRects.length) {
            rect[0] = rect[1] = rect[2] = rect[3] = 0;
            return;
        }
        int f = frame * 6;
        rect[0] = frameRects[f + 4] << 8;
        rect[1] = frameRects[f + 5] << 8;
        rect[2] = (frameRects[f + 4] + frameRects[f + 2]) << 8;
        rect[3] = (frameRects[f + 5] + frameRects[f + 3]) << 8;
    }

    private int glyph(byte b) {
        int i = b & 0xff;
        return charMap != null ? charMap[i] & 0xff : i;
    }

    private int glyphWidth(int glyph) {
        return glyph * 6 < frameRects.length ? frameRects[glyph * 6 + 2] + textSpacing : 0;
    }

    /** Height of a line of text, spacing included. */
    public int getLineCount() {
        return lineSpacing + (metrics[0] & 0xff);
    }

    /** Width of the bytes start to end (both included), up to the first line end. */
    public int textWidth(byte[] text, int start, int end) {
        int w = 0;
        for (int i = start; i <= end && i < text.length && text[i] != 10; i++)
            w += glyphWidth(glyph(text[i]));
        return w;
    }

    /**
     * Sets lastWidth to the widest line and lastHeight to the height of all lines; returns the
     * width.
     */
    public int measureText(byte[] text, boolean unused) {
        int lines = 1;
        int widest = 0;
        int start = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == 10) {
                int w = textWidth(text, start, i - 1);
                if (w > widest)
                    widest = w;
                if (i < text.length)
                    lines++;
                start = i + 1;
            }
        }
        lastWidth = widest;
        lastHeight = lines * getLineCount();
        return widest;
    }

    /**
     * Breaks text into lines no wider than width, in place, by turning spaces into line ends
     * (byte 10), and returns the number of lines.
     */
    public int wrapText(byte[] text, int width, boolean unused) {
        int lines = 1;
        int lineW = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 10) {
                lines++;
                lineW = 0;
                lastSpace = -1;
                continue;
            }
            int w = glyphWidth(glyph(text[i]));
            if (text[i] == 32) {
                lastSpace = i;
                widthAtSpace = lineW + w;
            }
            lineW += w;
            if (lineW > width && lastSpace >= 0) {
                text[lastSpace] = 10;
                lines++;
                lineW -= widthAtSpace;
                lastSpace = -1;
            }
        }
        return lines;
    }

    /**
     * Draws text at x, y with a Graphics anchor (HCENTER, RIGHT, VCENTER, BOTTOM; LEFT and TOP
     * otherwise), each line aligned on its own, from line firstLine on, in the current palette.
     */
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        int from = textStart >= 0 ? textStart : 0;
        int to = textStart >= 0 ? textEnd : text.length;
        int lines = 1;
        for (int i = from; i < to; i++)
            if (text[i] == 10)
                lines++;
        int pitch = getLineCount();
        int height = (lines - firstLine) * pitch;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clipW >= 0 && clipH >= 0)
            g.clipRect(clipX, clipY, clipW, clipH);
        int widest = 0;
        int line = 0;
        int start = from;
        for (int i = from; i <= to; i++) {
            if (i < to && text[i] != 10)
                continue;
            if (line >= firstLine) {
                int w = textWidth(text, start, i - 1);
                if (w > widest)
                    widest = w;
                int lx = x;
                if ((anchor & Graphics.HCENTER) != 0)
                    lx -= w >> 1;
                else if ((anchor & Graphics.RIGHT) != 0)
                    lx -= w;
                for (int k = start; k < i; k++) {
                    int glyph = glyph(text[k]);
                    drawFrame(g, glyph, 0, lx, y);
                    lx += glyphWidth(glyph);
                }
                y += pitch;
            }
            line++;
            start = i + 1;
        }
        g.setClip(cx, cy, cw, ch);
        lastWidth = widest;
        lastHeight = height;
    }
}
