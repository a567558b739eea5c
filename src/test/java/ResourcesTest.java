/*
 * Reads every string table and every image pack with the game's own static loaders and checks that
 * each yields the entries required. The class first waits for state 2, so the PNG template read in
 * state 0 exists before loadSprite builds sheets. Each pack is opened with loadPack, read entry by
 * entry, and released before the next opens.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's resources, read by its own loaders: string tables and the packs of sheets. */
public class ResourcesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.canvas();
        // State 0 reads the PNG template from /p; the sheets are built with it.
        Emulator.waitFor("state", 2, 30000);
    }

    @Test
    public void stringTablesHoldTheEntriesTheCodeReads() throws Exception {
        String[] tables = {"/strings0.str", "/aboutmaster0.str", "/aboutport0.str", "/introminigame0.str", "/minigame0.str"};
        // Minimum lengths: every index below each count must be non-null, and longer tables still
        // pass.
        int[] needed = {199, 34, 21, 1, 1221};
        for (int t = 0; t < tables.length; t++) {
            String[] entries = GameCanvas.loadStrings(tables[t]);
            assertNotNull(tables[t], entries);
            assertTrue(tables[t] + " has " + entries.length, entries.length >= needed[t]);
            for (int i = 0; i < needed[t]; i++) {
                assertNotNull(tables[t] + " " + i, entries[i]);
            }
        }
    }

    @Test
    public void everyPackEntryLoadsAsASheet() throws Exception {
        final GameCanvas canvas = Emulator.canvas();
        final String[] packs = {"/gl", "/sb", "/f", "/igms", "/ab", "/igp", "/sf", "/w", "/b", "/cb", "/pt", "/d", "/na",
                "/s", "/bo", "/c", "/cf", "/mf", "/qu"};
        // Entry counts per pack, in the same order as packs.
        final int[] entries = {1, 1, 2, 1, 1, 2, 2, 3, 1, 1, 3, 2, 1, 1, 2, 1, 1, 1, 1};
        Emulator.onGameThread(new Runnable() {
            public void run() {
                try {
                    Method loadSprite = GameCanvas.class.getDeclaredMethod("loadSprite", int.class, int.class, String.class);
                    loadSprite.setAccessible(true);
                    for (int p = 0; p < packs.length; p++) {
                        GameCanvas.loadPack(packs[p]);
                        for (int e = 0; e < entries[p]; e++) {
                            // Builds each entry with the digit string as the third argument; only
                            // a non-null sheet is required.
                            assertNotNull(packs[p] + " " + e, loadSprite.invoke(canvas, e, 0, "0123456789"));
                        }
                        GameCanvas.releasePack();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
