/*
 * Builds every resource file the game loads and writes them under src/main/resources. Sheet
 * collects a palette, flat single-colour modules, frames that place modules and animation groups,
 * and bytes() serialises them. pack joins several serialised entries behind a table of absolute
 * offsets. strings writes the .str tables from res/text, padding the quiz table with generated
 * questions. png and sounds add flat pictures and silent audio. main runs the four steps after
 * making sure the output directory exists, and each file is overwritten on every run.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource of the game into src/main/resources (the jar root): the packs of sheets,
 * the string tables made from res/text/*.txt, the PNG pictures and the sounds. The art is
 * placeholder: each sheet element and picture is one flat colour, each font glyph a flat box, and
 * the sounds are silent. Run from the project root: java tools/MakeResources.java
 *
 * Pack: u16 LE count, count x u32 LE offsets, then the entries back to back; the last offset only
 * marks the end. String table (.str): u16 LE count, then per string a u16 LE length and one
 * Latin-1 byte a char. Sheet: the layout written at the top of SpriteSheet.java.
 */
public class MakeResources {
    /**
     * Both paths are relative to the working directory, which is why the tool has to run from the
     * project root.
     */
    static final Path OUT = Paths.get("src/main/resources");
    static final Path TEXT = Paths.get("res/text");

    /**
     * The position of each character is its glyph's element index in group 0 of the font built
     * from that charset.
     */
    static final String MAIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]";
    static final String NAMES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
    static final String DIGITS = "\u00a30123456789,P.";
    static final String QUIZ = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/\u00a3_*#-\"";
    // Colour of the arrows and markers in the fonts' group 1.
    static final int MARK = 0xFFC800;

    /** One sheet: a palette (index 0 transparent), flat modules, frames of placed modules, groups. */
    static final class Sheet {
        /**
         * Index 0 is added by the constructor as the transparent colour, so a rectangle colour of
         * 1 means the first constructor argument.
         */
        final List<Integer> colours = new ArrayList<>();
        final List<int[]> modules = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> groups = new ArrayList<>();
        /**
         * Parallel to groups: ticks.get(g)[e] is how long element e of group g is shown.
         */
        final List<int[]> ticks = new ArrayList<>();

        Sheet(int... rgb) {
            colours.add(0);
            for (int c : rgb) {
                colours.add(c);
            }
        }

        /**
         * A linear search reuses an identical width, height and colour, so repeated boxes share
         * one module; the result is the module's index.
         */
        int module(int w, int h, int colour) {
            for (int m = 0; m < modules.size(); m++) {
                if (Arrays.equals(modules.get(m), new int[] {w, h, colour})) {
                    return m;
                }
            }
            modules.add(new int[] {w, h, colour});
            return modules.size() - 1;
        }

        /**
         * Adds a frame of flat rectangles {colour, x, y, w, h} placed relative to the reference
         * point. Rectangles are cut into modules of at most 44x44 so each fits the PNG buffer.
         */
        int frame(int[]... rects) {
            // Each rectangle is tiled into steps of 44. For example, a 132x176 screen gives x
            // steps 0, 44, 88 and y steps 0, 44, 88, 132, which is 12 modules all 44x44, and a
            // 50-wide rectangle gives a 44 piece and a 6 piece. Each part is stored as the triple
            // module, x, y.
            List<Integer> parts = new ArrayList<>();
            for (int[] r : rects) {
                for (int y = 0; y < r[4]; y += 44) {
                    for (int x = 0; x < r[3]; x += 44) {
                        parts.add(module(Math.min(44, r[3] - x), Math.min(44, r[4] - y), r[0]));
                        parts.add(r[1] + x);
                        parts.add(r[2] + y);
                    }
                }
            }
            frames.add(parts.stream().mapToInt(Integer::intValue).toArray());
            return frames.size() - 1;
        }

        /**
         * Returns the new frame's index, which is its position in creation order, so callers
         * depend on the order of their calls.
         */
        int box(int colour, int x, int y, int w, int h) {
            return frame(r(colour, x, y, w, h));
        }

        // A rectangle outline t pixels thick; the inside stays transparent.
        int outline(int colour, int x, int y, int w, int h, int t) {
            // The top and bottom edges span the full width, and the sides are shortened by 2t so
            // the corners are not covered twice: with h 25 and t 2, the sides are 21 high.
            return frame(r(colour, x, y, w, t), r(colour, x, y + h - t, w, t),
                    r(colour, x, y + t, t, h - 2 * t), r(colour, x + w - t, y + t, t, h - 2 * t));
        }

        // Sets group index to the frames, one tick each; groups skipped below it hold frame 0.
        void group(int index, int... frameList) {
            // Padding gaps with frame 0 at one tick keeps every index below the one being set
            // valid: host.group(12, …) after group 0 fills groups 1..11 this way.
            while (groups.size() <= index) {
                groups.add(new int[] {0});
                ticks.add(new int[] {1});
            }
            // Resets every tick to 1, so custom timings must be set after this call, as the prize
            // sheet does.
            groups.set(index, frameList);
            int[] t = new int[frameList.length];
            Arrays.fill(t, 1);
            ticks.set(index, t);
        }

        byte[] bytes() {
            // A sheet with no groups gets one group listing all its frames in order.
            if (groups.isEmpty()) {
                group(0, range(0, frames.size()));
            }
            Out o = new Out();
            // A leading byte 1 and then the colour count in one byte, which limits a palette to
            // 255 entries including the transparent one.
            o.u8(1).u8(colours.size());
            for (int c : colours) {
                // Red, green, blue, each masked to one byte by u8.
                o.u8(c >> 16).u8(c >> 8).u8(c);
            }
            o.u16(modules.size());
            for (int[] m : modules) {
                // Width and height take one byte each, which the 44-pixel cap keeps small; then w
                // × h bytes, every one the module's palette index.
                o.u8(m[0]).u8(m[1]);
                for (int i = 0; i < m[0] * m[1]; i++) {
                    o.u8(m[2]);
                }
            }
            o.u16(frames.size());
            for (int[] f : frames) {
                // Part count in one byte; each part is module, x and y as u16 (negative offsets
                // wrap to 16-bit two's complement), then a zero byte.
                o.u8(f.length / 3);
                for (int i = 0; i < f.length; i += 3) {
                    o.u16(f[i]).u16(f[i + 1]).u16(f[i + 2]).u8(0);
                }
            }
            // Group count in one byte; each element is a frame index as u16 followed by its tick
            // byte.
            o.u8(groups.size());
            for (int g = 0; g < groups.size(); g++) {
                o.u16(groups.get(g).length);
                for (int e = 0; e < groups.get(g).length; e++) {
                    o.u16(groups.get(g)[e]).u8(ticks.get(g)[e]);
                }
            }
            return o.toByteArray();
        }
    }

    /** Little-endian byte writer. */
    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            // Only the low 8 bits are written, so every wider writer below is built from this.
            write(v & 255);
            return this;
        }

        /**
         * Low byte first, as are u32 from its two halves.
         */
        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out text(String s) {
            // ISO-8859-1 makes £ and © a single byte each, so the string's length is also its byte
            // count.
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            write(b, 0, b.length);
            return this;
        }
    }

    /**
     * Varargs helper that returns its arguments as the array, to keep rectangle lists short.
     */
    static int[] r(int... v) {
        return v;
    }

    /**
     * Half-open: range(0, 3) is {0, 1, 2}, and from == to gives an empty array.
     */
    static int[] range(int from, int to) {
        int[] a = new int[to - from];
        for (int i = 0; i < a.length; i++) {
            a[i] = from + i;
        }
        return a;
    }

    /**
     * A font: group 0 element i is a w x h box for charset.charAt(i); group 1 holds the arrows
     * (elements 0..3) and the scroll marker (4) that the main and quiz fonts draw.
     */
    static byte[] font(String charset, int w, int h, int colour) {
        // Colour 1 is the glyph colour and colour 2 is MARK.
        Sheet s = new Sheet(colour, MARK);
        for (int i = 0; i < charset.length(); i++) {
            // All glyph boxes share one module through module's reuse, but each call adds its own
            // frame, so frame i is the glyph of charset.charAt(i).
            s.box(1, 0, 0, w, h);
        }
        s.group(0, range(0, charset.length()));
        // One arrow frame fills all four arrow elements.
        int arrow = s.box(2, 0, 0, 4, 7);
        s.group(1, arrow, arrow, arrow, arrow, s.box(2, 0, 0, 6, 3));
        return s.bytes();
    }

    // A full-screen picture drawn at (x, y): one colour with a band of a second one.
    static Sheet screen(int x, int y, int back, int band, int bandY, int bandH) {
        Sheet s = new Sheet(back, band);
        // Offsets of -x and -y make the picture cover the whole 132x176 screen when drawn at (x,
        // y), and the band starts bandY pixels down the screen.
        s.frame(r(1, -x, -y, 132, 176), r(2, -x, bandY - y, 132, bandH));
        return s;
    }

    static void pack(String name, byte[]... entries) throws IOException {
        Out o = new Out();
        // The count includes the end marker. For two entries of 10 and 20 bytes: the count is 3,
        // the header is 2 + 4 × 3 = 14 bytes, and the offsets are 14, 24 and 44.
        o.u16(entries.length + 1);
        int offset = 2 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            o.u32(offset);
            offset += e.length;
        }
        o.u32(offset);
        for (byte[] e : entries) {
            o.write(e, 0, e.length);
        }
        Files.write(OUT.resolve(name), o.toByteArray());
    }

    static void packs() throws IOException {
        // The PNG template for GameCanvas.createPaletteImage; bytes 4..11 give SpriteSheet the
        // PLTE and tRNS chunk types.
        pack("p", new byte[] {'I', 'H', 'D', 'R', 'P', 'L', 'T', 'E', 't', 'R', 'N', 'S', 'I', 'D', 'A', 'T',
            0, 0, 0, 0, 8, 3, 0, 0, 0, (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A,
            0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82});

        // Publisher logo and the menu backdrop, full screen at (66, 88).
        Sheet gl = new Sheet(0x0A0A28, 0xE6C83C);
        // The backdrop covers the screen from (66, 88), and the 80x40 panel is centred on that
        // point.
        gl.frame(r(1, -66, -88, 132, 176), r(2, -40, -20, 80, 40));
        pack("gl", gl.bytes());
        pack("sb", screen(66, 88, 0x1E285A, 0x32468C, 140, 28).bytes());

        pack("f", font(MAIN, 5, 6, 0xFAF0D2), font(MAIN, 5, 6, 0x141450));
        pack("igms", font(NAMES, 5, 7, 0xFFFFFF));

        // At (68, 112): 0 credit panel, 1 and 2 the floor of the game scenes, 3 and 4 the menu
        // background and its panel.
        Sheet ab = new Sheet(0x19193C, 0x3C3C78, 0x5A3C78);
        ab.box(1, 16, 36, 44, 14);
        ab.box(2, -68, 40, 132, 24);
        ab.box(3, -68, 40, 132, 24);
        ab.box(1, -68, -112, 132, 176);
        ab.box(2, -58, -60, 112, 72);
        pack("ab", ab.bytes());

        // Entry 0: frames 0..2 promo pictures in place of a text line at (66, y); group 0 the
        // menu picture, its blink marker (at x 4..18) and the two page arrows. Entry 1: the promo
        // background pages at (66, 88).
        Sheet igp = new Sheet(0x00A0DC, 0xFFDC00, 0xDC3C3C);
        // Three identical promo frames, 0..2, so the group frames that follow start at 3.
        for (int i = 0; i < 3; i++) {
            igp.box(3, -30, 0, 60, 16);
        }
        igp.group(0, igp.box(1, -25, 0, 50, 9), igp.box(2, -62, 1, 14, 8),
                igp.box(2, 0, -6, 8, 12), igp.box(2, 0, -6, 8, 12));
        Sheet promo = new Sheet(0x0F2846, 0x28104A, 0x3C5A8C);
        promo.frame(r(1, -66, -88, 132, 176), r(3, -66, -88, 132, 20));
        promo.frame(r(2, -66, -88, 132, 176), r(3, -66, -88, 132, 20));
        pack("igp", igp.bytes(), promo.bytes());

        pack("sf", font(DIGITS, 8, 12, 0xFFDC50), font(DIGITS, 8, 12, 0xFFFFFF));

        // Entry 0 the studio at (68, 116), entry 1 the desk at (68, 112), entry 2 the host at
        // (68, 112): poses 0..11 (arms moving), 12 eyes open, 13 name plate, 14 bar, 15 result
        // label drawn at (x, 96), 16..18 bar steps (group 14), 19..21 label bar steps at (22, 113)
        // (group 16), 22 eyes shut; group 12 is the blink.
        Sheet desk = new Sheet(0x6E4628);
        desk.box(1, -68, 40, 132, 24);
        Sheet host = new Sheet(0xF0BE96, 0x466EC8, 0xFFC800, 0x202020);
        // The arms step through y offsets -14, -10, -6, -2; the right arm uses (k + 2) % 4 and so
        // is half a cycle from the left.
        for (int k = 0; k < 12; k++) {
            host.frame(r(2, -18, -10, 36, 50), r(1, -8, -26, 16, 16),
                    r(2, -24, -14 + 4 * (k % 4), 6, 20), r(2, 18, -14 + 4 * ((k + 2) % 4), 6, 20));
        }
        // Frame numbers 12..22 follow from the order of these calls, so reordering them changes
        // which frame the listed roles get.
        host.box(4, -5, -21, 10, 2);
        host.box(3, -10, 4, 20, 6);
        host.box(3, -4, -19, 8, 3);
        host.box(2, 0, 0, 64, 22);
        for (int c : new int[] {1, 4, 3}) {
            host.box(c, -4, -19, 8, 3);
        }
        for (int c : new int[] {1, 4, 3}) {
            host.box(c, 0, 0, 8, 3);
        }
        host.box(1, -5, -21, 10, 2);
        // Group 0 holds frames 0..15; groups 1..11, 13 and 15 become padding holding frame 0.
        host.group(0, range(0, 16));
        host.group(12, 12, 22);
        host.group(14, 16, 17, 18);
        host.group(16, 19, 20, 21);
        pack("w", screen(68, 116, 0x28143C, 0x5A3C78, 0, 30).bytes(), desk.bytes(), host.bytes());

        // The box board, each frame at the cell's top-left: 2..7 cursor, 8..29 boxes, 30..51
        // the box under the cursor.
        Sheet board = new Sheet(0xBE2828, 0xF07830, 0xFFDC00);
        for (int f = 0; f < 52; f++) {
            // For the cursor frames 2..7, e cycles 0, 1, 2, 0, 1, 2 and widens the outline by e on
            // each side: f 4 gives an outline at (-3, -3), 27x28. For the other frames e is not
            // used.
            int e = (f - 2) % 3;
            if (f >= 2 && f < 8) {
                board.outline(3, -1 - e, -1 - e, 23 + 2 * e, 24 + 2 * e, 1);
            } else {
                board.box(f >= 30 ? 2 : 1, 0, 0, 21, 22);
            }
        }
        pack("b", board.bytes());

        // Box opening at about (59, 92): 0..11 the lid rising, 12..15 amount plates (12/13 high
        // amounts, 14/15 low; the second of each pair 8 pixels higher), 16 + 22k + n box numbers.
        Sheet open = new Sheet(0xA02828, 0xD25A46, 0xF0C828, 0x6E96E6);
        for (int k = 0; k < 12; k++) {
            // The lid rises 3 pixels a frame, from y -8 at frame 0 to -41 at frame 11.
            open.frame(r(1, -18, 0, 50, 34), r(2, -20, -8 - 3 * k, 54, 8));
        }
        open.box(3, -27, -22, 64, 14);
        open.box(3, -27, -30, 64, 14);
        open.box(4, -27, -22, 64, 14);
        open.box(4, -27, -30, 64, 14);
        // 110 number frames, 16..125, all the same plate, 22 for each of five values of k.
        for (int f = 16; f < 16 + 22 * 5; f++) {
            open.box(3, -1, 12, 16, 9);
        }
        pack("cb", open.bytes());

        // Entry 1: the money-board bar frame (group 0 element 0), 62x9, open inside.
        Sheet bar = new Sheet(0xE6C850);
        // This is the sheet's first frame, index 0, and it becomes the only element of group 0.
        bar.group(0, bar.frame(r(1, 0, 0, 62, 1), r(1, 0, 8, 62, 1), r(1, 0, 0, 3, 9), r(1, 59, 0, 3, 9)));
        pack("pt", font(DIGITS, 6, 9, 0xFFE678), bar.bytes(), font(DIGITS, 4, 6, 0x141428));

        // Window tiles (group 0: edge 8x3, side 3x8, corner 6x6) and the speech pointer.
        Sheet tiles = new Sheet(0x283C8C, 0x141E5A);
        tiles.box(1, 0, 0, 8, 3);
        tiles.box(1, 0, 0, 3, 8);
        tiles.box(2, 0, 0, 6, 6);
        Sheet pointer = new Sheet(0x283C8C);
        pointer.box(1, 0, 0, 10, 8);
        pack("d", tiles.bytes(), pointer.bytes());

        // Roulette side strips, one row of 31 pixels each.
        Sheet strips = new Sheet(0xC8AA3C, 0x96782A);
        for (int k = 0; k < 4; k++) {
            // Colours alternate 1, 2, 1, 2 across the four strips.
            strips.box(1 + k % 2, 0, 0, 20, 31);
        }
        pack("na", strips.bytes());

        // Special-prize animation placed at (66, 125): a panel growing in four steps, then held.
        Sheet prize = new Sheet(0xF0C828, 0xC83CA0);
        for (int k = 0; k < 4; k++) {
            // The panel grows from 20x10 at k 0 to 98x40 at k 3, centred on the reference point,
            // with the second colour inset by 2 pixels.
            int w = 20 + 26 * k;
            int h = 10 + 10 * k;
            prize.frame(r(1, -w / 2, -h / 2, w, h), r(2, 2 - w / 2, 2 - h / 2, w - 4, h - 4));
        }
        prize.group(0, 0, 1, 2, 3);
        // Set after group, which would otherwise reset these ticks to 1; the last step is held for
        // 30 ticks.
        prize.ticks.set(0, new int[] {3, 3, 3, 30});
        pack("s", prize.bytes());

        // Offer panel at (8, 38), button outlines at (0, 100) / (79, 100) / (83, 100) (the
        // second frame of each blinking pair in the third colour), 7 and 14 small marks.
        Sheet buttons = new Sheet(0xF0C828, 0xFFFFFF, 0xFF5050);
        buttons.outline(1, 0, 0, 114, 25, 2);
        // Each row is {colour, x, width} of a 14-high outline; the null entry makes a filled box
        // as frame 7, between outline frames 1..6 and 8..13, after the panel at frame 0.
        int[][] outlines = {{2, 6, 48}, {3, 6, 48}, {2, 6, 48}, {2, -1, 48}, {2, -1, 48}, {3, -1, 48}, null,
            {2, 6, 44}, {3, 6, 44}, {2, 6, 44}, {2, -1, 44}, {2, -1, 44}, {3, -1, 44}};
        for (int[] b : outlines) {
            if (b == null) {
                buttons.box(1, 0, 0, 26, 8);
            } else {
                buttons.outline(b[0], b[1], 0, b[2], 14, 1);
            }
        }
        buttons.box(1, 0, 0, 16, 10);
        pack("bo", buttons.bytes(), font(DIGITS, 7, 11, 0xFFFFFF));

        // Result stamps centred on the reference point: 0 and 1 win (blinking), 2 loss.
        Sheet stamps = new Sheet(0xF0C828, 0xFFFFFF, 0xDC2828);
        // One 80x20 stamp per colour 1..3, giving frames 0..2.
        for (int c = 1; c <= 3; c++) {
            stamps.box(c, -40, -10, 80, 20);
        }
        pack("c", stamps.bytes());
        pack("cf", font(DIGITS, 5, 7, 0xFFFFFF));
        pack("mf", font(QUIZ, 4, 6, 0xFFFFFF));

        // Quiz panel outline at (4, 2) (frame 1 a copy) and the answer arrow, frames 2..5.
        Sheet quiz = new Sheet(0xF0C828, 0xFFDC00);
        quiz.outline(1, 0, 0, 128, 52, 2);
        // The duplicate reuses the same modules but adds a separate frame, 1.
        quiz.outline(1, 0, 0, 128, 52, 2);
        for (int k = 0; k < 4; k++) {
            quiz.box(2, k == 3 ? 1 : k, 2, 3, 8);
        }
        pack("qu", quiz.bytes());
    }

    static void strings(String name, List<String> entries, int needed) throws IOException {
        // Fails before writing anything when a table is short; extra entries are written as they
        // are.
        if (entries.size() < needed) {
            throw new IOException(name + ": " + entries.size() + " entries, " + needed + " needed");
        }
        Out o = new Out();
        o.u16(entries.size());
        for (String s : entries) {
            // The u16 length counts characters, which equals bytes under Latin-1.
            o.u16(s.length()).text(s);
        }
        Files.write(OUT.resolve(name + ".str"), o.toByteArray());
    }

    static List<String> lines(String name) throws IOException {
        // Reads UTF-8 source text; the returned lines have no line terminators.
        return Files.readAllLines(TEXT.resolve(name + ".txt"), StandardCharsets.UTF_8);
    }

    static void stringTables() throws IOException {
        strings("strings0", lines("strings0"), 199);
        strings("aboutmaster0", lines("aboutmaster0"), 34);
        strings("aboutport0", lines("aboutport0"), 21);
        strings("introminigame0", lines("introminigame0"), 1);
        // Eight blocks of 150: 25 questions, then per question four answers and the number (1..4)
        // of the right one; then 1200 the won text and 1201..1220 one text per level.
        List<String> quiz = new ArrayList<>();
        // 8 blocks × (25 questions + 25 × 5) = 1200 entries, so res/text/minigame0-end.txt must
        // supply at least 21 lines to reach the 1221 checked below.
        for (int block = 0; block < 8; block++) {
            for (int q = 0; q < 25; q++) {
                quiz.add("QUESTION " + (q + 1) + " OF BLOCK " + (block + 1) + "?");
            }
            for (int q = 0; q < 25; q++) {
                quiz.addAll(List.of("ANSWER A", "ANSWER B", "ANSWER C", "ANSWER D"));
                // The right answer cycles 1, 2, 3, 4 across all 200 questions.
                quiz.add("" + ((block * 25 + q) % 4 + 1));
            }
        }
        quiz.addAll(lines("minigame0-end"));
        strings("minigame0", quiz, 1221);
    }


    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB gives opaque pictures with no alpha.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "png", OUT.resolve(name + ".png").toFile());
    }

    static void pictures() throws IOException {
        // Promo pages 0..6 (3 and 4 are list pages with a thin picture; 6 has the logo above its
        // picture and its text below, so a shorter one), their logo, the "more" row and the list
        // icons; the names are built at run time by the code.
        for (int page = 0; page < 7; page++) {
            // The colour steps by 0x101000 a page: page 2 is 0x3C78C8 + 0x202000 = 0x5C98C8.
            png("" + page, 100, page == 3 || page == 4 ? 6 : page == 6 ? 30 : 46, 0x3C78C8 + page * 0x101000);
        }
        png("gl", 80, 16, 0xE6C83C);
        png("more", 12, 12, 0xFFFFFF);
        for (int i = 0; i < 3; i++) {
            png("W" + i, 12, 12, 0x50C850);
            png("B" + i, 12, 12, 0xC85050);
        }
        png("logo", 120, 90, 0xC83C3C);
        png("tick", 12, 10, 0x3CC83C);
        png("Cluster", 132, 176, 0x1E3C64);
    }

    static void sounds() throws IOException {
        // 0..10: MIDI format 0, one track: a tempo of 0.5 s a beat, then end of track after two
        // beats of silence (96 ticks a beat).
        Out midi = new Out();
        midi.text("MThd").write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 10);
        midi.text("MTrk").write(new byte[] {0, 0, 0, 12, 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20,
            (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0}, 0, 16);
        for (int i = 0; i <= 10; i++) {
            // The same silent tune is written to files "0" through "10", with no extension.
            Files.write(OUT.resolve("" + i), midi.toByteArray());
        }
        // 11: WAV, PCM 8 kHz 8-bit mono, 0.2 s of silence (128).
        int samples = 1600;
        Out wav = new Out();
        // The RIFF size is the 36 header bytes after it plus the data, 1636; the fmt chunk is 16
        // bytes: PCM (1), one channel, 8000 Hz, 8000 bytes a second, 1-byte blocks and 8 bits.
        wav.text("RIFF").u32(36 + samples).text("WAVEfmt ").u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8);
        wav.text("data").u32(samples);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit PCM is centred on 128, so every sample is silence.
            wav.u8(128);
        }
        Files.write(OUT.resolve("11"), wav.toByteArray());
    }

    public static void main(String[] args) throws IOException {
        // Succeeds if the directory already exists; each later Files.write replaces its file.
        Files.createDirectories(OUT);
        packs();
        stringTables();
        pictures();
        sounds();
    }
}
