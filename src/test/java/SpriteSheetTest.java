/*
 * Loads real sheets with the game's loadPack and loadSprite on the game's thread, draws them on a
 * white 40×10 image, and reads pixel rows back. The main font comes from the running game once
 * start-up reaches state 2; other sheets come from load, which releases the pack even when loading
 * throws. Tests cover mirrored drawing, font measuring and wrapping, and the busy flag of a placed
 * animation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteSheet, as the game loads it: pack entries read by loadPack and built by loadSprite. */
public class SpriteSheetTest {
    private static SpriteSheet font;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.canvas();
        // Start-up step 4 loads the main font from /f after state 0 has read the PNG template.
        Emulator.waitFor("state", 2, 30000);
        font = (SpriteSheet) Emulator.get("font");
    }

    private static SpriteSheet load(final String pack) throws Exception {
        final SpriteSheet[] sheet = new SpriteSheet[1];
        final GameCanvas canvas = Emulator.canvas();
        Emulator.onGameThread(new Runnable() {
            public void run() {
                try {
                    Method loadSprite = GameCanvas.class.getDeclaredMethod("loadSprite", int.class, int.class, String.class);
                    loadSprite.setAccessible(true);
                    GameCanvas.loadPack(pack);
                    sheet[0] = (SpriteSheet) loadSprite.invoke(canvas, 0, 0, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    GameCanvas.releasePack();
                }
            }
        });
        return sheet[0];
    }

    /** The columns of row y that were drawn on a white picture. */
    private static String drawnColumns(Image image, int y) {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        StringBuffer columns = new StringBuffer();
        for (int x = 0; x < row.length; x++) {
            // Any pixel whose RGB is not pure white counts as drawn; the alpha byte is masked off.
            columns.append((row[x] & 0xffffff) != 0xffffff ? '#' : '.');
        }
        return columns.toString();
    }

    private static Image blank() {
        Image image = Image.createImage(40, 10);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 40, 10);
        return image;
    }

    @Test
    public void aMirroredElementLandsLeftOfItsAnchor() throws Exception {
        SpriteSheet tiles = load("/d");
        Image plain = blank();
        // The two calls differ only in the sixth argument: 0 draws plain at x 20, 1 draws
        // mirrored.
        tiles.drawFrameEx(plain.getGraphics(), 0, 0, 20, 0, 0, 0, 0);
        Image mirrored = blank();
        tiles.drawFrameEx(mirrored.getGraphics(), 0, 0, 20, 0, 1, 0, 0);
        // The edge tile is one flat box: drawn from x 20 rightwards, mirrored from x 20 leftwards.
        int width = tiles.frameWidth(0);
        String empty = "........................................";
        // For a tile 6 wide, the plain row is 20 dots, 6 hashes, 14 dots; the mirrored row is 14
        // dots, 6 hashes, 20 dots.
        String box = empty.replace('.', '#').substring(0, width);
        assertEquals(empty.substring(0, 20) + box + empty.substring(20 + width), drawnColumns(plain, 1));
        assertEquals(empty.substring(0, 20 - width) + box + empty.substring(20), drawnColumns(mirrored, 1));
    }

    @Test
    public void textWidthsAndWrappingFollowTheGlyphs() {
        int a = font.stringWidth("A");
        // Glyphs are one pixel apart, so AB is two widths plus 1, which also requires B to be as
        // wide as A.
        assertEquals(2 * a + 1, font.stringWidth("AB"));
        // A space advances as glyph 0 and draws nothing.
        assertEquals(3 * a + 2, font.stringWidth("A B"));
        // Wrapping at the width of AAA BBB keeps those words together and moves CCC down. Each ^
        // forces a break, so two of them give an empty line.
        String[] lines = font.wrapText("AAA BBB CCC", font.stringWidth("AAA BBB"));
        assertArrayEquals(new String[]{"AAA BBB", "CCC"}, lines);
        assertArrayEquals(new String[]{"AAA", "", "BBB"}, font.wrapText("AAA ^ ^ BBB", 132));
        Image image = blank();
        font.drawString(image.getGraphics(), "A A", 0, 0);
        // Row 2 has ink at column 0, none at a + 1 where the space falls, and ink again at 2a + 2
        // where the second A begins.
        assertEquals('#', drawnColumns(image, 2).charAt(0));
        assertEquals('.', drawnColumns(image, 2).charAt(a + 1));
        assertEquals('#', drawnColumns(image, 2).charAt(2 * a + 2));
    }

    @Test
    public void aPlacedAnimationClearsBusyWhenItEnds() throws Exception {
        SpriteSheet prize = load("/s");
        prize.placeSprite(0, 20, 5);
        assertTrue(SpriteSheet.busy);
        Graphics g = blank().getGraphics();
        int frames = 0;
        // Capped at 1000 frames so an animation that never ends fails instead of hanging;
        // requiring more than one frame shows busy did not clear at once.
        while (SpriteSheet.busy && frames < 1000) {
            prize.drawAt(g, 0, 0);
            frames++;
        }
        assertFalse(SpriteSheet.busy);
        assertTrue(frames > 1 && frames < 1000);
    }
}
