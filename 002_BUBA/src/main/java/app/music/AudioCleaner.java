package app.music;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AudioCleaner
{
    /**
     * Number of images. glyphWidths, glyphHeights and pixelOffsets have this many entries, and
     * each palette row of imageCache is this long.
     */
    int glyphCount;
    /**
     * Per-image width and height, always read with & 0xff, so each is 0..255. An image with width
     * or height 0 is skipped by drawCachedImage and cacheGlyphImages.
     */
    byte[] glyphWidths;
    byte[] glyphHeights;
    /**
     * Per composite glyph, the number of parts it draws. partIndex holds the glyph's first entry
     * in partTable, so glyph g uses entries partIndex[g] up to partIndex[g] + count - 1.
     */
    byte[] glyphPartCount;
    short[] partIndex;
    /**
     * Four bytes per composite glyph, of which getPartOffsetX and getPartOffsetY read bytes 2 and
     * 3. It stays null when flag bit 4096 is set in the resource.
     */
    byte[] frameData;
    byte[] extraData;
    /**
     * Four bytes per part: an image or glyph index, a signed x offset, a signed y offset, and
     * flags. The low nibble of the flags is XORed into the draw flags, and bit 16 makes the index
     * refer to another composite glyph.
     */
    byte[] partTable;
    /**
     * Per animation, its frame count as an unsigned byte. animStart holds the index of the
     * animation's first 5-byte record in animFrames.
     */
    byte[] animFrameCount;
    short[] animStart;
    /**
     * Five bytes per frame: the composite glyph id, the duration in ticks, signed x and y offsets,
     * and flags whose low nibble is XORed into the caller's flags.
     */
    byte[] animFrames;
    /**
     * Sixteen slots, so the '^' selectors 0..9 and a..f all fall inside the array. Only the first
     * paletteCount slots are filled, and a null slot makes decodePixels return null.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Palette used by decodePixels and as the row index into imageCache. The text routines change
     * it on '^' selectors and put it back afterwards.
     */
    int currentPalette;
    /**
     * Set when any palette entry is not fully opaque. drawCachedImage passes it to createRGBImage
     * for every image it builds lazily.
     */
    boolean hasAlpha;
    /**
     * Selects the decoder branch in decodePixels. An unlisted value leaves the shared buffer
     * unwritten.
     */
    short encoding;
    /**
     * indexMask and indexShift are used only by run-length encoding 25840. A byte ANDed with the
     * mask gives the palette index, and the byte shifted right by indexShift gives the extra run
     * length.
     */
    int indexMask;
    int indexShift;
    /**
     * Shared by all instances and reused for every decode, so the array decodePixels returns is
     * only valid until the next decode. It holds 14336 pixels, which bounds the w * h of any glyph
     * decoded into it.
     */
    static int[] pixelBuffer;
    /**
     * Holds every glyph's packed pixels back to back. pixelOffsets gives each glyph's start and is
     * read as an unsigned 16-bit value, so starts must stay within 0..65535.
     */
    byte[] pixelData;
    short[] pixelOffsets;
    /**
     * Holds one Image per palette and image, at index palette * glyphCount + image.
     * cacheGlyphImages fills it eagerly, and drawCachedImage fills it lazily.
     */
    Image[] imageCache;
    /**
     * Ten independent animation slots. Each slot holds its animation index, current frame, ticks
     * shown on that frame and whether it loops. setAnimation, getAnimIndex, drawAnimation and
     * isAtFinalFrame use slot 0 only.
     */
    int[] animSequence = new int[10];
    int[] animFrame = new int[10];
    int[] animTick = new int[10];
    boolean[] animLoop = new boolean[10];
    /**
     * Ring of imageCache indices built lazily, each stored plus one so that 0 marks an empty slot.
     * cacheHead is the next slot to reuse and cacheSize is the ring length.
     */
    int[] cacheRing;
    int cacheHead;
    int cacheSize;
    /**
     * Outputs of measureNumber and measureText, shared by all instances and read by the draw
     * methods right after the measuring call.
     */
    static int textWidth;
    static int textHeight;
    /**
     * When false, codes 97 and above that reach the lowercase branch map onto the uppercase
     * glyphs. When true they index glyphs by their raw code.
     */
    public boolean upperCaseOnly;
    /**
     * Extra pixels between text lines. It is added to the height of image 0 for every line step.
     */
    public int lineGap = 1;
    /**
     * Extra pixels added to every character advance, spaces included.
     */
    public int charSpacing = 0;
    /**
     * rangeStart is the inclusive start and rangeEnd the exclusive end of the character range that
     * measureText, drawTextBox and drawTextAligned process. A value of -1 means the string start
     * or end. drawWrappedLayout sets them per line and puts both back to -1 before returning.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Palette in effect when a wrapped layout starts. It is restored after the layout and at each
     * line that follows a '|'.
     */
    private int savedPalette = 0;
    /**
     * Exclusive end index of each line found by wrapText: the breaking space, the '|', or the
     * string length. It has 200 entries, of which the first wordBreakCount are valid.
     */
    static int[] wordBreaks = new int[200];
    static int wordBreakCount = 0;
    /**
     * When true, drawWrappedLayout reuses wordBreaks from the last wrapText call instead of
     * wrapping again, so the string and width must match that call.
     */
    static boolean layoutCached = false;

    AudioCleaner()
    {
    }

    /**
     * Parses the resource that begins at startPos in uncompressedData; loadData describes the byte
     * layout.
     */
    AudioCleaner(byte[] uncompressedData, int startPos)
    {
        loadData(uncompressedData, startPos);
    }

    // Parses the little-endian resource block: glyph sizes, parts, frames, animations, palettes and pixel data.
    private void loadData(byte[] data, int off)
    {
        // Any exception, such as reading past the end of data, ends parsing silently and leaves
        // the fields read so far set.
        try
        {
            collectGarbage();
            // The first two bytes of the block are skipped unread.
            ++off;
            ++off;
            int minCodeOffset = 0;
            // Little-endian 32-bit flags. Bit 4096 omits frameData and bit 8192 adds extraData
            // after the glyph records.
            int flags = (data[off++] & 0xff)
                                          +
                        ((data[off++] & 0xff) << 8)
                                          +
                        ((data[off++] & 0xff) << 16)
                                          +
                        ((data[off++] & 0xff) << 24);
            this.glyphCount = (data[off++] & 0xff)
                                      +
                            ((data[off++] & 0xff) << 8);
            // Each image contributes a width byte followed by a height byte.
            if (this.glyphCount > 0)
            {
                this.glyphWidths = new byte[this.glyphCount];
                this.glyphHeights = new byte[this.glyphCount];
                for (int i = 0; i < this.glyphCount; ++i)
                {
                    this.glyphWidths[i] = data[off++];
                    this.glyphHeights[i] = data[off++];
                }
            }
            int linkCount;
            // The part records are copied as raw four-byte groups, and their signed bytes are
            // interpreted only when drawn.
            if ((linkCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0)
            {
                partTable = new byte[linkCount << 2];
                System.arraycopy(data, off, partTable, 0, partTable.length);
                off += partTable.length;
            }
            int extraEssetCount;
            if ((extraEssetCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0)
            {
                this.glyphPartCount = new byte[extraEssetCount];
                this.partIndex = new short[extraEssetCount];
                for (int i = 0; i < extraEssetCount; ++i)
                {
                    this.glyphPartCount[i] = data[off++];
                    // Each composite glyph record is four bytes: the part count, one skipped byte,
                    // then the 16-bit index of the first part.
                    ++off;
                    this.partIndex[i] = (short) ((data[off++] & 0xff)
                                                 +
                                                 ((data[off++] & 0xff) << 8));
                }
                // Four bytes per composite glyph follow here unless flag bit 4096 is set. The
                // extraData block after it is present only with bit 8192.
                if ((flags & 4096) != 4096)
                {
                    int n = extraEssetCount << 2;
                    this.frameData = new byte[n];
                    for (int i = 0; i < n; ++i)
                    {
                        this.frameData[i] = data[off++];
                    }
                }
                if ((flags & 8192) == 8192)
                {
                    int n = extraEssetCount << 2;
                    this.extraData = new byte[n];
                    for (int i = 0; i < n; ++i)
                    {
                        this.extraData[i] = data[off++];
                    }
                }
            }
            int animCount;
            if ((animCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0)
            {
                // Frame records are copied as raw 5-byte groups.
                this.animFrames = new byte[animCount * 5];
                System.arraycopy(data, off, this.animFrames, 0, this.animFrames.length);
                off += this.animFrames.length;
            }
            int animSeqCount;
            if ((animSeqCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0)
            {
                this.animFrameCount = new byte[animSeqCount];
                this.animStart = new short[animSeqCount];
                for (int i = 0; i < animSeqCount; ++i)
                {
                    this.animFrameCount[i] = data[off++];
                    // Each animation record is four bytes: the frame count, one skipped byte, then
                    // the 16-bit index of the first frame.
                    ++off;
                    this.animStart[i] = (short) ((data[off++] & 0xff)
                                                 +
                                                 ((data[off++] & 0xff) << 8));
                }
            }
            // Without images there are no palettes or pixels to read, so parsing stops here with
            // palettes still null.
            if (this.glyphCount <= 0)
            {
                collectGarbage();
                return;
            }
            // codeType picks the byte format of the palette entries below. For an unlisted value
            // every entry keeps the 0 it was allocated with, although the bytes are not consumed.
            short codeType = (short) ((data[off++] & 0xff)
                                             +
                                       ((data[off++] & 0xff) << 8));
            this.paletteCount = data[off++] & 0xff;
            int colorsPerPalette;
            // A stored count of 0 stands for 256 colours, since one byte cannot hold 256.
            if ((colorsPerPalette = data[off++] & 0xff) == 0)
            {
                colorsPerPalette = 256;
            }
            // Always allocates 16 slots, independent of paletteCount, so slots past paletteCount
            // stay null.
            this.palettes = new int[16][];
            for (int p = 0; p < this.paletteCount; ++p)
            {
                this.palettes[p] = new int[colorsPerPalette];
                if (codeType == -30584)
                {
                    // 32-bit ARGB entries
                    for (int i = 0; i < colorsPerPalette; ++i)
                    {
                        int color = (data[off++] & 0xff)
                                            +
                                    ((data[off++] & 0xff) << 8)
                                            +
                                    ((data[off++] & 0xff) << 16)
                                            +
                                    ((data[off++] & 0xff) << 24);
                        // Any entry whose alpha byte is not 0xFF marks the whole resource as
                        // having transparency.
                        if ((color & -16777216) != -16777216)
                        {
                            this.hasAlpha = true;
                        }
                        this.palettes[p][i] = color;
                    }
                }
                else if (codeType == 17476)
                {
                    // 16-bit ARGB4444 entries
                    for (int i = 0; i < colorsPerPalette; ++i)
                    {
                        int torgbcolor = (data[off++] & 0xff)
                                                   +
                                         ((data[off++] & 0xff) << 8);
                        if ((torgbcolor & 61440) != 61440)
                        {
                            this.hasAlpha = true;
                        }
                        // Each 4-bit channel is copied into both nibbles of its 8-bit channel, so
                        // 0xF84C becomes 0xFF8844CC and a nibble n becomes n * 17.
                        this.palettes[p][i] = (torgbcolor & 61440) << 16
                                              |
                                              (torgbcolor & 61440) << 12
                                              |
                                              (torgbcolor & 3840) << 12
                                              |
                                              (torgbcolor & 3840) << 8
                                              |
                                              (torgbcolor & 240) << 8
                                              |
                                              (torgbcolor & 240) << 4
                                              |
                                              (torgbcolor & 15) << 4
                                              |
                                              torgbcolor & 15;
                    }
                }
                else if (codeType == 21781)
                {
                    // 16-bit ARGB1555 entries
                    for (int i = 0; i < colorsPerPalette; ++i)
                    {
                        int tocolor = (data[off++] & 0xff)
                                              +
                                      ((data[off++] & 0xff) << 8);
                        // Bit 15 chooses fully opaque or fully transparent, and each 5-bit channel
                        // moves to the top of its byte, so 0xFFFF becomes 0xFFF8F8F8.
                        int alphaBits = -16777216;
                        if ((tocolor & 32768) != 32768)
                        {
                            alphaBits = 0;
                            this.hasAlpha = true;
                        }
                        this.palettes[p][i] = alphaBits
                                              |
                                              (tocolor & 31744) << 9
                                              |
                                              (tocolor & 992) << 6
                                              |
                                              (tocolor & 31) << 3;
                    }
                }
                else if (codeType == 25861)
                {
                    // 16-bit RGB565 entries, magenta is transparent
                    for (int i = 0; i < colorsPerPalette; ++i)
                    {
                        int tocolor = (data[off++] & 0xff)
                                      +
                                      ((data[off++] & 0xff) << 8);
                        int alphaBits;
                        // Only the exact value 63519 becomes transparent. Every other entry is
                        // opaque; for example 0xFFFF becomes 0xFFF8FCF8, with green keeping six
                        // bits.
                        if (tocolor == 63519)
                        {
                            alphaBits = 0;
                            this.hasAlpha = true;
                        }
                        else
                        {
                            alphaBits = -16777216;
                        }
                        this.palettes[p][i] = alphaBits
                                              |
                                              (tocolor & 63488) << 8
                                              |
                                              (tocolor & 2016) << 5
                                              |
                                              (tocolor & 31) << 3;
                    }
                }
            }
            this.encoding = (short) ((data[off++] & 0xff)
                                            +
                                     ((data[off++] & 0xff) << 8));
            // For this encoding, the mask and shift are sized from the colour count. With 16
            // colours, bits starts at 15 and the loop runs four times, leaving indexMask at 15 and
            // indexShift at 5.
            if (this.encoding == 25840)
            {
                int bits = colorsPerPalette - 1;
                this.indexMask = 1;
                this.indexShift = 1;
                while (bits != 0)
                {
                    bits >>= 1;
                    this.indexMask <<= 1;
                    ++this.indexShift;
                }
                this.indexMask--;
            }
            if (this.glyphCount > 0)
            {
                this.pixelOffsets = new short[this.glyphCount];
                // The first pass walks the 16-bit size prefixes without copying, to find each
                // glyph's start and the total. pixelData can then be allocated once at its exact
                // size, and the second pass copies the bytes.
                int totalSize = 0;
                int scanPos = off;
                for (int i = 0; i < this.glyphCount; ++i)
                {
                    int size = (data[scanPos++] & 0xff) + ((data[scanPos++] & 0xff) << 8);
                    this.pixelOffsets[i] = (short) totalSize;
                    scanPos += size;
                    totalSize += size;
                }
                this.pixelData = new byte[totalSize];
                for (int i = 0; i < this.glyphCount; ++i)
                {
                    int size = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                    // off has already stepped over the size prefix, so only the packed pixels land
                    // in pixelData.
                    System.arraycopy(data, off, this.pixelData, this.pixelOffsets[i] & 0xffff, size);
                    off += size;
                }
            }
            collectGarbage();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Frees the packed pixels. After this, decodePixels returns null, so only images already in
     * imageCache can be drawn.
     */
    private void releasePixelData()
    {
        this.pixelData = null;
        this.pixelOffsets = null;
        collectGarbage();
    }

    /**
     * Frees the decode buffer shared by all instances; decodePixels reallocates it on its next
     * use.
     */
    static void releasePixelBuffer()
    {
        pixelBuffer = null;
        collectGarbage();
    }

    /**
     * Fills the targetPalette row of imageCache for images startChar..endChar, where an endChar of
     * -1 means the last image. With sourcePalette 0 or more, the Image references of that
     * palette's row are shared instead of decoding again.
     */
    private void cacheGlyphImages(int targetPalette, int startChar, int endChar, int sourcePalette)
    {
        if (this.glyphCount == 0)
        {
            return;
        }
        if (endChar == -1)
        {
            endChar = this.glyphCount - 1;
        }
        if (this.imageCache == null)
        {
            // The cache is allocated on the first call and kept, so later palettes add to the same
            // array.
            this.imageCache = new Image[this.paletteCount * this.glyphCount];
        }
        if (pixelBuffer == null)
        {
            pixelBuffer = new int[14336];
        }
        if (sourcePalette >= 0)
        {
            for (int i = startChar; i <= endChar; ++i)
            {
                this.imageCache[targetPalette * this.glyphCount + i] =
                    this.imageCache[sourcePalette * this.glyphCount + i];
            }
        }
        else
        {
            // decodePixels reads currentPalette, so it is switched to the target for the decodes
            // and restored afterwards.
            int prevPalette = this.currentPalette;
            this.currentPalette = targetPalette;
            collectGarbage();
            Runtime.getRuntime().freeMemory();
            for (int i = startChar; i <= endChar; ++i)
            {
                int w = this.glyphWidths[i] & 0xff;
                int h = this.glyphHeights[i] & 0xff;
                if (w > 0 && h > 0)
                {
                    int[] pixels;
                    if ((pixels = decodePixels(i)) != null)
                    {
                        // Each prebuilt image gets its own transparency test over its w * h
                        // pixels, whereas lazily built images use hasAlpha.
                        boolean hasTransparent = false;
                        int n = w * h;
                        for (int px = 0; px < n; ++px)
                        {
                            if ((pixels[px] & -16777216) != -16777216)
                            {
                                hasTransparent = true;
                                break;
                            }
                        }
                        this.imageCache[targetPalette * this.glyphCount + i] =
                            Image.createRGBImage(pixels, w, h, hasTransparent);
                    }
                }
            }
            collectGarbage();
            this.currentPalette = prevPalette;
        }
        collectGarbage();
    }

    /**
     * Without the ring, prebuilds images for every palette whose bit is set in paletteMask, with
     * bit 0 for palette 0, and then drops the packed pixels. With isRingBuffer true, it instead
     * creates a 120-slot ring and an empty cache, so images are built as they are drawn.
     */
    final void configureCache(int paletteMask, boolean isRingBuffer)
    {
        int mask = 1;
        collectGarbage();
        if (!isRingBuffer)
        {
            for (int i = 0; i < 16; ++i)
            {
                if ((paletteMask & mask) != 0)
                {
                    cacheGlyphImages(i, 0, -1, -1);
                    collectGarbage();
                }
                mask <<= 1;
            }
            // From here on, only images of the masked palettes exist, because pixels can no longer
            // be decoded.
            releasePixelData();
        }
        else
        {
            this.cacheSize = 120;
            this.cacheRing = new int[120];
            // A fresh cache replaces any earlier one, so every image is rebuilt on demand.
            this.imageCache = new Image[this.paletteCount * this.glyphCount];
        }
        collectGarbage();
    }

    /**
     * Same as configureCache, except that the ring gets ringSize slots. A ringSize of 0 makes the
     * modulo in drawCachedImage throw on the first miss.
     */
    final void configureCacheSized(int paletteMask, boolean isRingBuffer, int ringSize)
    {
        int mask = 1;
        collectGarbage();
        if (!isRingBuffer)
        {
            for (int i = 0; i < 16; ++i)
            {
                if ((paletteMask & mask) != 0)
                {
                    cacheGlyphImages(i, 0, -1, -1);
                    collectGarbage();
                }
                mask <<= 1;
            }
            releasePixelData();
        }
        else
        {
            this.cacheSize = ringSize;
            this.cacheRing = new int[ringSize];
            this.imageCache = new Image[this.paletteCount * this.glyphCount];
        }
        collectGarbage();
    }

    final int getFrameDuration(int animIndex, int frameOffset)
    {
        // Reads byte 1 of the record that lies frameOffset frames into animation animIndex.
        return this.animFrames[(this.animStart[animIndex] + frameOffset) * 5 + 1] & 0xff;
    }

    final int getAnimFrameCount(int animIndex)
    {
        return this.animFrameCount[animIndex] & 0xff;
    }

    /**
     * Reads unsigned byte 2 of composite glyph partIndex's frameData record; getPartOffsetY reads
     * byte 3. Both need frameData, which is absent when flag bit 4096 was set.
     */
    final int getPartOffsetX(int partIndex)
    {
        return this.frameData[partIndex * 4 + 2] & 0xff;
    }

    final int getPartOffsetY(int partIndex)
    {
        return this.frameData[partIndex * 4 + 3] & 0xff;
    }

    /**
     * Starts animIndex from its first frame in slot 0.
     */
    final void setAnimation(int animIndex, boolean loops)
    {
        initAnimation(0, animIndex, loops);
    }

    /**
     * Clearing the frame and the tick makes the next draw show the first frame for its full
     * duration.
     */
    private void initAnimation(int animSlot, int animIndex, boolean loops)
    {
        this.animSequence[animSlot] = animIndex;
        this.animFrame[animSlot] = 0;
        this.animTick[animSlot] = 0;
        this.animLoop[animSlot] = loops;
    }

    final int getAnimIndex()
    {
        return getAnimSequence(0);
    }

    private int getAnimSequence(int animSlot)
    {
        return this.animSequence[animSlot];
    }

    final int drawAnimation(Graphics g, int x, int y, int flags, int orgPixelX, int orgPixelY)
    {
        // Draws slot 0 and advances it by one tick.
        return drawAnimationAligned(g, 0, x, y, flags, orgPixelX, orgPixelY);
    }

    final int drawAnimationAligned(Graphics g, int slot, int x, int y, int flags, int orgPixelX, int orgPixelY)
    {
        return drawAndAdvance(g, slot, x, y, flags, orgPixelX, orgPixelY, true);
    }

    /**
     * Draws the slot's current frame and, when advance is true, counts one tick, then returns the
     * frame index after advancing. With 3 looping frames of 2 ticks each, successive calls draw
     * frames 0,0,1,1,2,2 and return 0,1,1,2,2,0.
     */
    final int drawAndAdvance(Graphics g, int slot, int x, int y, int flags, int orgPixelX, int orgPixelY,
                             boolean advance)
    {
        // Offset of the current frame's 5-byte record in animFrames.
        int base = (this.animStart[this.animSequence[slot]] + this.animFrame[slot]) * 5;
        int resId = this.animFrames[base] & 0xff;
        int xOffset;
        // Flag bit 1 flips the sign of the frame's x offset and bit 2 that of the y offset. With
        // x 100, orgPixelX 10 and a frame x of 3 the glyph origin is at x 93, or at 87 with
        // bit 1 set.
        if ((flags & 1) != 0)
        {
            xOffset = orgPixelX + this.animFrames[base + 2];
        }
        else
        {
            xOffset = orgPixelX - this.animFrames[base + 2];
        }
        int yOffset;
        if ((flags & 2) != 0)
        {
            yOffset = orgPixelY + this.animFrames[base + 3];
        }
        else
        {
            yOffset = orgPixelY - this.animFrames[base + 3];
        }
        // The frame's flags are XORed into the caller's, so a frame stored mirrored and drawn with
        // the mirror bit appears unmirrored. The & binds tighter than ^, so only the low nibble of
        // the frame flags takes part.
        drawGlyphParts(g, resId, x - xOffset, y - yOffset, flags ^ this.animFrames[base + 4] & 0xf, xOffset, yOffset);
        // A frame stays up for as many calls as its duration byte; a duration of 0 or 1 advances
        // on every call.
        if (advance && ++this.animTick[slot] >= (this.animFrames[base + 1] & 0xff))
        {
            if (++this.animFrame[slot] >= (this.animFrameCount[this.animSequence[slot]] & 0xff))
            {
                if (this.animLoop[slot])
                {
                    this.animTick[slot] = 0;
                    this.animFrame[slot] = 0;
                }
                else
                {
                    // A non-looping animation stays on its last frame with the tick left at the
                    // duration, which is the state isFinalFrameOf tests for.
                    this.animFrame[slot]--;
                }
            }
            else
            {
                this.animTick[slot] = 0;
            }
        }
        return this.animFrame[slot];
    }

    final boolean isAtFinalFrame()
    {
        // True once a non-looping slot-0 animation has shown its last frame for that frame's full
        // duration. A looping animation never reports true.
        return isFinalFrameOf(0);
    }

    private boolean isFinalFrameOf(int animSlot)
    {
        int base = (this.animStart[this.animSequence[animSlot]] + this.animFrame[animSlot]) * 5;
        return !this.animLoop[animSlot]
               && this.animFrame[animSlot] + 1 == (this.animFrameCount[this.animSequence[animSlot]] & 0xff)
               && this.animTick[animSlot] >= (this.animFrames[base + 1] & 0xff);
    }

    final void drawSprite(Graphics g, int animIndex, int frameOffset, int x, int y, int flags, int orgPixelX,
                          int orgPixelY)
    {
        // Draws one frame of an animation without touching any slot, using the same offset and
        // flag rules as drawAndAdvance.
        int base = (this.animStart[animIndex] + frameOffset) * 5;
        int resId = this.animFrames[base] & 0xff;
        int xOffset;
        if ((flags & 1) != 0)
        {
            xOffset = orgPixelX + this.animFrames[base + 2];
        }
        else
        {
            xOffset = orgPixelX - this.animFrames[base + 2];
        }
        int yOffset;
        if ((flags & 2) != 0)
        {
            yOffset = orgPixelY + this.animFrames[base + 3];
        }
        else
        {
            yOffset = orgPixelY - this.animFrames[base + 3];
        }
        drawGlyphParts(g, resId, x - xOffset, y - yOffset, flags ^ this.animFrames[base + 4] & 0xf, xOffset, yOffset);
    }

    final void drawGlyphParts(Graphics g, int glyphId, int x, int y, int flags, int orgPixelX, int orgPixelY)
    {
        // Draws the glyph's parts in table order, so later parts paint over earlier ones.
        int partCount = this.glyphPartCount[glyphId] & 0xff;
        for (int i = 0; i < partCount; ++i)
        {
            drawGlyphPart(g, glyphId, i, x, y, flags, orgPixelX, orgPixelY);
        }
    }

    /**
     * x and y are the point the part offsets are added to. Mirroring with flag bit 1 or
     * 2 negates the offset, and a plain image is moved further by its own width or height so it
     * fills the mirrored box.
     */
    final void drawGlyphPart(Graphics g, int glyphId, int part, int x, int y, int flags, int orgPixelX,
                             int orgPixelY)
    {
        // Byte offset of the part's record in partTable, at four bytes per part.
        int partIdx = (this.partIndex[glyphId] + part) << 2;
        int partFlags = this.partTable[partIdx + 3] & 0xff;
        int imageIndex = this.partTable[partIdx] & 0xff;
        int finalX;
        if ((flags & 1) != 0)
        {
            finalX = x - this.partTable[partIdx + 1];
        }
        else
        {
            finalX = x + this.partTable[partIdx + 1];
        }
        int finalY;
        if ((flags & 2) != 0)
        {
            finalY = y - this.partTable[partIdx + 2];
        }
        else
        {
            finalY = y + this.partTable[partIdx + 2];
        }
        // bit 0x10 marks a part that refers to another composite glyph
        if ((partFlags & 16) != 0)
        {
            // A nested glyph takes the combined flags and no size adjustment, because its own
            // parts apply the mirror shift when drawn.
            drawGlyphParts(g, imageIndex, finalX, finalY, flags ^ partFlags & 0xf, orgPixelX, orgPixelY);
            return;
        }
        if ((flags & 1) != 0)
        {
            finalX -= this.glyphWidths[imageIndex] & 0xff;
        }
        if ((flags & 2) != 0)
        {
            finalY -= this.glyphHeights[imageIndex] & 0xff;
        }
        // The part's own flag nibble is combined with the incoming flags before choosing the image
        // transform.
        drawCachedImage(g, imageIndex, finalX, finalY, flags ^ partFlags & 0xf);
    }

    /**
     * Draws image index in the current palette at x, y, with the transform chosen by flag bits 1,
     * 2 and 4, and builds the image first on a cache miss.
     */
    private void drawCachedImage(Graphics g, int index, int x, int y, int flags)
    {
        int w = this.glyphWidths[index] & 0xff;
        int h = this.glyphHeights[index] & 0xff;
        if (w <= 0 || h <= 0)
        {
            return;
        }
        Image cached = null;
        if (this.imageCache != null)
        {
            cached = this.imageCache[this.currentPalette * this.glyphCount + index];
        }
        if (cached == null)
        {
            // evict the oldest entry of the ring before caching the new image
            int cacheId = this.currentPalette * this.glyphCount + index;
            // A miss needs the ring that configureCache creates with isRingBuffer true; otherwise
            // cacheRing is null. With 120 slots, the 121st distinct miss clears the image cached
            // by the first.
            if (this.cacheRing[this.cacheHead] > 0)
            {
                this.imageCache[this.cacheRing[this.cacheHead] - 1] = null;
            }
            this.cacheRing[this.cacheHead] = cacheId + 1;
            this.cacheHead = (this.cacheHead + 1) % this.cacheSize;
            int[] pixels;
            if ((pixels = decodePixels(index)) == null)
            {
                return;
            }
            // Lazily built images use the resource-wide hasAlpha instead of scanning their own
            // pixels.
            cached = Image.createRGBImage(pixels, w, h, this.hasAlpha);
            this.imageCache[cacheId] = cached;
        }
        int spare = 0;
        int spare2 = 0;
        // Any exception from drawRegion is dropped, and the image is simply not drawn.
        try
        {
            // The bits map to MIDP Sprite transforms: bit 1 alone gives TRANS_MIRROR (2), bit 2
            // alone TRANS_MIRROR_ROT180 (1), and both give TRANS_ROT180 (3). With bit 4 these
            // become TRANS_MIRROR_ROT90 (7), TRANS_MIRROR_ROT270 (4) and TRANS_ROT270 (6), and bit
            // 4 alone gives TRANS_ROT90 (5). Anchor 0 places the top-left corner at x, y.
            if ((flags & 1) != 0)
            {
                if ((flags & 2) != 0)
                {
                    if ((flags & 4) != 0)
                    {
                        g.drawRegion(cached, 0, 0, w, h, 6, x, y, 0);
                        return;
                    }
                    g.drawRegion(cached, 0, 0, w, h, 3, x, y, 0);
                    return;
                }
                if ((flags & 4) != 0)
                {
                    g.drawRegion(cached, 0, 0, w, h, 7, x, y, 0);
                    return;
                }
                g.drawRegion(cached, 0, 0, w, h, 2, x, y, 0);
                return;
            }
            if ((flags & 2) != 0)
            {
                if ((flags & 4) != 0)
                {
                    g.drawRegion(cached, 0, 0, w, h, 4, x, y, 0);
                    return;
                }
                g.drawRegion(cached, 0, 0, w, h, 1, x, y, 0);
                return;
            }
            if ((flags & 4) != 0)
            {
                g.drawRegion(cached, 0, 0, w, h, 5, x, y, 0);
                return;
            }
            g.drawRegion(cached, 0, 0, w, h, 0, x, y, 0);
            return;
        }
        catch (Exception e)
        {
        }
    }

    // Expands the glyph's packed pixels into the shared ARGB buffer using the current palette.
    private int[] decodePixels(int imageIndex)
    {
        // Returns null when the pixels were released or the current palette slot is empty, and
        // callers then draw nothing.
        if (this.pixelData == null || this.pixelOffsets == null)
        {
            return null;
        }
        int w = this.glyphWidths[imageIndex] & 0xff;
        int h = this.glyphHeights[imageIndex] & 0xff;
        if (pixelBuffer == null)
        {
            pixelBuffer = new int[14336];
        }
        int[] pixels = pixelBuffer;
        int[] palette;
        if ((palette = this.palettes[this.currentPalette]) == null)
        {
            return null;
        }
        int offset = this.pixelOffsets[imageIndex] & 0xffff;
        int filled = 0;
        // Pixels fill 0..total-1 in row order with no padding between rows. Whole bytes and whole
        // runs are always written, so an odd count of 4-bit pixels writes one entry past total.
        int total = w * h;
        if (this.encoding == 25840)
        {
            // index in the low bits, run length in the high bits
            while (filled < total)
            {
                // Example with 16 colours: byte 0x43 gives palette index 3 and run value 0x43 >> 5
                // = 2, and the loop writes 3 pixels, one more than the run value.
                int entry = this.pixelData[offset++] & 0xff;
                int color = palette[entry & this.indexMask];
                int runLen = entry >> this.indexShift;
                while (runLen-- >= 0)
                {
                    pixels[filled++] = color;
                }
            }
        }
        else if (this.encoding == 10225)
        {
            while (filled < total)
            {
                int count;
                // A byte above 127 is a run of its value minus 128 copies of the colour named by
                // the next byte, so 0x85 0x02 writes five pixels of colour 2. A byte of 127 or
                // less is itself the index of a single pixel.
                if ((count = this.pixelData[offset++] & 0xff) > 127)
                {
                    int color = palette[this.pixelData[offset++] & 0xff];
                    count -= 128;
                    while (count-- > 0)
                    {
                        pixels[filled++] = color;
                    }
                }
                else
                {
                    pixels[filled++] = palette[count];
                }
            }
        }
        else if (this.encoding == 22258)
        {
            while (filled < total)
            {
                int count;
                // Here the roles swap. A byte above 127 is followed by its value minus 128 literal
                // indices, so 0x82 0x01 0x04 writes colours 1 and 4. A smaller byte repeats the
                // next index that many times, so 0x03 0x07 writes three pixels of colour 7.
                if ((count = this.pixelData[offset++] & 0xff) > 127)
                {
                    for (int i = count - 128; i-- > 0; )
                    {
                        pixels[filled++] = palette[this.pixelData[offset++] & 0xff];
                    }
                }
                else
                {
                    int color = palette[this.pixelData[offset++] & 0xff];
                    for (int i = count; i-- > 0; )
                    {
                        pixels[filled++] = color;
                    }
                }
            }
        }
        else if (this.encoding == 5632)
        {
            while (filled < total)
            {
                // Two 4-bit indices per byte, high nibble first. The & 0xf strips the sign bits
                // that the byte shift brings in.
                pixels[filled++] = palette[this.pixelData[offset] >> 4 & 0xf];
                pixels[filled++] = palette[this.pixelData[offset] & 0xf];
                ++offset;
            }
        }
        else if (this.encoding == 1024)
        {
            while (filled < total)
            {
                // Four 2-bit indices per byte, most significant pair first, so only palette
                // entries 0..3 are reachable.
                pixels[filled++] = palette[this.pixelData[offset] >> 6 & 3];
                pixels[filled++] = palette[this.pixelData[offset] >> 4 & 3];
                pixels[filled++] = palette[this.pixelData[offset] >> 2 & 3];
                pixels[filled++] = palette[this.pixelData[offset] & 3];
                ++offset;
            }
        }
        else if (this.encoding == 512)
        {
            while (filled < total)
            {
                // Eight 1-bit indices per byte, most significant bit first, so only palette
                // entries 0 and 1 are used.
                pixels[filled++] = palette[this.pixelData[offset] >> 7 & 1];
                pixels[filled++] = palette[this.pixelData[offset] >> 6 & 1];
                pixels[filled++] = palette[this.pixelData[offset] >> 5 & 1];
                pixels[filled++] = palette[this.pixelData[offset] >> 4 & 1];
                pixels[filled++] = palette[this.pixelData[offset] >> 3 & 1];
                pixels[filled++] = palette[this.pixelData[offset] >> 2 & 1];
                pixels[filled++] = palette[this.pixelData[offset] >> 1 & 1];
                pixels[filled++] = palette[this.pixelData[offset] & 1];
                ++offset;
            }
        }
        else if (this.encoding == 22018)
        {
            while (filled < total)
            {
                // One byte per pixel, each a direct palette index.
                pixels[filled++] = palette[this.pixelData[offset++] & 0xff];
            }
        }
        return pixels;
    }

    /**
     * Sets textWidth and textHeight for number as drawNumber lays it out, one digit at a time from
     * the lowest. Digit d uses part d + 16, the index that the text routines give to the character
     * '0' + d after subtracting 32.
     */
    private void measureNumber(int number)
    {
        try
        {
            textWidth = 0;
            // A number is one line, so its height is image 0's height.
            textHeight = this.glyphHeights[0] & 0xff;
            int currWidth = 0;
            if (number < 0)
            {
                // Integer.MIN_VALUE stays negative after this negation, so the loop below adds no
                // digits for it.
                number *= -1;
                int partIdx = 13;
                int img = this.partTable[partIdx << 2] & 0xff;
                // The sign uses fixed part 13. Each character advances by charSpacing plus its
                // image width, minus its part's x offset, plus the x offset stored in part 0.
                currWidth = 0
                            + (
                                this.charSpacing
                                + (this.glyphWidths[img] & 0xff) -
                                this.partTable[(partIdx << 2)
                                               + 1] +
                                this.partTable[1]
                            );
            }
            // The loop runs at least once, so 0 measures as one digit. For example, 42 with
            // charSpacing 0, digit images 6 pixels wide and all x offsets 0 measures 12.
            while (number >= 0)
            {
                int idx = number % 10
                          +
                          48 -
                          32;
                number /= 10;
                // Reads part idx directly, while drawNumber draws part partIndex[0] + idx of glyph
                // 0, so the two agree when partIndex[0] is 0.
                int img = this.partTable[idx << 2] & 0xff;
                currWidth += this.charSpacing
                             + (this.glyphWidths[img] & 0xff) -
                             this.partTable[(idx << 2)
                                            + 1] +
                             this.partTable[1];
                if (number == 0)
                {
                    break;
                }
            }
            if (currWidth > textWidth)
            {
                textWidth = currWidth;
            }
            if (textWidth > 0)
            {
                // Removes part 0's x offset that the last advance added. charSpacing stays in the
                // width here, unlike in measureText.
                textWidth -= this.partTable[1];
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // '|' starts a new line, '^' followed by a digit or letter selects the palette.
    final void measureText(String str)
    {
        try
        {
            textWidth = 0;
            textHeight = this.glyphHeights[0] & 0xff;
            int conditionWidth = 0;
            int tempPal = this.currentPalette;
            // rangeStart and rangeEnd limit the measurement to a single wrapped line while
            // drawWrappedLayout is running.
            int start = rangeStart >= 0 ? rangeStart : 0;
            int end = rangeEnd >= 0 ? rangeEnd : str.length();
            for (int idx = start; idx < end; ++idx)
            {
                int encodeType;
                // Only the low byte of each char is used, so characters above 255 alias lower
                // codes.
                if ((encodeType = str.charAt(idx) & 0xff) == 32)
                {
                    // A space advances by image 0's width plus charSpacing and part 0's x offset.
                    conditionWidth += this.charSpacing + (this.glyphWidths[0] & 0xff) + this.partTable[1];
                }
                else if (encodeType == 124)
                {
                    if (conditionWidth > textWidth)
                    {
                        textWidth = conditionWidth;
                    }
                    conditionWidth = 0;
                    this.currentPalette = tempPal;
                    // Each '|' adds one line. With image 0 12 pixels high and lineGap 1, three
                    // lines measure 12 + 13 + 13 = 38.
                    textHeight += this.lineGap + (this.glyphHeights[0] & 0xff);
                }
                else
                {
                    if (encodeType == 128)
                    {
                        encodeType = 179;
                    }
                    else if (128 < encodeType && encodeType <= 175 && encodeType != 161)
                    {
                        // Codes 129..175, except 161, are first moved to code - 128 + 1024 and
                        // then mapped by the table below to glyphs 157..189. For example, 129
                        // gives 1025 and then glyph 187, and 145 gives 1041 and then glyph 157.
                        if (((encodeType = 1025 + (encodeType - 128 - 1))) == 1041)
                        {
                            encodeType = 157;
                        }
                        if (encodeType == 1043)
                        {
                            encodeType = 158;
                        }
                        if (encodeType == 1044)
                        {
                            encodeType = 159;
                        }
                        if (encodeType == 1046)
                        {
                            encodeType = 160;
                        }
                        if (encodeType == 1047)
                        {
                            encodeType = 161;
                        }
                        if (encodeType == 1051)
                        {
                            encodeType = 162;
                        }
                        if (encodeType == 1055)
                        {
                            encodeType = 163;
                        }
                        if (encodeType == 1060)
                        {
                            encodeType = 164;
                        }
                        if (encodeType == 1062)
                        {
                            encodeType = 165;
                        }
                        if (encodeType == 1063)
                        {
                            encodeType = 166;
                        }
                        if (encodeType == 1064)
                        {
                            encodeType = 167;
                        }
                        if (encodeType == 1065)
                        {
                            encodeType = 168;
                        }
                        if (encodeType == 1066)
                        {
                            encodeType = 169;
                        }
                        if (encodeType == 1070)
                        {
                            encodeType = 170;
                        }
                        if (encodeType == 1067)
                        {
                            encodeType = 171;
                        }
                        if (encodeType == 1069)
                        {
                            encodeType = 172;
                        }
                        if (encodeType == 1049)
                        {
                            encodeType = 173;
                        }
                        if (encodeType == 1048)
                        {
                            encodeType = 174;
                        }
                        if (encodeType == 1071)
                        {
                            encodeType = 175;
                        }
                        if (encodeType == 1068)
                        {
                            encodeType = 176;
                        }
                        if (encodeType == 1040)
                        {
                            encodeType = 177;
                        }
                        if (encodeType == 1042)
                        {
                            encodeType = 178;
                        }
                        if (encodeType == 1053)
                        {
                            encodeType = 180;
                        }
                        if (encodeType == 1052)
                        {
                            encodeType = 181;
                        }
                        if (encodeType == 1054)
                        {
                            encodeType = 182;
                        }
                        if (encodeType == 1056)
                        {
                            encodeType = 183;
                        }
                        if (encodeType == 1058)
                        {
                            encodeType = 184;
                        }
                        if (encodeType == 1061)
                        {
                            encodeType = 185;
                        }
                        if (encodeType == 1059)
                        {
                            encodeType = 186;
                        }
                        if (encodeType == 1025)
                        {
                            encodeType = 187;
                        }
                        if (encodeType == 1045)
                        {
                            encodeType = 188;
                        }
                        if (encodeType == 1050)
                        {
                            encodeType = 189;
                        }
                    }
                    else if (encodeType == 94)
                    {
                        // '^' consumes the next character. A digit selects that palette, and a
                        // letter selects letter - 'a' + 10, so "^3" picks 3 and "^b" picks 11. A
                        // '^' at the very end of the string throws, and the exception is caught
                        // below.
                        this.currentPalette = Character.isDigit(str.charAt(++idx)) ?
                                              str.charAt(idx) - '0' : str.charAt(idx) - 97 + 10;
                        // The selector pair adds no width.
                        continue;
                    }
                    else
                    if (encodeType == 123)
                    {
                        // A few single codes have their own glyphs: '{' uses 95, 186 uses 96, '_'
                        // uses 156, ')' uses 152 and 161 uses 63.
                        encodeType = 95;
                    }
                    else if (encodeType >= 191)
                    {
                        // Codes 224 and up are first folded down by 32, and then codes from 191
                        // map to glyphs starting at 64, so 224 and 192 both give glyph 65.
                        if (encodeType >= 224)
                        {
                            encodeType -= 32;
                        }
                        encodeType = encodeType - 191 + 64;
                    }
                    else if (encodeType == 186)
                    {
                        encodeType = 96;
                    }
                    else if (encodeType == 95)
                    {
                        encodeType = 156;
                    }
                    else if (encodeType == 41)
                    {
                        encodeType = 152;
                    }
                    else if (encodeType == 161)
                    {
                        encodeType = 63;
                    }
                    else if (encodeType >= 97)
                    {
                        // Unless upperCaseOnly is set, lowercase shares the uppercase glyphs
                        // here, e.g. 'a' and 'A' both give 33.
                        if (!this.upperCaseOnly)
                        {
                            encodeType = encodeType - 97 + 33;
                        }
                    }
                    else if (encodeType > 32)
                    {
                        // Other printable codes drop by 32, so '!' is glyph 1 and 'A' is glyph 33.
                        // Glyph 0 is the space, whose image width the space advance uses.
                        encodeType -= 32;
                    }
                    // The advance uses the image of the glyph's first part only.
                    int img = this.partTable[this.partIndex[encodeType] << 2] & 0xff;
                    conditionWidth += this.charSpacing
                                      + (this.glyphWidths[img] & 0xff) -
                                      this.partTable[(this.partIndex[encodeType] << 2)
                                                     + 1] +
                                      this.partTable[1];
                }
            }
            if (conditionWidth > textWidth)
            {
                textWidth = conditionWidth;
            }
            if (textWidth > 0)
            {
                // Drops part 0's x offset and the charSpacing added by the last character, so no
                // trailing spacing is counted.
                textWidth -= this.partTable[1];
                textWidth -= this.charSpacing;
            }
            this.currentPalette = tempPal;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws value with its first digit at x and its top at y, unless anchor bits shift it as in
     * measureText-based layout. The digits are parts of glyph 0, and a negative value gets the
     * sign part on the left.
     */
    final void drawNumber(Graphics g, int value, int x, int y, int anchor)
    {
        int negative = 0;
        measureNumber(value);
        if (value < 0)
        {
            value *= -1;
            negative = 1;
        }
        // Subtracts part 0's y offset, which each drawn part adds back from its own record.
        int drawY = y - this.partTable[2];
        // 43 combines MIDP Graphics HCENTER, VCENTER, RIGHT and BOTTOM. RIGHT ends the text at x
        // and HCENTER centres it, so a width of 30 at x 100 starts at 85. BOTTOM and VCENTER move
        // it up by the full height or half of it.
        if ((anchor & 43) != 0)
        {
            if ((anchor & 8) != 0)
            {
                x -= textWidth;
            }
            else if ((anchor & 1) != 0)
            {
                x -= textWidth >> 1;
            }
            if ((anchor & 32) != 0)
            {
                drawY -= textHeight;
            }
            else if ((anchor & 2) != 0)
            {
                drawY -= textHeight >> 1;
            }
        }
        // digits are drawn right to left
        int cursor = x + textWidth;
        int charY = drawY;
        while (value >= 0)
        {
            // Digit d becomes index d + 16, matching measureNumber.
            int idx = value % 10
                      +
                      48 -
                      32;
            value /= 10;
            int img = this.partTable[idx << 2] & 0xff;
            cursor -= this.charSpacing
                      + (this.glyphWidths[img] & 0xff) -
                      this.partTable[(idx << 2)
                                     + 1] +
                      this.partTable[1];
            // Each digit is drawn as part idx of glyph 0, not as glyph idx, with flags 0.
            drawGlyphPart(g, 0, idx, cursor, charY, 0, 0, 0);
            if (value == 0)
            {
                break;
            }
        }
        if (negative != 0)
        {
            // The sign part is drawn to the left of the highest digit, using the advance
            // measureNumber counted for it.
            int partIdx = 13;
            int img = this.partTable[partIdx << 2] & 0xff;
            cursor -= this.charSpacing
                      + (this.glyphWidths[img] & 0xff) -
                      this.partTable[(partIdx << 2)
                                     + 1] +
                      this.partTable[1];
            drawGlyphPart(g, 0, partIdx = 13, cursor, charY, 0, 0, 0);
        }
    }

    /**
     * Draws the current range of str, possibly over several lines, starting at x and y. Each
     * character is drawn with only the first part of its glyph and no transform.
     */
    final void drawTextBox(Graphics g, String str, int x, int y, int flags)
    {
        // x and y are the position of the text; with anchor bits in flags the text is
        // measured first and shifted as in drawNumber. Any exception ends drawing silently.
        try
        {
            int rowHeight = y - this.partTable[2];
            // Only anchored text is measured, and the measured size covers only the current range.
            if ((flags & 43) != 0)
            {
                measureText(str);
                if ((flags & 8) != 0)
                {
                    x -= textWidth;
                }
                else if ((flags & 1) != 0)
                {
                    x -= textWidth >> 1;
                }
                if ((flags & 32) != 0)
                {
                    rowHeight -= textHeight;
                }
                else if ((flags & 2) != 0)
                {
                    rowHeight -= textHeight >> 1;
                }
            }
            int cursor = x;
            int charY = rowHeight;
            int originalPalette = this.currentPalette;
            int start = rangeStart >= 0 ? rangeStart : 0;
            int end = rangeEnd >= 0 ? rangeEnd : str.length();
            for (int idx = start; idx < end; ++idx)
            {
                int encodeType;
                if ((encodeType = str.charAt(idx) & 0xff) == 32)
                {
                    cursor += this.charSpacing + (this.glyphWidths[0] & 0xff) + this.partTable[1];
                }
                else if (encodeType == 124)
                {
                    // A '|' returns to x and drops one line, and the palette in use is recorded in
                    // savedPalette.
                    cursor = x;
                    charY += this.lineGap + (this.glyphHeights[0] & 0xff);
                    this.savedPalette = this.currentPalette;
                }
                else if (encodeType == 94)
                {
                    // Same selector rule as in measureText; the pair draws nothing.
                    this.currentPalette = Character.isDigit(str.charAt(++idx)) ?
                                          str.charAt(idx) - '0' : str.charAt(idx) - 97 + 10;
                }
                else
                {
                    if (encodeType == 123)
                    {
                        // This chain maps more codes than measureText does. Those extra codes get
                        // their own glyphs here but are measured by the general rules there.
                        encodeType = 95;
                    }
                    else if (encodeType == 128)
                    {
                        encodeType = 179;
                    }
                    else if (128 < encodeType && encodeType <= 175 && encodeType != 161)
                    {
                        if (((encodeType = 1025 + (encodeType - 128 - 1))) == 1041)
                        {
                            encodeType = 157;
                        }
                        if (encodeType == 1043)
                        {
                            encodeType = 158;
                        }
                        if (encodeType == 1044)
                        {
                            encodeType = 159;
                        }
                        if (encodeType == 1046)
                        {
                            encodeType = 160;
                        }
                        if (encodeType == 1047)
                        {
                            encodeType = 161;
                        }
                        if (encodeType == 1051)
                        {
                            encodeType = 162;
                        }
                        if (encodeType == 1055)
                        {
                            encodeType = 163;
                        }
                        if (encodeType == 1060)
                        {
                            encodeType = 164;
                        }
                        if (encodeType == 1062)
                        {
                            encodeType = 165;
                        }
                        if (encodeType == 1063)
                        {
                            encodeType = 166;
                        }
                        if (encodeType == 1064)
                        {
                            encodeType = 167;
                        }
                        if (encodeType == 1065)
                        {
                            encodeType = 168;
                        }
                        if (encodeType == 1066)
                        {
                            encodeType = 169;
                        }
                        if (encodeType == 1070)
                        {
                            encodeType = 170;
                        }
                        if (encodeType == 1067)
                        {
                            encodeType = 171;
                        }
                        if (encodeType == 1069)
                        {
                            encodeType = 172;
                        }
                        if (encodeType == 1049)
                        {
                            encodeType = 173;
                        }
                        if (encodeType == 1048)
                        {
                            encodeType = 174;
                        }
                        if (encodeType == 1071)
                        {
                            encodeType = 175;
                        }
                        if (encodeType == 1068)
                        {
                            encodeType = 176;
                        }
                        if (encodeType == 1040)
                        {
                            encodeType = 177;
                        }
                        if (encodeType == 1042)
                        {
                            encodeType = 178;
                        }
                        if (encodeType == 1053)
                        {
                            encodeType = 180;
                        }
                        if (encodeType == 1052)
                        {
                            encodeType = 181;
                        }
                        if (encodeType == 1054)
                        {
                            encodeType = 182;
                        }
                        if (encodeType == 1056)
                        {
                            encodeType = 183;
                        }
                        if (encodeType == 1058)
                        {
                            encodeType = 184;
                        }
                        if (encodeType == 1061)
                        {
                            encodeType = 185;
                        }
                        if (encodeType == 1059)
                        {
                            encodeType = 186;
                        }
                        if (encodeType == 1025)
                        {
                            encodeType = 187;
                        }
                        if (encodeType == 1045)
                        {
                            encodeType = 188;
                        }
                        if (encodeType == 1050)
                        {
                            encodeType = 189;
                        }
                    }
                    else
                    if (encodeType == 161)
                    {
                        encodeType = 63;
                    }
                    else if (encodeType == 220 || encodeType == 252)
                    {
                        encodeType = 94;
                    }
                    else if (encodeType == 95)
                    {
                        encodeType = 156;
                    }
                    else if (encodeType == 191)
                    {
                        encodeType = 154;
                    }
                    else if (encodeType == 41)
                    {
                        encodeType = 152;
                    }
                    else if (encodeType == 223)
                    {
                        encodeType = 153;
                    }
                    else if (encodeType >= 191)
                    {
                        if (encodeType >= 224)
                        {
                            encodeType -= 32;
                        }
                        encodeType = encodeType - 191 + 64;
                    }
                    else if (encodeType == 186)
                    {
                        encodeType = 96;
                    }
                    else if (encodeType == 161)
                    {
                        encodeType = 63;
                    }
                    else if (encodeType >= 97)
                    {
                        // With upperCaseOnly set, 'a' stays 97 and draws glyph 97.
                        if (!this.upperCaseOnly)
                        {
                            encodeType = encodeType - 97 + 33;
                        }
                    }
                    else if (encodeType > 32)
                    {
                        encodeType -= 32;
                    }
                    // The advance uses the same image and offsets as measureText, so measured and
                    // drawn widths agree for the codes both map alike.
                    int img = this.partTable[this.partIndex[encodeType] << 2] & 0xff;
                    drawGlyphPart(g, encodeType, 0, cursor, charY, 0, 0, 0);
                    cursor += this.charSpacing
                              + (this.glyphWidths[img] & 0xff) -
                              this.partTable[(this.partIndex[encodeType] << 2)
                                             + 1] +
                              this.partTable[1];
                }
            }
            // When the range stops at a '|', the palette goes back to the one in effect on entry.
            // Otherwise a '^' selection stays in currentPalette, so the next wrapped line
            // continues in it.
            if (end >= 0 && end < str.length())
            {
                int range;
                if ((range = str.charAt(end) & 0xff) != 124)
                {
                }
                else
                {
                    this.currentPalette = originalPalette;
                }
            }
            return;
        }
        catch (Exception e)
        {
        }
    }

    // Fills wordBreaks with the end index of each line that fits into the given width.
    final void wrapText(String str, int width)
    {
        // A line breaks only at a space seen earlier on that line, so a word wider than width
        // stays on one line. With charSpacing 1, space image 4, letters 6, part 0 offset 0 and
        // width 20, "ab cd" becomes "ab" and "cd", with breaks 2 and 5.
        try
        {
            int lineCount = 0;
            int len = str.length();
            int[] breaks = wordBreaks;
            int cursor = 0;
            int lastSpaceCursor = 0;
            for (int i = 0; i < len; ++i)
            {
                int encodeType;
                if ((encodeType = str.charAt(i) & 0xff) == 32)
                {
                    lastSpaceCursor = cursor;
                    // The candidate break is stored in the slot of the current line and is
                    // overwritten by each later space until the line closes.
                    breaks[lineCount] = i;
                    cursor += this.charSpacing + (this.glyphWidths[0] & 0xff) + this.partTable[1];
                }
                else if (encodeType == 124)
                {
                    cursor = lastSpaceCursor = 0;
                    // '|' closes the line at its own index and starts the next line at width 0.
                    breaks[lineCount++] = i;
                }
                else if (encodeType == 94)
                {
                    // The palette selector and its argument take no width.
                    ++i;
                }
                else
                {
                    if (encodeType == 123)
                    {
                        encodeType = 95;
                    }
                    else if (encodeType == 128)
                    {
                        encodeType = 179;
                    }
                    else if (128 < encodeType && encodeType <= 175 && encodeType != 161)
                    {
                        if (((encodeType = 1025 + (encodeType - 128 - 1))) == 1041)
                        {
                            encodeType = 157;
                        }
                        if (encodeType == 1043)
                        {
                            encodeType = 158;
                        }
                        if (encodeType == 1044)
                        {
                            encodeType = 159;
                        }
                        if (encodeType == 1046)
                        {
                            encodeType = 160;
                        }
                        if (encodeType == 1047)
                        {
                            encodeType = 161;
                        }
                        if (encodeType == 1051)
                        {
                            encodeType = 162;
                        }
                        if (encodeType == 1055)
                        {
                            encodeType = 163;
                        }
                        if (encodeType == 1060)
                        {
                            encodeType = 164;
                        }
                        if (encodeType == 1062)
                        {
                            encodeType = 165;
                        }
                        if (encodeType == 1063)
                        {
                            encodeType = 166;
                        }
                        if (encodeType == 1064)
                        {
                            encodeType = 167;
                        }
                        if (encodeType == 1065)
                        {
                            encodeType = 168;
                        }
                        if (encodeType == 1066)
                        {
                            encodeType = 169;
                        }
                        if (encodeType == 1070)
                        {
                            encodeType = 170;
                        }
                        if (encodeType == 1067)
                        {
                            encodeType = 171;
                        }
                        if (encodeType == 1069)
                        {
                            encodeType = 172;
                        }
                        if (encodeType == 1049)
                        {
                            encodeType = 173;
                        }
                        if (encodeType == 1048)
                        {
                            encodeType = 174;
                        }
                        if (encodeType == 1071)
                        {
                            encodeType = 175;
                        }
                        if (encodeType == 1068)
                        {
                            encodeType = 176;
                        }
                        if (encodeType == 1040)
                        {
                            encodeType = 177;
                        }
                        if (encodeType == 1042)
                        {
                            encodeType = 178;
                        }
                        if (encodeType == 1053)
                        {
                            encodeType = 180;
                        }
                        if (encodeType == 1052)
                        {
                            encodeType = 181;
                        }
                        if (encodeType == 1054)
                        {
                            encodeType = 182;
                        }
                        if (encodeType == 1056)
                        {
                            encodeType = 183;
                        }
                        if (encodeType == 1058)
                        {
                            encodeType = 184;
                        }
                        if (encodeType == 1061)
                        {
                            encodeType = 185;
                        }
                        if (encodeType == 1059)
                        {
                            encodeType = 186;
                        }
                        if (encodeType == 1025)
                        {
                            encodeType = 187;
                        }
                        if (encodeType == 1045)
                        {
                            encodeType = 188;
                        }
                        if (encodeType == 1050)
                        {
                            encodeType = 189;
                        }
                    }
                    else
                    if (encodeType == 161)
                    {
                        encodeType = 63;
                    }
                    else if (encodeType == 220 || encodeType == 252)
                    {
                        encodeType = 94;
                    }
                    else if (encodeType == 95)
                    {
                        encodeType = 156;
                    }
                    else if (encodeType == 191)
                    {
                        encodeType = 154;
                    }
                    else if (encodeType == 41)
                    {
                        encodeType = 152;
                    }
                    else if (encodeType == 223)
                    {
                        encodeType = 153;
                    }
                    else if (encodeType >= 191)
                    {
                        if (encodeType >= 224)
                        {
                            encodeType -= 32;
                        }
                        encodeType = encodeType - 191 + 64;
                    }
                    else if (encodeType == 186)
                    {
                        encodeType = 96;
                    }
                    else if (encodeType == 161)
                    {
                        encodeType = 63;
                    }
                    else if (encodeType >= 97)
                    {
                        if (!this.upperCaseOnly)
                        {
                            encodeType = encodeType - 97 + 33;
                        }
                    }
                    else if (encodeType > 32)
                    {
                        encodeType -= 32;
                    }
                    int img = this.partTable[this.partIndex[encodeType] << 2] & 0xff;
                    if ((cursor += this.charSpacing
                                   + (this.glyphWidths[img] & 0xff) -
                                   this.partTable[(this.partIndex[encodeType] << 2)
                                                  + 1] +
                                   this.partTable[1]) > width)
                    {
                        // A lastSpaceCursor of 0 also covers a space at the very start of a line,
                        // which does not count as a break point.
                        if (lastSpaceCursor != 0)
                        {
                            // The line closes at the last space, whose index is already in breaks,
                            // and the cursor keeps the width measured after that space. In the
                            // example, 'c' pushes the cursor to 26, which restarts at 26 - 14 - 1
                            // = 11.
                            cursor = cursor - lastSpaceCursor - this.charSpacing - this.partTable[1];
                            lastSpaceCursor = 0;
                            ++lineCount;
                        }
                    }
                }
            }
            // The final line always ends at the string length, so wordBreakCount is at least 1.
            // More than 200 lines overrun wordBreaks, and that exception is caught with the count
            // left unchanged.
            breaks[lineCount++] = len;
            wordBreakCount = lineCount;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current range like drawTextBox, with three differences. It uses a shorter mapping
     * table, so '_' becomes glyph 125. The palette resets to its entry value at every '|'.
     * partType is passed as the draw flags of each character.
     */
    final void drawTextAligned(Graphics g, String str, int x, int y, int flags, int partType)
    {
        try
        {
            int rowHeight = y - this.partTable[2];
            if ((flags & 43) != 0)
            {
                measureText(str);
                if ((flags & 8) != 0)
                {
                    x -= textWidth;
                }
                else if ((flags & 1) != 0)
                {
                    x -= textWidth >> 1;
                }
                if ((flags & 32) != 0)
                {
                    rowHeight -= textHeight;
                }
                else if ((flags & 2) != 0)
                {
                    rowHeight -= textHeight >> 1;
                }
            }
            int cursor = x;
            int charY = rowHeight;
            int originalPalette = this.currentPalette;
            int start = rangeStart >= 0 ? rangeStart : 0;
            int end = rangeEnd >= 0 ? rangeEnd : str.length();
            for (int idx = start; idx < end; ++idx)
            {
                int encodeType;
                if ((encodeType = str.charAt(idx) & 0xff) == 32)
                {
                    cursor += this.charSpacing + (this.glyphWidths[0] & 0xff) + this.partTable[1];
                }
                else if (encodeType == 124)
                {
                    cursor = x;
                    charY += this.lineGap + (this.glyphHeights[0] & 0xff);
                    // Each '|' line starts again in the palette that was in effect on entry.
                    this.currentPalette = originalPalette;
                }
                else if (encodeType == 94)
                {
                    this.currentPalette = Character.isDigit(str.charAt(++idx)) ?
                                          str.charAt(idx) - '0' : str.charAt(idx) - 97 + 10;
                }
                else
                {
                    if (encodeType == 123)
                    {
                        encodeType = 95;
                    }
                    else if (encodeType == 95)
                    {
                        encodeType = 125;
                    }
                    else if (encodeType >= 191)
                    {
                        if (encodeType >= 224)
                        {
                            encodeType -= 32;
                        }
                        encodeType = encodeType - 191 + 64;
                    }
                    else if (encodeType == 186)
                    {
                        encodeType = 96;
                    }
                    else if (encodeType == 161)
                    {
                        encodeType = 63;
                    }
                    else if (encodeType >= 97)
                    {
                        if (!this.upperCaseOnly)
                        {
                            encodeType = encodeType - 97 + 33;
                        }
                    }
                    else if (encodeType > 32)
                    {
                        encodeType -= 32;
                    }
                    int img = this.partTable[this.partIndex[encodeType] << 2] & 0xff;
                    int partIdx = 0;
                    // With partType 1, drawGlyphPart mirrors the part and subtracts the image
                    // width, so adding that width here keeps the mirrored character in the same
                    // box as an unmirrored one.
                    if (partType == 1)
                    {
                        partIdx = (this.partIndex[encodeType] + partIdx) << 2;
                        int w = this.partTable[partIdx] & 0xff;
                        drawGlyphPart(g, encodeType, 0, cursor + (this.glyphWidths[w] & 0xff), charY, partType, 0, 0);
                    }
                    else
                    {
                        drawGlyphPart(g, encodeType, 0, cursor, charY, partType, 0, 0);
                    }
                    cursor += this.charSpacing
                              + (this.glyphWidths[img] & 0xff) -
                              this.partTable[(this.partIndex[encodeType] << 2)
                                             + 1] +
                              this.partTable[1];
                }
            }
            // The palette is always restored, so '^' selections do not outlast the call.
            this.currentPalette = originalPalette;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    final int drawWrappedText(Graphics g, String str, int x, int y, int width, int height, int scrollY,
                              boolean allowScroll)
    {
        // Uses anchor 17, HCENTER | TOP, so each line is centred on x and the block is centred on
        // y.
        return drawWrappedLayout(g, str, x, y, width, height, scrollY, allowScroll, 17);
    }

    /**
     * Wraps str to width and draws the lines that fall inside a box height pixels tall, clipped on
     * g. Each line is drawn through rangeStart, rangeEnd and drawTextBox, and the return value
     * tells the caller how scrolling stands.
     */
    final int drawWrappedLayout(Graphics g, String str, int x, int y, int width, int height, int scrollY,
                                boolean allowScroll, int anchor)
    {
        int scrollPadding;
        if (!layoutCached)
        {
            wrapText(str, width);

        }
        if (allowScroll)
        {
            // While scrollY is below this padding, the text holds still before scrolling starts.
            scrollPadding = 7;
        }
        else
        {
            scrollPadding = 0;
        }
        int textX;
        int clipY;
        // With HCENTER the box is centered on x horizontally and on y vertically; with
        // RIGHT it ends at x.
        if ((anchor & 1) > 0)
        {
            textX = x - (width >> 1);
            clipY = y - (height >> 1);
        }
        else if ((anchor & 8) > 0)
        {
            textX = x - width;
            clipY = y;
        }
        else
        {
            textX = x;
            clipY = y;
        }
        int numLines = wordBreakCount;
        int[] lineBuffer = wordBreaks;
        int currentLine = 0;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // The clip reaches 4 pixels above the box and 1 below it, and the caller's clip is put
        // back on exit.
        g.setClip(textX, clipY - 4, width, height + 5);
        int lineHeight;
        lineHeight = this.lineGap + (this.glyphHeights[0] & 0xff);
        // Despite its name, this is the text's height in pixels: each line counts lineGap plus
        // image 0's height, minus one trailing gap. Three lines of 12 with a gap of 1 give 38.
        int totalLines = lineHeight * numLines - this.lineGap;
        // Centred text moves up by half its height, or by half the box when it does not fit, so
        // short text sits in the middle of the box.
        if ((anchor & 1) > 0)
        {
            if (totalLines >= height)
            {
                y -= height >> 1;
            }
            else
            {
                y -= totalLines >> 1;
            }
        }
        if (totalLines >= height && scrollY >= scrollPadding)
        {
            // wrap the scroll offset so the text repeats
            int scrollAdjust = -(scrollY - scrollPadding) * 1;
            // The text scrolls up one pixel per unit of scrollY past the padding and wraps every
            // totalLines + height pixels. With totalLines 100, height 40 and padding 7, scrollY
            // 157 gives -150, which becomes -10.
            for (; scrollAdjust < -totalLines; scrollAdjust += totalLines + height)
            {
            }
            ;
            y += scrollAdjust;
        }
        int start;
        // Index of the first line that may reach into the clip. With clipY 50, lineHeight 10 and y
        // 0 it is (50 - 10 - 0) / 10 = 4, drawn at y 40.
        if ((start = (clipY - lineHeight - y) / lineHeight) < 0)
        {
            start = 0;
        }
        int lineY = y + start * lineHeight;
        this.savedPalette = this.currentPalette;
        for (int line = start; line < numLines; ++line)
        {
            // Each line starts after the break character that ended the previous line, so that
            // space or '|' is never drawn.
            rangeStart = line > 0 ? lineBuffer[line - 1] + 1 : 0;
            rangeEnd = lineBuffer[line];
            // Visibility allows the same one-line margin above the box that the start index uses.
            if (lineY >= clipY - lineHeight && lineY < clipY + height)
            {
                // A line that follows a hard '|' break starts in savedPalette before the backward
                // scan runs.
                if (line > 0 && str.charAt(lineBuffer[line - 1]) == 124)
                {
                    this.currentPalette = this.savedPalette;
                }
                // pick up the palette selected earlier on the same line
                for (int i = rangeStart; i >= 0 && i < str.length();
                        --i)
                {
                    int encodeType;
                    if ((encodeType = str.charAt(i) & 0xff) == 94)
                    {
                        this.currentPalette = Character.isDigit(str.charAt(i + 1)) ? str.charAt(i + 1) - 48 : str.charAt(i + 1) - 97 + 10;
                        break;
                    }
                    if (encodeType == 124)
                    {
                        break;
                    }
                }
                // drawTextBox gets x and the anchor, not textX, so with HCENTER each line is
                // measured and centred on x by itself.
                drawTextBox(g, str, x, lineY, anchor);
            }
            // Drawing stops at the first line that starts below the box.
            if ((lineY += lineHeight) >= clipY + height)
            {
                break;
            }
        }
        this.currentPalette = this.savedPalette;
        // Resetting the range makes later text calls cover whole strings again.
        rangeStart = rangeEnd = -1;
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        // Without scrolling, the result is totalLines - scrollY. While the text is scrolling it is
        // 1. Otherwise it is totalLines - height, which is negative when the text fits, and 60 for
        // totalLines 100 and height 40 while scrollY is still under the padding.
        if (!allowScroll)
        {
            return totalLines - scrollY;
        }
        if (totalLines >= height && scrollY >= scrollPadding)
        {
            return 1;
        }
        return totalLines - height;
    }

    /**
     * Asks the VM to collect and then yields up to ten times, returning early as soon as free
     * memory reads lower than it did before the request.
     */
    static void collectGarbage()
    {
        long mem = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int pass = 0; pass < 10; ++pass)
        {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < mem)
            {
                return;
            }
        }
    }
}
