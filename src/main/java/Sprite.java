import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite: module images per palette, frames built from pieces of those images, and animations
 * as lists of frames with durations.
 *
 * Binary format read by load (all numbers little-endian; s16 signed, u8/u16 unsigned):
 *   u8 moduleCount; per module: u16 width, u16 height
 *   u8 paletteCount; per palette, per module: u8 rectCount, then per rect
 *       s16 x, s16 y, u16 w, u16 h, u32 ARGB colour (the module image is built from these boxes
 *       on a transparent ground)
 *   u16 frameCount; per frame:
 *       u8 pieceCount; per piece: u8 module, u16 srcX, u16 srcY, u16 w, u16 h, s16 dx, s16 dy
 *           (the region of the module image drawn with its top left at dx, dy from the origin)
 *       three rects, s16 left, top, right, bottom from the origin: selector 0 (hitbox),
 *           1 (probeRight) and -1 (probeLeft)
 *   u16 animationCount; per animation: u8 length; per step: u16 frame, u8 duration
 *       (duration 0 holds the frame)
 * Flags bit 0 mirrors horizontally and bit 1 vertically, about the origin; other bits are ignored.
 */
final class Sprite {
    /** images[palette][module]; built by buildImages, or on the first draw that needs one. */
    Image[][] images;
    int currentPalette;
    /** One entry per animation: frame, duration pairs. */
    short[][] sequences;

    private int[] moduleWidth;
    private int[] moduleHeight;
    private int[][] moduleRects;
    private short[][] pieces;
    private short[][] rects;

    private byte[] data;
    private int pos;

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        // Java evaluates the left u8() first, so the low byte comes first: bytes 0x34, 0x12 give
        // 0x1234.
        return u8() | u8() << 8;
    }

    private int s16() {
        // The cast sign-extends the 16 bits: 0xFFFF gives -1 and 0x7FFF stays 32767.
        return (short) u16();
    }

    final void load(byte[] source, int offset) {
        data = source;
        pos = offset;
        int modules = u8();
        moduleWidth = new int[modules];
        moduleHeight = new int[modules];
        for (int m = 0; m < modules; m++) {
            moduleWidth[m] = u16();
            moduleHeight[m] = u16();
        }
        int palettes = u8();
        // Rect lists are palette-major, matching file order: the list for palette p, module m sits
        // at p * modules + m.
        moduleRects = new int[palettes * modules][];
        for (int i = 0; i < moduleRects.length; i++) {
            int[] list = new int[u8() * 5];
            for (int r = 0; r < list.length; r += 5) {
                list[r] = s16();
                list[r + 1] = s16();
                list[r + 2] = u16();
                list[r + 3] = u16();
                // Two u16 reads rebuild the u32 low half first. A colour with the top bit set
                // comes out as a negative int, which is still the right ARGB bit pattern.
                list[r + 4] = u16() | u16() << 16;
            }
            moduleRects[i] = list;
        }
        images = new Image[palettes][modules];
        int frames = u16();
        pieces = new short[frames][];
        // Twelve shorts per frame hold three rects of four values: hitbox at 0, probeRight at 4
        // and probeLeft at 8.
        rects = new short[frames][12];
        for (int f = 0; f < frames; f++) {
            short[] list = new short[u8() * 7];
            for (int p = 0; p < list.length; p += 7) {
                // Piece layout is 7 shorts: module, srcX, srcY, w, h, dx, dy. Slot 0 is read as
                // u8, so it stays 0..255.
                list[p] = (short) u8();
                for (int k = 1; k < 5; k++) {
                    list[p + k] = (short) u16();
                }
                list[p + 5] = (short) s16();
                list[p + 6] = (short) s16();
            }
            pieces[f] = list;
            for (int k = 0; k < 12; k++) {
                rects[f][k] = (short) s16();
            }
        }
        sequences = new short[u16()][];
        for (int a = 0; a < sequences.length; a++) {
            short[] steps = new short[u8() * 2];
            for (int s = 0; s < steps.length; s += 2) {
                steps[s] = (short) u16();
                steps[s + 1] = (short) u8();
            }
            sequences[a] = steps;
        }
        // Only the reference is dropped; pos is left past the end of this sprite's data.
        data = null;
    }

    /** Builds the images of one palette for modules first..last (-1: to the last module). */
    final void buildImages(int palette, int first, int last, int unused) {
        // A negative last means "to the last module". The first bound is used as given.
        if (last < 0) {
            last = moduleWidth.length - 1;
        }
        for (int m = first; m <= last; m++) {
            image(palette, m);
        }
    }

    /** Drops the boxes the images are built from; images already built stay. */
    final void releaseSource() {
        moduleRects = null;
    }

    private Image image(int palette, int module) {
        // After releaseSource, an image that was never built stays null, and drawFrame skips its
        // pieces.
        if (images[palette][module] == null && moduleRects != null) {
            int w = moduleWidth[module];
            int h = moduleHeight[module];
            int[] argb = new int[w * h];
            int[] list = moduleRects[palette * moduleWidth.length + module];
            for (int r = 0; r < list.length; r += 5) {
                // Boxes are clipped to the module bounds, so boxes with negative x or y, or
                // running past the edge, are cut rather than overflowing argb. Later boxes
                // overwrite earlier ones where they overlap.
                for (int y = Math.max(0, list[r + 1]); y < Math.min(h, list[r + 1] + list[r + 3]); y++) {
                    for (int x = Math.max(0, list[r]); x < Math.min(w, list[r] + list[r + 2]); x++) {
                        argb[y * w + x] = list[r + 4];
                    }
                }
            }
            // Pixels no box covers stay 0, and with processAlpha true they are transparent.
            images[palette][module] = Image.createRGBImage(argb, w, h, true);
        }
        return images[palette][module];
    }

    final int drawFrame(Graphics g, int frame, int x, int y, int flags) {
        return drawFrame(g, frame, x, y, flags, 0, 0);
    }

    /** Draws a frame with its origin at (x - offX, y - offY). */
    final int drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY) {
        // A frame outside 0..frameCount-1 draws nothing. Both paths return 0.
        if (frame < 0 || frame >= pieces.length) {
            return 0;
        }
        short[] list = pieces[frame];
        x -= offX;
        y -= offY;
        for (int p = 0; p < list.length; p += 7) {
            Image img = image(currentPalette, list[p]);
            if (img == null) {
                continue;
            }
            int w = list[p + 3];
            int h = list[p + 4];
            // Mirroring maps a piece spanning dx..dx+w to -dx-w..-dx. For example, dx 4 and w 10
            // gives -14, so the piece ends at -4.
            int dx = (flags & 1) != 0 ? -list[p + 5] - w : list[p + 5];
            int dy = (flags & 2) != 0 ? -list[p + 6] - h : list[p + 6];
            // The values are the MIDP transforms: 2 is TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180
            // (a vertical flip). Both flags together give 3, which is TRANS_ROT180.
            int transform = ((flags & 1) != 0 ? 2 : 0) | ((flags & 2) != 0 ? 1 : 0);
            // 20 is Graphics.TOP | Graphics.LEFT, so (x + dx, y + dy) is the region's top left
            // after the transform.
            g.drawRegion(img, list[p + 1], list[p + 2], w, h, transform, x + dx, y + dy, 20);
        }
        return 0;
    }

    final int getFrameCount(int anim) {
        // Each step takes two shorts, so a sequence of length 6 has 3 frames.
        return sequences[anim].length >> 1;
    }

    final int getFrameDuration(int anim, int aframe) {
        // Durations sit at odd indices, after the frame of the same step.
        return sequences[anim][(aframe << 1) + 1];
    }

    final int drawAnimationFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int offX, int offY) {
        return drawFrame(g, sequences[anim][aframe << 1], x, y, flags, offX, offY);
    }

    final int drawAnim(Graphics g, int anim, int x, int y, int flags) {
        // Only the first step's frame is drawn; durations play no part here.
        return drawFrame(g, sequences[anim][0], x, y, flags);
    }

    /** Writes rect sel (0, 1 or -1) of a frame as left, top, right, bottom, mirrored by flags. */
    final void getFrameRect(int[] out, int frame, int sel, int flags, int offX, int offY) {
        // Any sel other than 0 or 1 reads the third rect.
        int k = sel == 0 ? 0 : sel == 1 ? 4 : 8;
        short[] r = rects[frame];
        // Mirroring swaps the edges so left stays below right: left -5, right 10 becomes -10, 5.
        out[0] = (flags & 1) != 0 ? -r[k + 2] : r[k];
        out[2] = (flags & 1) != 0 ? -r[k] : r[k + 2];
        out[1] = (flags & 2) != 0 ? -r[k + 3] : r[k + 1];
        out[3] = (flags & 2) != 0 ? -r[k + 1] : r[k + 3];
        // Offsets are subtracted after mirroring, so they are never mirrored themselves.
        out[0] -= offX;
        out[2] -= offX;
        out[1] -= offY;
        out[3] -= offY;
    }

    final void getAnimFrameRect(int[] out, int anim, int aframe, int sel, int flags, int offX, int offY) {
        getFrameRect(out, sequences[anim][aframe << 1], sel, flags, offX, offY);
    }

    /** The hitbox of the animation's first frame. */
    final void getAnimRect(int[] out, int anim, int flags) {
        getFrameRect(out, sequences[anim][0], 0, flags, 0, 0);
    }
}
