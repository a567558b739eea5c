/*
 * Parses one packed sheet into tables, then draws only from those tables. loadData builds four
 * images per module and the bounds of each frame. drawFrame places the module images of a frame's
 * parts. The text methods map characters to group 0 frames, and placeSprite with drawAt steps
 * through a timed animation across calls. loadData must run before any drawing method. It stores
 * the chosen palette's chunks in GameCanvas's static slots before the images are built with that
 * palette number. busy is static, so every sheet shares it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet and bitmap font, built from one pack entry. Modules are small indexed pictures,
 * frames place modules around a reference point, and groups list frames (font glyphs, extra
 * elements, animation steps).
 *
 * Byte layout of a sheet; multi-byte numbers are little-endian:
 * <pre>
 * u8  paletteCount
 *     per palette: u8 colourCount (1..255), then colourCount x (u8 R, u8 G, u8 B).
 *     Colour index 0 is transparent.
 * u16 moduleCount
 *     per module: u8 width, u8 height, then width * height bytes, one palette index per pixel,
 *     rows top to bottom. The PNG built for a module must fit GameCanvas.pngBuffer (3072 bytes):
 *     width * height + height + 4 * colourCount + 92 &lt;= 3072.
 * u16 frameCount
 *     per frame: u8 partCount, then per part: u16 module, s16 dx, s16 dy, u8 flags (0..3).
 *     dx, dy is the top-left of the part relative to the frame's reference point.
 * u8  groupCount
 *     per group: u16 elementCount, then per element: u16 frame, u8 ticks (the drawAt calls the
 *     element is shown for in a placed animation).
 * </pre>
 * Flags 1 mirror left-right around the reference point (a part at dx of width w lands at
 * x - dx - w), 2 flip top-bottom, 3 both: the codes of GameCanvas.createPaletteImage.
 *
 * A font sheet has a charset: group 0 element i is the glyph of charset.charAt(i), with its part
 * at 0, 0. A character advances by its glyph's frame width + 1. A space, or any character not in
 * the charset, advances as glyph 0 and draws nothing. Groups 1.. hold the other elements.
 */
public final class SpriteSheet {
    /**
     * True while a placed animation plays; placeSprite sets it and drawAt clears it after the last
     * element.
     */
    public static boolean busy = false;
    // Glyph order of a font, or null for a picture sheet.
    private String charset;
    private int[] moduleWidths;
    private int[] moduleHeights;
    // Per module, its image for each of the flags 0..3.
    private Image[][] moduleImages;
    // Per frame and part: module, position and flags.
    private int[][] partModules;
    private int[][] partX;
    private int[][] partY;
    private int[][] partFlags;
    // Bounding-box size of each frame.
    private int[] frameWidths;
    private int[] frameHeights;
    // Per group and element: frame and ticks.
    private int[][] groupFrames;
    private int[][] groupTicks;
    // The placed animation: group, position, current element and the ticks it has been shown.
    private int animGroup;
    private int animX;
    private int animY;
    private int animElement;
    private int animTick;

    public SpriteSheet(String charset) {
        this.charset = charset;
    }

    /**
     * Reads the sheet from data and builds its module images with palette number palette of the
     * sheet, which also goes into GameCanvas.paletteChunks[palette]. The callers pass 1 and false for
     * a and b, which are not used.
     */
    public void loadData(byte[] data, int palette, int a, boolean b) {
        int offset = 0;
        // Every palette is stepped over to reach the module data, but only the one numbered
        // palette is turned into chunks.
        int paletteCount = data[offset++] & 255;
        byte[] chunks = null;
        for (int i = 0; i < paletteCount; i++) {
            int colours = data[offset++] & 255;
            if (i == palette) {
                chunks = buildPaletteChunks(data, offset, colours);
            }
            offset += 3 * colours;
        }
        // Grows the shared slot array to reach index palette and copies the old slots, so palettes
        // stored by other sheets survive. For example, a length of 1 and a palette of 2 give 3
        // slots.
        if (GameCanvas.paletteChunks == null || GameCanvas.paletteChunks.length <= palette) {
            byte[][] slots = new byte[palette + 1][];
            if (GameCanvas.paletteChunks != null) {
                System.arraycopy(GameCanvas.paletteChunks, 0, slots, 0, GameCanvas.paletteChunks.length);
            }
            GameCanvas.paletteChunks = slots;
        }
        // palette must be below paletteCount, or chunks stays null and chunks.length throws.
        // paletteLength keeps the length from the sheet loaded last: 16 colours give 4 * 16 + 24 =
        // 88.
        GameCanvas.paletteChunks[palette] = chunks;
        GameCanvas.paletteLength = chunks.length;

        int moduleCount = readShort(data, offset);
        offset += 2;
        moduleWidths = new int[moduleCount];
        moduleHeights = new int[moduleCount];
        // One image per flag code is made up front, so drawFrame only picks an image and never
        // transforms pixels while drawing.
        moduleImages = new Image[moduleCount][4];
        for (int m = 0; m < moduleCount; m++) {
            int width = data[offset++] & 255;
            int height = data[offset++] & 255;
            byte[] pixels = new byte[width * height];
            System.arraycopy(data, offset, pixels, 0, pixels.length);
            offset += pixels.length;
            moduleWidths[m] = width;
            moduleHeights[m] = height;
            for (int flags = 0; flags < 4; flags++) {
                moduleImages[m][flags] = GameCanvas.createPaletteImage(palette, false, pixels, width, height, flags);
            }
        }

        int frameCount = readShort(data, offset);
        offset += 2;
        partModules = new int[frameCount][];
        partX = new int[frameCount][];
        partY = new int[frameCount][];
        partFlags = new int[frameCount][];
        frameWidths = new int[frameCount];
        frameHeights = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            int parts = data[offset++] & 255;
            partModules[f] = new int[parts];
            partX[f] = new int[parts];
            partY[f] = new int[parts];
            partFlags[f] = new int[parts];
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int p = 0; p < parts; p++) {
                int module = readShort(data, offset);
                // The cast sign-extends the 16-bit value, so bytes FE FF give -2 and parts can sit
                // left of or above the reference point.
                int x = (short) readShort(data, offset + 2);
                int y = (short) readShort(data, offset + 4);
                partModules[f][p] = module;
                partX[f][p] = x;
                partY[f][p] = y;
                partFlags[f][p] = data[offset + 6] & 3;
                offset += 7;
                // The first part sets all four edges, so the box holds only the parts and not the
                // reference point. Parts at x 4 of width 8 and at x -2 of width 3 give left -2,
                // right 12 and width 14. A frame with no parts is 0 by 0.
                if (p == 0 || x < left) {
                    left = x;
                }
                if (p == 0 || y < top) {
                    top = y;
                }
                // module indexes into the module tables read above, so it must be below
                // moduleCount.
                if (p == 0 || x + moduleWidths[module] > right) {
                    right = x + moduleWidths[module];
                }
                if (p == 0 || y + moduleHeights[module] > bottom) {
                    bottom = y + moduleHeights[module];
                }
            }
            frameWidths[f] = right - left;
            frameHeights[f] = bottom - top;
        }

        int groupCount = data[offset++] & 255;
        groupFrames = new int[groupCount][];
        groupTicks = new int[groupCount][];
        for (int g = 0; g < groupCount; g++) {
            int elements = readShort(data, offset);
            offset += 2;
            groupFrames[g] = new int[elements];
            groupTicks[g] = new int[elements];
            for (int e = 0; e < elements; e++) {
                groupFrames[g][e] = readShort(data, offset);
                groupTicks[g][e] = data[offset + 2] & 255;
                offset += 3;
            }
        }
    }

    /**
     * Draws frame with its reference point at (x + dx, y + dy), mirrored and flipped by flags.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        int[] modules = partModules[frame];
        for (int p = 0; p < modules.length; p++) {
            int module = modules[p];
            int partLeft = partX[frame][p];
            int partTop = partY[frame][p];
            // Mirrors the part around the reference point. For dx 3 and width 10, partLeft becomes
            // -13, so the part spans -13..-3, the mirror of 3..13.
            if ((flags & 1) != 0) {
                partLeft = -partLeft - moduleWidths[module];
            }
            if ((flags & 2) != 0) {
                partTop = -partTop - moduleHeights[module];
            }
            // XOR joins the part's own flags with the frame-wide flags. A part stored mirrored (1)
            // and drawn mirrored (1) uses the image for 0, the unmirrored one.
            g.drawImage(moduleImages[module][(partFlags[frame][p] ^ flags) & 3], x + dx + partLeft, y + dy + partTop,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawFrameEx(Graphics g, int group, int index, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, groupFrames[group][index], x, y, flags, dx, dy);
    }

    // One line of text with its top-left at (x, y).
    public void drawString(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            // indexOf gives -1 for a character missing from the charset; it draws nothing but
            // still advances by glyph 0's width.
            int glyph = charset.indexOf(text.charAt(i));
            if (glyph >= 0) {
                drawFrame(g, groupFrames[0][glyph], x, y, 0, 0, 0);
            } else {
                glyph = 0;
            }
            x += frameWidths[groupFrames[0][glyph]] + 1;
        }
    }

    // The advances of all characters less the gap after the last one.
    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = charset.indexOf(text.charAt(i));
            if (glyph < 0) {
                glyph = 0;
            }
            width += frameWidths[groupFrames[0][glyph]] + 1;
        }
        // Removes the one-pixel gap after the last character. Glyphs 5 and 3 wide give 6 + 4 = 10,
        // then 9; an empty text gives 0.
        return width > 0 ? width - 1 : 0;
    }

    /**
     * Splits text at spaces into lines no wider than width; a word wider than width gets a line
     * of its own. Each '^' ends the line, so "^" at the start or "^ ^" gives an empty line.
     */
    public String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        int length = text.length();
        // The loop runs to length inclusive, so the last word is handled by the same code as a
        // word before a '^'.
        for (int i = 0; i <= length; i++) {
            // The end of the text ends the last line like a '^'.
            char c = i < length ? text.charAt(i) : '^';
            if (c != ' ' && c != '^') {
                continue;
            }
            // Skipped when two separators are adjacent, so repeated spaces add no empty words.
            if (i > start) {
                String word = text.substring(start, i);
                // The first word of a line is taken whatever its width, which is how an over-wide
                // word gets a line of its own. With a width that fits "AB" but not "AB CD", "AB
                // CD" gives ["AB", "CD"].
                if (line.length() == 0) {
                    line = word;
                } else if (stringWidth(line + " " + word) <= width) {
                    line = line + " " + word;
                } else {
                    lines.addElement(line);
                    line = word;
                }
            }
            start = i + 1;
            if (c == '^') {
                // A text ending in '^' also ends the line at the text's end, so "A^" gives ["A",
                // ""].
                lines.addElement(line);
                line = "";
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps text to w and draws its lines lineHeight apart. anchor takes Graphics bits: HCENTER
     * centres each line in x..x+w (else it starts at x), VCENTER centres the lines in y..y+h (on y
     * when h is 0, else they start at y).
     */
    public void drawStringInRect(Graphics g, String text, int x, int y, int w, int h, int lineHeight, int anchor) {
        String[] lines = wrapText(text, w);
        if ((anchor & Graphics.VCENTER) != 0) {
            // With h 40 and 3 lines of 12, y moves down (40 - 36) >> 1 = 2. With h 0 it moves up
            // 18, which centres the block on y. The arithmetic shift rounds toward minus infinity,
            // so -5 >> 1 is -3.
            y += (h - lines.length * lineHeight) >> 1;
        }
        for (int i = 0; i < lines.length; i++) {
            if ((anchor & Graphics.HCENTER) != 0) {
                drawString(g, lines[i], x + ((w - stringWidth(lines[i])) >> 1), y);
            } else {
                drawString(g, lines[i], x, y);
            }
            y += lineHeight;
        }
    }

    // Width of the given element of group 0.
    public int frameWidth(int element) {
        // For a font, element is the glyph index, the position of the character in charset.
        return frameWidths[groupFrames[0][element]];
    }

    public int frameHeight(int element) {
        return frameHeights[groupFrames[0][element]];
    }

    // Starts group anim as an animation with its reference point at (x, y).
    public void placeSprite(int anim, int x, int y) {
        // Restarts from the first element even if an animation is playing. busy is static, so any
        // sheet's placeSprite sets it and any sheet's drawAt can clear it.
        animGroup = anim;
        animX = x;
        animY = y;
        animElement = 0;
        animTick = 0;
        busy = true;
    }

    /**
     * Draws the current element of the placed animation offset by (dx, dy) and counts one tick.
     * After the last element's ticks busy goes false and the last element stays.
     */
    public void drawAt(Graphics g, int dx, int dy) {
        drawFrame(g, groupFrames[animGroup][animElement], animX + dx, animY + dy, 0, 0, 0);
        // With ticks 3 the element is drawn on three calls and then advances. A ticks value of 0
        // acts like 1, since the check follows the increment.
        if (++animTick >= groupTicks[animGroup][animElement]) {
            animTick = 0;
            if (animElement + 1 < groupFrames[animGroup].length) {
                animElement++;
            } else {
                // animElement is left on the last element, so later calls keep drawing it and set
                // busy false again each time.
                busy = false;
            }
        }
    }

    private static int readShort(byte[] data, int offset) {
        // Unsigned, 0..65535: bytes 34 12 give 0x1234.
        return data[offset] & 255 | (data[offset + 1] & 255) << 8;
    }

    // Big-endian, as PNG numbers are.
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * The PLTE and tRNS chunks that createPaletteImage copies after IHDR: the colours of one
     * palette, index 0 transparent and the others opaque. The chunk types come from bytes 4..11
     * of the PNG template GameCanvas.pngTemplate, the CRCs from GameCanvas.crc32 over type and data.
     */
    private static byte[] buildPaletteChunks(byte[] data, int offset, int colours) {
        // The PLTE chunk is 4 length + 4 type + 3c colours + 4 CRC. The tRNS chunk is 4 + 4 + c
        // alphas + 4. Together that makes 4c + 24 bytes, so 16 colours give 88.
        byte[] chunks = new byte[4 * colours + 24];
        int length = 3 * colours;
        writeInt(chunks, 0, length);
        System.arraycopy(GameCanvas.pngTemplate, 4, chunks, 4, 4);
        System.arraycopy(data, offset, chunks, 8, length);
        // The CRC covers the type and the data, 4 + 3c bytes from offset 4, and leaves out the
        // length field.
        writeInt(chunks, 8 + length, GameCanvas.crc32(chunks, 4, 4 + length, 0));
        int alpha = 12 + length;
        writeInt(chunks, alpha, colours);
        System.arraycopy(GameCanvas.pngTemplate, 8, chunks, alpha + 4, 4);
        // Starting at 1 leaves the alpha of index 0 at the zero of the new array. Every other
        // index gets 255, written as the byte -1.
        for (int i = 1; i < colours; i++) {
            chunks[alpha + 8 + i] = -1;
        }
        writeInt(chunks, alpha + 8 + colours, GameCanvas.crc32(chunks, alpha + 4, 4 + colours, 0));
        return chunks;
    }
}
