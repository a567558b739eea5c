import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas for the promotion pages and their link confirmation, with a small in-memory
 * PNG builder and sound playback. Drawing assumes a 132x176 screen, and every centred x is (132 -
 * width) >> 1.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean staticFlag = false;
    public boolean canvasFlag = false;
    public static boolean screenNeedsUpdate = true;
    public static boolean exitGameRequested = false;
    public static int gameState = -1;
    public static final int[] pieceTypes;
    public static final int[] pieceColors;
    private static int linkBlinkCounter;
    public boolean optionFlag = false;
    public boolean secondaryFlag = false;
    private static int auxValue;
    private static int auxIndex;
    private static int auxCount;
    public int selectedMenuItem = 0;
    public SpriteSheet arrowSprite = null;
    public SpriteSheet backgroundSprite = null;
    public static final int[][] layoutTable;
    public static String[] texts;
    public int promoPage = 0;
    public int promoItem = 0;
    private static Image promoImage;
    private static boolean confirmDialogShown;
    private static int confirmChoice;
    public Image logoImage = null;
    public static Image[] promoIcons;
    public static Image moreImage;
    public String[][] promoDescriptions;
    public boolean loadPromoIcons = true;
    public static byte[] pngTemplate;
    public static byte[] pngBuffer;
    public static int rawDataLength;
    public static int pngOffset;
    public static int crcStart;
    public static int[] crcTable;
    public static byte[][] palettes;
    public static int paletteLength;
    public static final int[] soundTypes;
    private Player player = null;
    public int currentSound = -1;
    public static boolean soundFinished;
    public static boolean soundEnabled;
    public static String[] wrappedText;
    public static int arrowBlinkCounter;
    public static int menuLevel;
    public static SpriteSheet font;
    private int arrowMode = 0;
    /**
     * Each entry is a link target, null, "DEL" (the entry is hidden or skipped) or "NOLINK" (shown
     * with no link). Pages 3 and 4 are lists indexed 0..3, with index 3 being the "more" entry.
     */
    private static final String[][] promoLinks;
    public static final int promoCount;

    /**
     * Little-endian: bytes 0x34, 0x12 read as 0x1234. Needs offset + 1 inside the array.
     */
    public static final int readUnsignedShort(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    /**
     * Draws one of promo pages 0..6, or the two-option confirm dialog while confirmDialogShown is
     * set. Pages 3 and 4 are icon lists and pages 5 and 6 show wrapped text.
     */
    private void paintPromo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        if (this.promoPage != 5) {
            this.backgroundSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
        } else {
            this.backgroundSprite.drawFrame(graphics, 1, 66, 88, 0, 0, 0);
        }

        if (!confirmDialogShown) {
            if (this.promoPage >= 5) {
                // Wrapped once and cached. movePage clears it, so the next page wraps its own
                // text.
                if (wrappedText == null) {
                    if (this.promoPage == 5) {
                        wrappedText = font.wrapText(texts[157], 132);
                    } else {
                        wrappedText = font.wrapText(texts[158], 132);
                    }
                }

                drawTextLines(graphics, wrappedText, 7, 4, font, false);
            }

            // Loaded lazily and dropped by movePage. The logo and "more" images are loaded with
            // the first page image and kept until a full reset.
            if (promoImage == null) {
                promoImage = this.loadImage("/" + this.promoPage + ".png");
                if (this.logoImage == null) {
                    this.logoImage = this.loadImage("/gl.png");
                    moreImage = this.loadImage("/more.png");
                }
            }

            if (promoImage != null) {
                // Anchor 17 is HCENTER|TOP. Pages 3, 4 and 6 put the logo above the page image, 4
                // pixels apart.
                if (this.promoPage != 3 && this.promoPage != 4 && this.promoPage != 6) {
                    graphics.drawImage(promoImage, 66, 26, 17);
                } else {
                    graphics.drawImage(this.logoImage, 66, 28, 17);
                    graphics.drawImage(promoImage, 66, 28 + this.logoImage.getHeight() + 4, 17);
                }

                if (this.promoPage != 3 && this.promoPage != 4) {
                    if (promoLinks[this.promoPage][this.promoItem] != null
                            && !promoLinks[this.promoPage][this.promoItem].equals("DEL")
                            && !promoLinks[this.promoPage][this.promoItem].equals("NOLINK")) {
                        String label = texts[160];
                        if (this.promoPage >= 5) {
                            // The label shows while the counter is 0..4 and is hidden for 5..10.
                            // At 11 it resets, so the label blinks.
                            if (linkBlinkCounter++ < 5) {
                                String fullLabel = label + " " + texts[162];
                                int textX = 0;
                                int textY = 0;
                                int width = font.getTextWidth(fullLabel);
                                graphics.setColor(16711680);
                                // The red box pads the centred text by 4 pixels on each side. With
                                // a text width of 40 it spans x 42..90.
                                graphics.fillRect((132 - width >> 1) - 4, 139, width + 8, 11);
                                font.drawString(graphics, fullLabel, 132 - font.getTextWidth(fullLabel) >> 1, 141);
                            } else if (linkBlinkCounter > 10) {
                                linkBlinkCounter = 0;
                            }
                        } else if (linkBlinkCounter++ < 5) {
                            int textX = 0;
                            int textY = 0;
                            int width = font.getTextWidth(label);
                            graphics.setColor(16711680);
                            graphics.fillRect((132 - width >> 1) - 8, 75, width + 16, 24);
                            font.drawString(graphics, label, 132 - font.getTextWidth(label) >> 1, 79);
                            String hint = texts[161];
                            font.drawString(graphics, hint, 132 - font.getTextWidth(hint) >> 1, 90);
                        } else if (linkBlinkCounter > 10) {
                            linkBlinkCounter = 0;
                        }
                    }
                } else {
                    Object unusedObject = null;
                    int unusedIndex = 0;
                    String prefix;
                    int textIndex;
                    if (this.promoPage == 3) {
                        prefix = "W";
                        textIndex = 163;
                    } else {
                        prefix = "B";
                        textIndex = 166;
                    }

                    // Icons and wrapped descriptions for the list page are built once. movePage
                    // and the reset paths set loadPromoIcons again so the other list page rebuilds
                    // them.
                    if (this.loadPromoIcons) {
                        this.loadPromoIcons = false;
                        promoIcons = new Image[3];
                        this.promoDescriptions = new String[3][];

                        for (int index = 0; index < 3; ++index) {
                            promoIcons[index] = this.loadImage("/" + prefix + "" + index + ".png");
                            this.promoDescriptions[index] = font.wrapText(texts[textIndex + index], 84);
                        }
                    }

                    int y = 64;

                    // Walks the three icon entries plus entry 3, the "more" row, so these link
                    // rows need at least four entries. Only entries that are not "DEL" take a
                    // 21-pixel row.
                    for (int item = 0; item < promoIcons.length + 1; ++item) {
                        if (promoLinks[this.promoPage][item] != null && !promoLinks[this.promoPage][item].equals("DEL")) {
                            if (this.promoItem == item) {
                                // The double red outline frames the selected row, starting 5
                                // pixels above its icon.
                                int boxY = y - 3 - 2;
                                graphics.setColor(16711680);
                                graphics.drawRect(12, boxY, 102, 21);
                                graphics.drawRect(13, boxY + 1, 100, 19);
                            }

                            if (item < promoIcons.length) {
                                graphics.drawImage(promoIcons[item], 16, y, 20);
                                int[] textRect = new int[]{31, y - 6, 84, 26};
                                drawTextInRect(graphics, this.promoDescriptions[item], textRect, 7, 2, 2, font, false);
                                y += 21;
                            } else if (promoLinks[this.promoPage][3] != null && !promoLinks[this.promoPage][3].equals("DEL")) {
                                graphics.drawImage(moreImage, 16, y, 20);
                                font.drawString(graphics, texts[169], 31, y + 3);
                            }
                        }
                    }
                }
            }

            if (this.promoPage < 3) {
                try {
                    // Pages 0..2 each own two consecutive texts: page p uses 151 + 2p and 152 +
                    // 2p, so page 2 uses 155 and 156.
                    String line = texts[151 + this.promoPage * 2];
                    font.drawString(graphics, line, 132 - font.getTextWidth(line) >> 1, 149);
                    String nextLine = texts[151 + this.promoPage * 2 + 1];
                    font.drawString(graphics, nextLine, 132 - font.getTextWidth(nextLine) >> 1, 156);
                } catch (Exception ignored) {
                }
            }

            int arrowOffset = 0;
            // The arrows sit 2 pixels further out for the first counts of each cycle, which makes
            // them pulse.
            if (arrowBlinkCounter++ > 10) {
                arrowBlinkCounter = 0;
            } else if (arrowBlinkCounter < 5) {
                arrowOffset = 2;
            }

            // Kept set so the blinking label and arrows keep repainting.
            screenNeedsUpdate = true;
            if (this.arrowMode != 1) {
                this.arrowSprite.drawAnimFrame(graphics, 0, 2, 3 - arrowOffset, 88, 0, 0, 0);
                this.arrowSprite.drawAnimFrame(graphics, 0, 3, 119 + arrowOffset, 88, 0, 0, 0);
            }

            // Soft key 34 is shown only when the current entry has a real link.
            if (promoLinks[this.promoPage][this.promoItem] != null
                    && !promoLinks[this.promoPage][this.promoItem].equals("DEL")
                    && !promoLinks[this.promoPage][this.promoItem].equals("NOLINK")) {
                drawSoftKeys(graphics, 34, 35);
            } else {
                drawSoftKeys(graphics, 40, 35);
            }

        } else {
            int unusedOffset = 0;
            int highlightY;
            int highlightWidth;
            int highlightX;
            // Choice 0 highlights texts[15] at y 77 and choice 1 highlights texts[0] at y 90,
            // matching the two drawString calls below.
            if (confirmChoice == 0) {
                highlightY = 77;
                highlightWidth = font.getTextWidth(texts[15]);
                highlightX = 132 - font.getTextWidth(texts[15]) >> 1;
            } else {
                highlightY = 90;
                highlightWidth = font.getTextWidth(texts[0]);
                highlightX = 132 - font.getTextWidth(texts[0]) >> 1;
            }

            String firstOption = texts[15];
            font.drawString(graphics, firstOption, 132 - font.getTextWidth(firstOption) >> 1, 77);
            String secondOption = texts[0];
            font.drawString(graphics, secondOption, 132 - font.getTextWidth(secondOption) >> 1, 90);
            this.drawHighlight(graphics, 0, highlightX, highlightY, highlightWidth, 1);
            drawSoftKeys(graphics, 34, 40);
            screenNeedsUpdate = true;
        }
    }

    /**
     * gameState carries the pressed key code here. Without the dialog the code moves the
     * selection, turns the page or asks to open a link. With the dialog, states 3, 9, 13 and 14
     * toggle the choice and states 6, 17 and 18 confirm it.
     */
    private void handlePromoKey() {
        if (!confirmDialogShown) {
            switch (gameState) {
                case 3:
                case 13:
                    this.moveItemSelection(-1);
                    break;
                case 5:
                case 15:
                    this.movePage(-1);
                    break;
                case 6:
                case 17:
                case 18:
                    if (promoLinks[this.promoPage][this.promoItem] != null
                            && !promoLinks[this.promoPage][this.promoItem].equals("DEL")
                            && !promoLinks[this.promoPage][this.promoItem].equals("NOLINK")) {
                        // State 18 shows the notice from texts[159]. The soft key then opens the
                        // link.
                        this.changeState(18);
                        wrappedText = null;
                        wrappedText = font.wrapText(texts[159], 132);
                    }
                    break;
                case 7:
                case 16:
                    this.movePage(1);
                    break;
                case 9:
                case 14:
                    this.moveItemSelection(1);
                    break;
                // Resets all promo state to page 0 and drops the cached images so they reload.
                case 19:
                    wrappedText = null;
                    this.promoPage = 0;
                    promoImage = null;
                    this.changeState(7);
                    this.promoItem = 0;
                    this.loadPromoIcons = true;
                    promoIcons = null;
                    this.promoDescriptions = (String[][]) null;
                    this.logoImage = null;
                    moreImage = null;
                    break;
                default:
                    break;
            }

        } else {
            if (gameState == 3 || gameState == 9 || gameState == 13 || gameState == 14) {
                if (confirmChoice == 0) {
                    confirmChoice = 1;
                } else {
                    confirmChoice = 0;
                }

                screenNeedsUpdate = true;
                return;
            }

            if (gameState == 6 || gameState == 17 || gameState == 18) {
                // Choice 1 resets to page 0 the same way as state 19. Either choice closes the
                // dialog.
                if (confirmChoice == 1) {
                    confirmChoice = 0;
                    this.changeState(7);
                    wrappedText = null;
                    this.promoPage = 0;
                    promoImage = null;
                    this.promoItem = 0;
                    this.loadPromoIcons = true;
                    promoIcons = null;
                    this.promoDescriptions = (String[][]) null;
                    this.logoImage = null;
                    moreImage = null;
                }

                confirmDialogShown = false;
                screenNeedsUpdate = true;
            }

        }
    }

    // Moves the selection on list pages, skipping deleted entries.
    private void moveItemSelection(int step) {
        // Wraps within the page's entries and recurses past "DEL" entries. The page therefore
        // needs at least one entry that is not "DEL".
        if (this.promoPage == 3 || this.promoPage == 4) {
            this.promoItem += step;
            if (this.promoItem > promoLinks[this.promoPage].length - 1) {
                this.promoItem = 0;
            } else if (this.promoItem < 0) {
                this.promoItem = promoLinks[this.promoPage].length - 1;
            }

            if (promoLinks[this.promoPage][this.promoItem] != null && promoLinks[this.promoPage][this.promoItem].equals("DEL")) {
                this.moveItemSelection(step);
            }
        }

    }

    /**
     * Pages wrap in the range 0..6, and a page is skipped again in the same direction when it has
     * nothing to show.
     */
    private void movePage(int step) {
        this.promoPage += step;
        if (this.promoPage > 6) {
            this.promoPage = 0;
        } else if (this.promoPage < 0) {
            this.promoPage = 6;
        }

        // promoPage - step is the page being left. Leaving a list page resets its selection and
        // cached icons.
        if (this.promoPage - step == 3 || this.promoPage - step == 4) {
            this.promoItem = 0;
            this.loadPromoIcons = true;
            promoIcons = null;
            this.promoDescriptions = (String[][]) null;
        }

        boolean allDeleted = true;
        if (this.promoPage != 3 && this.promoPage != 4) {
            if (promoLinks[this.promoPage][this.promoItem] != null
                    && promoLinks[this.promoPage][this.promoItem].equals("DEL")
                    && !promoLinks[this.promoPage][this.promoItem].equals("NOLINK")) {
                this.movePage(step);
            }
        } else {
            // Selects the first entry that is not "DEL" on a list page. The page is skipped only
            // if every entry is "DEL".
            for (int item = 0; item < promoLinks[this.promoPage].length; ++item) {
                if (promoLinks[this.promoPage][item] != null && !promoLinks[this.promoPage][item].equals("DEL")) {
                    allDeleted = false;
                    this.promoItem = item;
                    break;
                }
            }

            if (allDeleted && promoLinks[this.promoPage][this.promoItem] != null
                    && promoLinks[this.promoPage][this.promoItem].equals("DEL")) {
                this.movePage(step);
            }
        }

        wrappedText = null;
        promoImage = null;
        screenNeedsUpdate = true;
    }

    private void paintLinkNotice(Graphics graphics) {
        this.drawBackground(graphics);
        drawTextLines(graphics, wrappedText, 7, 4, font, false);
        drawSoftKeys(graphics, 41, 42);
    }

    /**
     * State 19 goes back to state 13. State 18 hands the link to the platform and then requests
     * exit even if the request threw.
     */
    private void handlePromoSoftKey() {
        if (gameState == 19) {
            wrappedText = null;
            this.changeState(13);
        } else if (gameState == 18) {
            try {
                ((MIDlet) GloftDOND.instance).platformRequest(promoLinks[this.promoPage][this.promoItem]);
            } catch (Exception ignored) {
            }

            exitGameRequested = true;
        }

    }

    // Writes a big-endian int into the PNG buffer.
    public static final void writeInt(int value) {
        pngBuffer[pngOffset++] = (byte) (value >> 24 & 255);
        pngBuffer[pngOffset++] = (byte) (value >> 16 & 255);
        pngBuffer[pngOffset++] = (byte) (value >> 8 & 255);
        pngBuffer[pngOffset++] = (byte) (value & 255);
    }

    // Writes a chunk length and copies the chunk type from the template; the CRC starts at the type.
    public static final void writeChunkHeader(int typeOffset, int length) {
        writeInt(length);
        crcStart = pngOffset;
        System.arraycopy(pngTemplate, typeOffset, pngBuffer, pngOffset, 4);
        pngOffset += 4;
    }

    public static final void writeHeaderChunk(int width, int height) {
        // Offset 8 follows the PNG signature. IHDR data is 13 bytes, so with the length, type and
        // CRC the chunk ends at 8 + 25 = 33, where the palette chunk goes.
        pngOffset = 8;
        writeChunkHeader(0, 13);
        writeInt(width);
        writeInt(height);
        // Copies IHDR's five remaining one-byte fields from the template.
        System.arraycopy(pngTemplate, 20, pngBuffer, pngOffset, 5);
        pngOffset += 5;
        writeInt(crc32(pngBuffer, crcStart, pngOffset - crcStart, 0));
    }

    // Starts the image data chunk with a zlib header and one stored deflate block.
    public static final void writeDataChunkStart(int width, int height) {
        // Each row carries one leading filter byte: a 10x4 image has 44 raw bytes.
        rawDataLength = width * height + height;
        // The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the
        // 4-byte Adler-32.
        writeChunkHeader(12, rawDataLength + 11);
        pngBuffer[pngOffset++] = 120;
        pngBuffer[pngOffset++] = -38;
        // Stored deflate block with the final bit set. LEN and its complement NLEN follow low byte
        // first, so the raw length must fit in 16 bits.
        pngBuffer[pngOffset++] = 1;
        pngBuffer[pngOffset++] = (byte) rawDataLength;
        pngBuffer[pngOffset++] = (byte) (rawDataLength >>> 8);
        pngBuffer[pngOffset++] = (byte) (~rawDataLength);
        pngBuffer[pngOffset++] = (byte) (~rawDataLength >>> 8);
    }

    // Builds an indexed PNG from raw pixel indices with the given palette; the low two bits of flags flip it.
    public static final Image createPaletteImage(int paletteIndex, boolean reuseBuffer, byte[] pixels, int width, int height, int flags) {
        long unusedValue = 0L;
        if (width != 0 && height != 0) {
            // The palette is written at 33 on every call. With reuseBuffer only the palette
            // changes, and the rest of the buffer and pngOffset must still hold the previous
            // image.
            System.arraycopy(palettes[paletteIndex], 0, pngBuffer, 33, paletteLength);
            if (reuseBuffer) {
                return Image.createImage(pngBuffer, 0, pngOffset);
            } else {
                pngOffset = 33 + paletteLength;
                // Saved because writeHeaderChunk moves pngOffset back to 8.
                int dataStart = pngOffset;
                System.arraycopy(pngTemplate, 25, pngBuffer, 0, 8);
                writeHeaderChunk(width, height);
                pngOffset = dataStart;
                writeDataChunkStart(width, height);
                int rawStart = pngOffset;
                // Flag 0 copies rows as is, 1 reverses each row, 2 reverses row order and 3 does
                // both. Filter byte 0 means no PNG filter.
                switch (flags & 3) {
                    case 0:
                        for (int row = 0; row < height; ++row) {
                            pngBuffer[pngOffset++] = 0;
                            System.arraycopy(pixels, row * width, pngBuffer, pngOffset, width);
                            pngOffset += width;
                        }
                        break;
                    case 1:
                        for (int row = 0; row < height; ++row) {
                            int source = (row + 1) * width;
                            pngBuffer[pngOffset++] = 0;

                            for (int column = 0; column < width; ++column) {
                                pngBuffer[pngOffset++] = pixels[--source];
                            }
                        }
                        break;
                    case 2:
                        for (int row = 0; row < height; ++row) {
                            pngBuffer[pngOffset++] = 0;
                            System.arraycopy(pixels, (height - row - 1) * width, pngBuffer, pngOffset, width);
                            pngOffset += width;
                        }
                        break;
                    case 3:
                        for (int row = 0; row < height; ++row) {
                            int source = (height - row) * width;
                            pngBuffer[pngOffset++] = 0;

                            for (int column = 0; column < width; ++column) {
                                pngBuffer[pngOffset++] = pixels[--source];
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Adler-32 of the raw data
                long sumLow = 1L;
                long sumHigh = 0L;

                while (rawDataLength > 0) {
                    // 5552 is the largest run for which the Adler-32 sums can be reduced once per
                    // run. The modulus 65521 is the Adler-32 prime.
                    int blockLength = rawDataLength < 5552 ? rawDataLength : 5552;

                    for (rawDataLength -= blockLength; blockLength-- > 0; sumHigh += sumLow) {
                        sumLow += (long) (pngBuffer[rawStart++] & 255);
                    }

                    sumLow %= 65521L;
                    sumHigh %= 65521L;
                }

                long checksum = sumHigh << 16 | sumLow;
                writeInt((int) checksum);
                writeInt(crc32(pngBuffer, crcStart, pngOffset - crcStart, 0));
                // Appends the 12-byte closing chunk from the template.
                System.arraycopy(pngTemplate, 33, pngBuffer, pngOffset, 12);
                pngOffset += 12;
                return Image.createImage(pngBuffer, 0, pngOffset);
            }
        } else {
            return null;
        }
    }

    /**
     * Table-driven reflected CRC-32. Pass 0 as initial for a fresh CRC, or a previous result to
     * continue it.
     */
    public static final int crc32(byte[] data, int offset, int length, int initial) {
        int crc;
        for (crc = ~initial; length-- != 0; crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8) {
        }

        return ~crc;
    }

    /**
     * Plays resource "/<soundId>" as MIDI when soundTypes is 0 or WAV when it is 1. Any current
     * sound is stopped first so only one player exists.
     */
    private void playSound(int soundId) {
        if (!soundEnabled) {
            return;
        }
        this.stopSound();
        try {
            InputStream stream;
            if ((stream = "a".getClass().getResourceAsStream("/" + soundId)) != null) {
                if (soundTypes[soundId] == 0) {
                    this.player = Manager.createPlayer(stream, "audio/midi");
                }

                if (soundTypes[soundId] == 1) {
                    this.player = Manager.createPlayer(stream, "audio/x-wav");
                }

                this.player.addPlayerListener(this);
                if (this.player != null) {
                    this.player.realize();
                    this.player.prefetch();
                }
            }

            if (this.player != null) {
                this.player.start();
                this.currentSound = soundId;
            }
        } catch (Exception e) {
            this.stopSound();
        }
    }

    private void stopSound() {
        // State 0 is Player.CLOSED, so an already closed player is left alone. The reference is
        // cleared even if closing throws.
        if (this.player != null && this.player.getState() != 0) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.currentSound = -1;
                this.player = null;
            } catch (Exception ignored) {
            }

            this.player = null;
        }

    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "endOfMedia") {
            // Only sound 3 reports its end, through soundFinished.
            if (this.currentSound == 3) {
                soundFinished = true;
                return;
            }
        } else {
            System.out.println("" + event);
        }

    }
}
