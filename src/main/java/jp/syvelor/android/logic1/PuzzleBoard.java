/*
 * Holds a 15 by 15 grid of palette-coloured cells as static state, together with the 8-cell-wide
 * hint strips above and to its left, and draws it all through SpriteRenderer. layoutBoard must run
 * first, because loadLevel picks its images by sizeIndex and layoutButtons uses boardPixels and
 * boardTop. loadLevel reads one 0x400-byte stage block, paints the static parts into a 512x512
 * bitmap uploaded as texture 0, and calls layoutButtons. Cursor moves, piece cycling and touches
 * write pending values into pendingBoard, and drawBoard draws those on top of the texture on every
 * call. commitPendingCells commits the pending values into placedBoard and repaints the bitmap.
 */
package jp.syvelor.android.logic1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;

public final class PuzzleBoard {
    /**
     * Unscaled board side in pixels for each size index. Each entry is 23 cells of the matching
     * CELL_UNITS entry plus 2, e.g. 12*23+2 = 278, which covers 8 hint cells and 15 grid cells.
     */
    private static final int[] BOARD_SIZES = {
        0x116, 0x12D, 0x144, 0x15B, 0x172, 0x189, 0x1A0, 0x1B7, 0x1CE, 0x1E5, 0x1FC
    };

    /**
     * Cell side in unscaled pixels for each size index. It also names the g and n drawables that
     * get loaded, e.g. index 0 loads g12 and n12.
     */
    private static final int[] CELL_UNITS = {
        0xC, 0xD, 0xE, 0xF, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16
    };

    /**
     * Board side on screen, BOARD_SIZES[sizeIndex] times scale.
     */
    public static int boardPixels = 0;
    /**
     * Screen y of the board's top edge. It uses the same formula drawBoard applies to
     * SpriteRenderer.offsetY.
     */
    public static int boardTop = 0;
    /**
     * Integer multiplier from unscaled board pixels to screen pixels, 0 to 4 after layoutBoard.
     * All touch and draw geometry multiplies cell units by it.
     */
    public static int scale = 1;
    public static int sizeIndex = 0;
    public static Bitmap tilesBitmap = null;
    /**
     * Holds the hint strips, the header corner and the committed grid, and is uploaded as texture
     * 0. Its 512 size fits the largest board, 508.
     */
    public static Bitmap boardBitmap = null;
    /**
     * Glyph sheet on a pitch of cell size plus 3, used for canvas drawing. The same drawable is
     * also loaded as texture 5.
     */
    public static Bitmap glyphBitmap = null;
    public static Canvas boardCanvas = null;
    public static String stageTitle = new String();
    /**
     * Committed cell values indexed [x][y], each used as a palette index 0 to 7.
     */
    public static byte[][] placedBoard = new byte[0xF][0xF];
    // Pending edits; 0x63 marks a cell without a pending value.
    public static byte[][] pendingBoard = new byte[0xF][0xF];
    /**
     * Stage palette of eight four-byte entries. Elements 2, 1 and 0 are used as red, green and
     * blue, and element 3 picks the hint glyph style. colorFloats holds the same values divided by
     * 255.
     */
    public static float[][] colorFloats = new float[8][4];
    public static int[][] colorInts = new int[8][4];
    /**
     * Chosen piece 0 to 7, or -1 for none. Piece n is shown by widget n + 20, whose selected flag
     * is kept in step with this value.
     */
    public static int selectedPiece = 0;
    /**
     * Cursor cell, 0 to 14 on each axis. Key moves wrap around and touches clamp.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * In mode 0 the cursor moves without painting; in mode 1 it paints the selected piece into
     * each cell it enters.
     */
    public static int mode = 0;
    /**
     * Every pending edit sets this to 1 and commitDelay to 40. commitPendingCells and loadLevel
     * clear both.
     */
    public static int dirty = 0;
    /**
     * Keeps SpriteRenderer.scale while drawBoard draws at 1.0.
     */
    public static float savedScale = 0.0f;

    /**
     * Pieces the stage allows. Entry 7 is always forced true, which guarantees that cyclePiece's
     * search ends.
     */
    public static boolean[] pieceUnlocked = new boolean[8];
    public static int commitDelay = 0;

    /**
     * Picks the largest board that fits. Scales are tried from high to low and, within each, size
     * indices from 10 down, so the first fit is the biggest size at the largest workable scale.
     * Scale 0 always fits, so the search always ends, possibly with scale 0.
     */
    public static void layoutBoard() {
        boolean found = false;
        sizeIndex = 0;
        scale = 0;

        // Takes 5% off GameState.surfaceWidth for the horizontal budget, e.g. 480 gives margin 24
        // and avail_x 456.
        int margin = GameState.surfaceWidth * 5 / 100;
        int avail_x = GameState.surfaceWidth - margin;
        // The vertical budget leaves out 264.1 scaled units, and the same amount is subtracted
        // again when boardTop and drawBoard centre the board.
        int avail_y = GameState.surfaceHeight - (int)(SpriteRenderer.scale * 264.1F);

        int try_scale;
        // Example with avail_x 456 and enough height: scale 2 fails because even 278*2 = 556
        // exceeds 456, then scale 1 stops at index 7, since 439 fits and 462 does not.
        for (try_scale = 2; try_scale >= 0; try_scale--) {
            for (int si = 10; si >= 0; si--) {
                int board_size = BOARD_SIZES[si] * try_scale;
                if (avail_x >= board_size && avail_y >= board_size) {
                    sizeIndex = si;
                    scale = try_scale;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }

        // Board too small for the screen: allow larger scale factors.
        if (BOARD_SIZES[sizeIndex] * scale < GameState.surfaceWidth * 65 / 100) {
            // This second pass runs only when the first result covers under 65% of
            // GameState.surfaceWidth, and it allows scales up to 4. E.g. 2000 gives avail_x 1900,
            // and pass one's 508*2 = 1016 is under 1300. Given enough height, pass two then
            // rejects 2032 and 1940 and settles on index 8 at scale 4, 1848.
            sizeIndex = 0;
            scale = 0;
            found = false;

            for (try_scale = 4; try_scale >= 0; try_scale--) {
                for (int si = 10; si >= 0; si--) {
                    int board_size = BOARD_SIZES[si] * try_scale;
                    if (avail_x >= board_size && avail_y >= board_size) {
                        sizeIndex = si;
                        scale = try_scale;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        boardPixels = BOARD_SIZES[sizeIndex] * scale;
        // Centres the board in the vertical budget, then moves it down by 40.1 scaled units.
        boardTop = (GameState.surfaceHeight - (int)(SpriteRenderer.scale * 264.1F) - boardPixels) / 2 + (int)(40.1F * SpriteRenderer.scale);

        System.out.println("[SYVELOR] gm=" + sizeIndex + "   rezo=" + scale);
    }

    /**
     * Moves the widget highlight to piece idx and writes idx as a pending value at the cursor. idx
     * is later used as a palette index, so it must be 0 to 7.
     */
    public static void placePiece(int idx) {
        if (selectedPiece != -1) {
            GameState.widgets[selectedPiece + 20].selected = false;
        }
        selectedPiece = idx;
        GameState.widgets[selectedPiece + 20].selected = true;
        pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
        dirty = 1;
        commitDelay = 40;
    }

    /**
     * Rebuilds the board for the stage at GameState.sequence: palette, unlocked pieces, an empty
     * grid, new bitmaps for the current sizeIndex, the static board image, the name and the piece
     * buttons. Afterwards the cursor is at 0,0, nothing is selected and mode is 0.
     */
    public static void loadLevel() {
        byte[] name_bytes = new byte[0x80];

        // Each stage occupies 0x400 bytes: palette at 0x300, row hints at 0x200,
        // column hints at 0x100, name at 0x320.
        for (int i = 0; i < 8; i++) {
            pieceUnlocked[i] = false;
            for (int k = 0; k < 4; k++) {
                // Palette bytes are at 0x300 + i*4 + k, 32 bytes ending just before the name at
                // 0x320.
                short flat_idx = GameState.readUnsigned(GameState.sequence * 0x400 + 0x300 + i * 4 + k);
                colorInts[i][k] = flat_idx;
                colorFloats[i][k] = (float)flat_idx / 255.0F;
            }
        }

        // Each value among the block's first 240 bytes unlocks that piece, so every one must be 0
        // to 7 or the array index fails.
        for (int i = 0; i < 240; i++) {
            short piece_idx = GameState.readUnsigned(GameState.sequence * 0x400 + i);
            pieceUnlocked[piece_idx] = true;
        }
        pieceUnlocked[7] = true;

        // Committed cells are cleared to 0 and pending cells to the 0x63 marker.
        for (int y = 0; y < 0xF; y++) {
            for (int x = 0; x < 0xF; x++) {
                placedBoard[x][y] = 0;
                pendingBoard[x][y] = 0x63;
            }
        }

        commitDelay = 0;
        dirty = 0;
        selectedPiece = -1;
        mode = 0;

        // The old bitmaps and texture 0 are released before decoding, because the new images
        // depend on sizeIndex.
        if (boardBitmap != null) {
            boardBitmap.recycle();
        }
        if (glyphBitmap != null) {
            glyphBitmap.recycle();
        }
        if (tilesBitmap != null) {
            tilesBitmap.recycle();
        }
        SpriteRenderer.releaseTexture(0);
        tilesBitmap = null;
        boardBitmap = null;
        glyphBitmap = null;
        boardCanvas = null;
        System.gc();

        // Resource names come from the cell size, e.g. g16 for sizeIndex 4.
        int res_id = GameState.resources.getIdentifier("g" + CELL_UNITS[sizeIndex], "drawable", GameState.packageName);
        tilesBitmap = BitmapFactory.decodeResource(GameState.resources, res_id);

        // The new bitmap is cleared, then the tile sheet's top-left 512x512 area is copied in as
        // the base image.
        boardBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        boardCanvas = new Canvas();
        boardCanvas = new Canvas(boardBitmap);
        boardCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        GameState.paint.setAlpha(255);
        boardCanvas.drawBitmap(tilesBitmap, new Rect(0, 0, 512, 512), new Rect(0, 0, 512, 512), GameState.paint);

        // The n drawable goes to texture 5 for drawBoard and is decoded again into glyphBitmap
        // for the canvas work below.
        SpriteRenderer.loadDrawableTexture("n" + CELL_UNITS[sizeIndex], 5);

        int n_res = GameState.resources.getIdentifier("n" + CELL_UNITS[sizeIndex], "drawable", GameState.packageName);
        glyphBitmap = BitmapFactory.decodeResource(GameState.resources, n_res);
        System.out.println("[SYVELOR] n" + CELL_UNITS[sizeIndex] + ".png");

        // Fills the top-left 8x8-cell corner flat, then restores its lower half, cell rows 4 to 8,
        // from the tile sheet.
        int ui = CELL_UNITS[sizeIndex];
        GameState.paint.setARGB(0xFF, 0xDD, 0xD4, 0xC7);
        boardCanvas.drawRect(1.0F, 1.0F, ui * 8, CELL_UNITS[sizeIndex] * 8, GameState.paint);
        GameState.paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);

        ui = CELL_UNITS[sizeIndex];
        boardCanvas.drawBitmap(tilesBitmap, new Rect(0, ui * 4, ui * 8, ui * 8), new Rect(0, ui * 4, ui * 8, ui * 8), GameState.paint);

        int cy;
        // Copies 3x2 cells of tile art from row 1 onto the button area of the inactive mode.
        // handleTouch uses the same areas: x 1 to 4 cells for mode 0 and x 4 to 7 for mode 1. mode
        // was just set to 0, so the first branch runs here.
        if (mode == 0) {
            cy = CELL_UNITS[sizeIndex];
            boardCanvas.drawBitmap(tilesBitmap, new Rect(cy * 4, cy, cy * 7, cy * 3), new Rect(cy * 4, cy * 5, cy * 7, cy * 7), GameState.paint);
        } else {
            cy = CELL_UNITS[sizeIndex];
            boardCanvas.drawBitmap(tilesBitmap, new Rect(cy, cy, cy * 4, cy * 3), new Rect(cy, cy * 5, cy * 4, cy * 7), GameState.paint);
        }

        // Each row has 8 two-byte entries at 0x200 + row*16 + bit*2, a colour index followed by a
        // glyph index. Entries are read last to first, zero colours are skipped, and col steps
        // left only after a drawn hint, so hints pack right against the grid. E.g. with entries 2
        // and 7 set, entry 7 lands in column 7 and entry 2 in column 6.
        for (int row = 0; row < 0xF; row++) {
            int col = 7;

            for (int bit = 7; bit >= 0; bit--) {
                byte color_idx = GameState.readByte(GameState.sequence * 0x400 + 0x200 + row * 16 + bit * 2);
                if (color_idx != 0) {
                    byte glyph_idx = GameState.readByte(GameState.sequence * 0x400 + 0x200 + row * 16 + bit * 2 + 1);

                    GameState.paint.setARGB(0xFF, colorInts[color_idx][2], colorInts[color_idx][1], colorInts[color_idx][0]);
                    // Offsets are 1 pixel in x, and 8 cells plus 2 pixels in y, so the hint sits
                    // level with grid row row. The fill is the cell size minus 1 on each side.
                    int px = CELL_UNITS[sizeIndex] * col + 1;
                    int py = (row + 8) * CELL_UNITS[sizeIndex] + 2;
                    boardCanvas.drawRect(px, py, px + CELL_UNITS[sizeIndex] - 1, py + CELL_UNITS[sizeIndex] - 1, GameState.paint);

                    // Style 0 takes glyph_idx from an 8-wide sheet with pitch cell size
                    // plus 3. E.g. cell size 12 and glyph 10 give source 30,15.
                    if (colorInts[color_idx][3] == 0) {
                        int src_x = glyph_idx % 8 * (CELL_UNITS[sizeIndex] + 3);
                        int src_y = glyph_idx / 8 * (CELL_UNITS[sizeIndex] + 3);
                        boardCanvas.drawBitmap(glyphBitmap,
                            new Rect(src_x, src_y, src_x + CELL_UNITS[sizeIndex] - 1, src_y + CELL_UNITS[sizeIndex] - 1),
                            new Rect(px, py, px + CELL_UNITS[sizeIndex] - 1, py + CELL_UNITS[sizeIndex] - 1),
                            GameState.paint);
                    }

                    // Style 1 uses the same glyph shifted down two pitch rows, 30,45 in that
                    // example. Any other element 3 value draws the fill only.
                    if (colorInts[color_idx][3] == 1) {
                        int src_x = glyph_idx % 8 * (CELL_UNITS[sizeIndex] + 3);
                        int src_y = glyph_idx / 8 * (CELL_UNITS[sizeIndex] + 3);
                        boardCanvas.drawBitmap(glyphBitmap,
                            new Rect(src_x, src_y + (CELL_UNITS[sizeIndex] + 3) * 2,
                                     src_x + CELL_UNITS[sizeIndex] - 1, src_y + (CELL_UNITS[sizeIndex] + 3) * 2 + CELL_UNITS[sizeIndex] - 1),
                            new Rect(px, py, px + CELL_UNITS[sizeIndex] - 1, py + CELL_UNITS[sizeIndex] - 1),
                            GameState.paint);
                    }

                    col--;
                }
            }
        }

        // Column hints are the row pass with the axes swapped. Their block is at 0x100, row is the
        // grid column here, and col counts down the strip above the grid.
        for (int row = 0; row < 0xF; row++) {
            int col = 7;

            for (int bit = 7; bit >= 0; bit--) {
                byte color_idx = GameState.readByte(GameState.sequence * 0x400 + 0x100 + row * 16 + bit * 2);
                if (color_idx != 0) {
                    byte glyph_idx = GameState.readByte(GameState.sequence * 0x400 + 0x100 + row * 16 + bit * 2 + 1);

                    GameState.paint.setARGB(0xFF, colorInts[color_idx][2], colorInts[color_idx][1], colorInts[color_idx][0]);
                    int px = (row + 8) * CELL_UNITS[sizeIndex] + 2;
                    int py = CELL_UNITS[sizeIndex] * col + 1;
                    boardCanvas.drawRect(px, py, px + CELL_UNITS[sizeIndex] - 1, py + CELL_UNITS[sizeIndex] - 1, GameState.paint);

                    if (colorInts[color_idx][3] == 0) {
                        int src_x = glyph_idx % 8 * (CELL_UNITS[sizeIndex] + 3);
                        int src_y = glyph_idx / 8 * (CELL_UNITS[sizeIndex] + 3);
                        boardCanvas.drawBitmap(glyphBitmap,
                            new Rect(src_x, src_y, src_x + CELL_UNITS[sizeIndex] - 1, src_y + CELL_UNITS[sizeIndex] - 1),
                            new Rect(px, py, px + CELL_UNITS[sizeIndex] - 1, py + CELL_UNITS[sizeIndex] - 1),
                            GameState.paint);
                    }

                    if (colorInts[color_idx][3] == 1) {
                        int src_x = glyph_idx % 8 * (CELL_UNITS[sizeIndex] + 3);
                        int src_y = glyph_idx / 8 * (CELL_UNITS[sizeIndex] + 3);
                        boardCanvas.drawBitmap(glyphBitmap,
                            new Rect(src_x, src_y + (CELL_UNITS[sizeIndex] + 3) * 2,
                                     src_x + CELL_UNITS[sizeIndex] - 1, src_y + (CELL_UNITS[sizeIndex] + 3) * 2 + CELL_UNITS[sizeIndex] - 1),
                            new Rect(px, py, px + CELL_UNITS[sizeIndex] - 1, py + CELL_UNITS[sizeIndex] - 1),
                            GameState.paint);
                    }

                    col--;
                }
            }
        }

        // name_len counts every non-zero byte among the 128 at 0x320, and that many leading bytes
        // become stageTitle in the platform default charset.
        int name_len = 0;
        for (int i = 0; i < 0x80; i++) {
            name_bytes[i] = GameState.stageData[GameState.sequence * 0x400 + 0x320 + i];
            if (name_bytes[i] != 0) {
                name_len++;
            }
        }
        stageTitle = new String(name_bytes, 0, name_len);

        GameState.paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        // The upload comes after all canvas drawing, and layoutButtons needs the palette and
        // unlock flags set above.
        SpriteRenderer.loadTexture(0, boardBitmap);
        layoutButtons();

        cursorY = 0;
        cursorX = 0;
    }

    /**
     * Re-uploads the existing boardBitmap as texture 0 and the n drawable as texture 5 without
     * repainting, so loadLevel must have run.
     */
    public static void reloadBoardTextures() {
        SpriteRenderer.loadTexture(0, boardBitmap);
        SpriteRenderer.loadDrawableTexture("n" + CELL_UNITS[sizeIndex], 5);
    }

    /**
     * Lays out widgets 20 to 27 as 60x40 buttons for pieces 0 to 7, each tinted with its palette
     * colour, and sizes widget 30 to cover the board.
     */
    public static void layoutButtons() {
        // Every piece button sits at screenHeight minus 224, the row drawButtonBar fills.
        int btn_y = GameState.screenHeight - 224;

        for (int i = 20; i <= 30; i++) {
            GameState.widgets[i].reset();
        }

        // Button n sits at x = 60*n, so the eight span 480 pixels. The second argument is 1 for an
        // unlocked piece and 0 otherwise.
        GameState.widgets[20].setEvent(10, pieceUnlocked[0] ? 1 : 0, 11, 7, 0);
        GameState.widgets[20].setRect(0, btn_y, 0x3C, 0x28, 0, btn_y, 0x3C, 0x28);
        GameState.widgets[20].setTexture(0, 0x78, 0, 0x28, 0, 0x50, -1, -1);

        GameState.widgets[21].setEvent(10, pieceUnlocked[1] ? 1 : 0, 0xB, 8, 0);
        GameState.widgets[21].setRect(0x3C, btn_y, 0x3C, 0x28, 0x3C, btn_y, 0x3C, 0x28);
        GameState.widgets[21].setTexture(0, 0x78, 0x3C, 0x28, 0x3C, 0x50, -1, -1);

        GameState.widgets[22].setEvent(10, pieceUnlocked[2] ? 1 : 0, 0xB, 9, 0);
        GameState.widgets[22].setRect(0x78, btn_y, 0x3C, 0x28, 0x78, btn_y, 0x3C, 0x28);
        GameState.widgets[22].setTexture(0, 0x78, 0x78, 0x28, 0x78, 0x50, -1, -1);

        GameState.widgets[23].setEvent(10, pieceUnlocked[3] ? 1 : 0, 0xB, 10, 0);
        GameState.widgets[23].setRect(0xB4, btn_y, 0x3C, 0x28, 0xB4, btn_y, 0x3C, 0x28);
        GameState.widgets[23].setTexture(0, 0x78, 0xB4, 0x28, 0xB4, 0x50, -1, -1);

        GameState.widgets[24].setEvent(10, pieceUnlocked[4] ? 1 : 0, 0xB, 0xB, 0);
        GameState.widgets[24].setRect(0xF0, btn_y, 0x3C, 0x28, 0xF0, btn_y, 0x3C, 0x28);
        GameState.widgets[24].setTexture(0, 0x78, 0xF0, 0x28, 0xF0, 0x50, -1, -1);

        GameState.widgets[25].setEvent(10, pieceUnlocked[5] ? 1 : 0, 0xB, 0xC, 0);
        GameState.widgets[25].setRect(300, btn_y, 0x3C, 0x28, 300, btn_y, 0x3C, 0x28);
        GameState.widgets[25].setTexture(0, 0x78, 300, 0x28, 300, 0x50, -1, -1);

        GameState.widgets[26].setEvent(10, pieceUnlocked[6] ? 1 : 0, 0xB, 0xD, 0);
        GameState.widgets[26].setRect(0x168, btn_y, 0x3C, 0x28, 0x168, btn_y, 0x3C, 0x28);
        GameState.widgets[26].setTexture(0, 0x78, 0x168, 0x28, 0x168, 0x50, -1, -1);

        GameState.widgets[27].setEvent(10, pieceUnlocked[7] ? 1 : 0, 0xB, 0x10, 0);
        GameState.widgets[27].setRect(0x1A4, btn_y, 0x3C, 0x28, 0x1A4, btn_y, 0x3C, 0x28);
        GameState.widgets[27].setTexture(0, 0x78, 0x1A4, 0x28, 0x1A4, 0x50, -1, -1);

        // Widget 30 matches the board's screen rectangle, centred horizontally at boardTop, and
        // handleTouch reads its touch coordinates.
        GameState.widgets[30].setEvent(0x14, 1, -1, 0x270F, 0);
        GameState.widgets[30].setRect((GameState.surfaceWidth - boardPixels) / 2, boardTop, boardPixels, boardPixels, 0, 0, 0, 0);
        GameState.widgets[30].setTexture(-1, -1, -1, -1, -1, -1, -1, -1);

        // Channels are copied element 2 first, the same red, green, blue order the canvas paint
        // uses.
        GameState.widgets[20].color[0] = colorFloats[0][2];
        GameState.widgets[20].color[1] = colorFloats[0][1];
        GameState.widgets[20].color[2] = colorFloats[0][0];

        GameState.widgets[21].color[0] = colorFloats[1][2];
        GameState.widgets[21].color[1] = colorFloats[1][1];
        GameState.widgets[21].color[2] = colorFloats[1][0];

        GameState.widgets[22].color[0] = colorFloats[2][2];
        GameState.widgets[22].color[1] = colorFloats[2][1];
        GameState.widgets[22].color[2] = colorFloats[2][0];

        GameState.widgets[23].color[0] = colorFloats[3][2];
        GameState.widgets[23].color[1] = colorFloats[3][1];
        GameState.widgets[23].color[2] = colorFloats[3][0];

        GameState.widgets[24].color[0] = colorFloats[4][2];
        GameState.widgets[24].color[1] = colorFloats[4][1];
        GameState.widgets[24].color[2] = colorFloats[4][0];

        GameState.widgets[25].color[0] = colorFloats[5][2];
        GameState.widgets[25].color[1] = colorFloats[5][1];
        GameState.widgets[25].color[2] = colorFloats[5][0];

        GameState.widgets[26].color[0] = colorFloats[6][2];
        GameState.widgets[26].color[1] = colorFloats[6][1];
        GameState.widgets[26].color[2] = colorFloats[6][0];

        GameState.widgets[27].color[0] = colorFloats[7][2];
        GameState.widgets[27].color[1] = colorFloats[7][1];
        GameState.widgets[27].color[2] = colorFloats[7][0];
    }

    /**
     * Draws at 1:1 screen pixels: a shadow, texture 0 stretched by scale, the pending cells,
     * dimmed hint strips and the cursor frame. It returns the board top divided by the caller's
     * scale. It changes the renderer's colour, alpha, scale and filtering, and leaves scale as it
     * found it and offsetY at 0.
     */
    public static float drawBoard() {
        // With offsetY set to the board top, y values below are board-relative, which is why the
        // board is drawn at y 0.
        SpriteRenderer.offsetY = (GameState.surfaceHeight - (int)(264.1F * SpriteRenderer.scale) - boardPixels) / 2 + (int)(40.1F * SpriteRenderer.scale);

        // Computed before scale is forced to 1.0, so it divides by the caller's scale.
        float grid_origin_y = (float)SpriteRenderer.offsetY / SpriteRenderer.scale;
        savedScale = SpriteRenderer.scale;
        SpriteRenderer.scale = 1.0F;

        // The shadow is 3.2% larger than the board and centred on it, reaching above its top. E.g.
        // boardPixels 1016 gives size 1048 at y -16.
        int shadow_size = boardPixels * 1032 / 1000;
        SpriteRenderer.fillShadowRect(
            (GameState.surfaceWidth - shadow_size) / 2,
            (shadow_size - boardPixels) / 2 * -1,
            shadow_size,
            shadow_size,
            0.35F
        );

        TextureRegion dst;
        // Nearest filtering keeps the BOARD_SIZES square sharp when stretched by the integer
        // scale.
        SpriteRenderer.disableLinearFilter();
        dst = new TextureRegion((GameState.surfaceWidth - boardPixels) / 2, 0, boardPixels, boardPixels);
        SpriteRenderer.drawRegion(0, dst, new TextureRegion(0, 0, BOARD_SIZES[sizeIndex], BOARD_SIZES[sizeIndex]));
        SpriteRenderer.enableLinearFilter();

        // Pending values are drawn at cell col+8, row+8 with a 2-unit inset, all times scale, on
        // every call until commitPendingCells commits them.
        for (int row = 0; row < 0xF; row++) {
            for (int col = 0; col < 0xF; col++) {
                byte cell = pendingBoard[col][row];
                if (cell != 0x63) {
                    // Value 7 draws white with the first glyph of texture 5 on top; any other
                    // value is a flat palette fill.
                    if (cell == 7) {
                        SpriteRenderer.setColor(1.0F, 1.0F, 1.0F);
                        SpriteRenderer.fillRect(
                            (GameState.surfaceWidth - boardPixels) / 2 + CELL_UNITS[sizeIndex] * scale * (col + 8) + 2 * scale,
                            CELL_UNITS[sizeIndex] * scale * (row + 8) + 2 * scale,
                            CELL_UNITS[sizeIndex] * scale - scale,
                            CELL_UNITS[sizeIndex] * scale - scale
                        );
                        SpriteRenderer.disableLinearFilter();
                        dst = new TextureRegion(
                            (GameState.surfaceWidth - boardPixels) / 2 + CELL_UNITS[sizeIndex] * scale * (col + 8) + 2 * scale,
                            CELL_UNITS[sizeIndex] * scale * (row + 8) + 2 * scale,
                            CELL_UNITS[sizeIndex] * scale - scale,
                            CELL_UNITS[sizeIndex] * scale - scale
                        );
                        SpriteRenderer.drawRegion(5, dst, new TextureRegion(0, 0, CELL_UNITS[sizeIndex] - 1, CELL_UNITS[sizeIndex] - 1));
                        SpriteRenderer.enableLinearFilter();
                    } else {
                        SpriteRenderer.setColor(colorFloats[cell][2], colorFloats[cell][1], colorFloats[cell][0]);
                        SpriteRenderer.fillRect(
                            (GameState.surfaceWidth - boardPixels) / 2 + CELL_UNITS[sizeIndex] * scale * (col + 8) + 2 * scale,
                            CELL_UNITS[sizeIndex] * scale * (row + 8) + 2 * scale,
                            CELL_UNITS[sizeIndex] * scale - scale,
                            CELL_UNITS[sizeIndex] * scale - scale
                        );
                    }
                }
            }
        }

        // Dim every hint row and column except the ones under the cursor.
        SpriteRenderer.setColor(0.0F, 0.0F, 0.0F);
        SpriteRenderer.setAlpha(0.45F);

        // Each strip is the 8-cell area beside one grid row and 2 units taller than a cell.
        for (int row = 0; row < 0xF; row++) {
            if (cursorY != row) {
                SpriteRenderer.fillRect(
                    (GameState.surfaceWidth - boardPixels) / 2,
                    CELL_UNITS[sizeIndex] * scale * (row + 8),
                    CELL_UNITS[sizeIndex] * scale * 8,
                    (CELL_UNITS[sizeIndex] + 2) * scale
                );
            }
        }

        // The same dimming for the strip above each column, except the cursor's column.
        for (int col = 0; col < 0xF; col++) {
            if (cursorX != col) {
                SpriteRenderer.fillRect(
                    (GameState.surfaceWidth - boardPixels) / 2 + CELL_UNITS[sizeIndex] * scale * (col + 8),
                    0.0F,
                    (CELL_UNITS[sizeIndex] + 2) * scale,
                    CELL_UNITS[sizeIndex] * scale * 8
                );
            }
        }

        SpriteRenderer.setColor(1.0F, 1.0F, 1.0F);
        SpriteRenderer.setAlpha(1.0F);

        // The cursor tint is 0.7 plus a fifth of GameState.wobbleValues entries 1, 3 and 2.
        SpriteRenderer.setColor(
            GameState.wobbleValues[1] * 0.2F + 0.7F,
            GameState.wobbleValues[3] * 0.2F + 0.7F,
            GameState.wobbleValues[2] * 0.2F + 0.7F
        );

        SpriteRenderer.disableLinearFilter();
        // The frame extends 2 units past the cell on each side. Its source is texture 5 at y
        // (cell+3)*4, e.g. y 60 and 17x17 for cell size 12.
        dst = new TextureRegion(
            (GameState.surfaceWidth - boardPixels) / 2 + CELL_UNITS[sizeIndex] * scale * (cursorX + 8) - 2 * scale,
            CELL_UNITS[sizeIndex] * scale * (cursorY + 8) - 2 * scale,
            (CELL_UNITS[sizeIndex] + 6) * scale,
            (CELL_UNITS[sizeIndex] + 6) * scale
        );
        SpriteRenderer.drawRegion(5, dst, new TextureRegion(0, (CELL_UNITS[sizeIndex] + 3) * 4, CELL_UNITS[sizeIndex] + 5, CELL_UNITS[sizeIndex] + 5));
        SpriteRenderer.enableLinearFilter();

        SpriteRenderer.setAlpha(1.0F);
        SpriteRenderer.setColor(1.0F, 1.0F, 1.0F);
        // Restores the caller's scale and clears offsetY so later drawing is not shifted.
        SpriteRenderer.scale = savedScale;
        SpriteRenderer.offsetY = 0;

        return grid_origin_y;
    }

    /**
     * Commits every pending cell into placedBoard, repaints the corner for the current mode and
     * all committed cells into boardBitmap, then reloads texture 0.
     */
    public static void commitPendingCells() {
        int ui = CELL_UNITS[sizeIndex];
        GameState.paint.setARGB(0xFF, 0xDD, 0xD4, 0xC7);
        boardCanvas.drawRect(1.0F, 1.0F, ui * 8, CELL_UNITS[sizeIndex] * 8, GameState.paint);
        GameState.paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);

        ui = CELL_UNITS[sizeIndex];
        boardCanvas.drawBitmap(tilesBitmap, new Rect(0, ui * 4, ui * 8, ui * 8), new Rect(0, ui * 4, ui * 8, ui * 8), GameState.paint);

        int cy;
        if (mode == 0) {
            cy = CELL_UNITS[sizeIndex];
            boardCanvas.drawBitmap(tilesBitmap, new Rect(cy * 4, cy, cy * 7, cy * 3), new Rect(cy * 4, cy * 5, cy * 7, cy * 7), GameState.paint);
        } else {
            cy = CELL_UNITS[sizeIndex];
            boardCanvas.drawBitmap(tilesBitmap, new Rect(cy, cy, cy * 4, cy * 3), new Rect(cy, cy * 5, cy * 4, cy * 7), GameState.paint);
        }

        // Cells are drawn at cell size minus 1, the same as drawBoard before scaling.
        int overlay_size = CELL_UNITS[sizeIndex] - 1;

        for (int row = 0; row < 0xF; row++) {
            int py = CELL_UNITS[sizeIndex] * (row + 8) + 2;

            for (int col = 0; col < 0xF; col++) {
                int px = CELL_UNITS[sizeIndex] * (col + 8) + 2;

                // Commit pending edits into the placed board.
                if (pendingBoard[col][row] != 0x63) {
                    // Restoring the marker stops drawBoard from drawing this cell separately.
                    placedBoard[col][row] = pendingBoard[col][row];
                    pendingBoard[col][row] = 0x63;
                }

                byte cell = placedBoard[col][row];
                // Uses the same rule as drawBoard: 7 is white plus the first glyph, and any other
                // value is a palette fill, including 0, which uses palette entry 0.
                if (cell == 7) {
                    GameState.paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
                    boardCanvas.drawRect(px, py, px + overlay_size, py + overlay_size, GameState.paint);
                    boardCanvas.drawBitmap(glyphBitmap, new Rect(0, 0, overlay_size, overlay_size), new Rect(px, py, px + overlay_size, py + overlay_size), GameState.paint);
                } else {
                    GameState.paint.setARGB(0xFF, colorInts[cell][2], colorInts[cell][1], colorInts[cell][0]);
                    boardCanvas.drawRect(px, py, px + overlay_size, py + overlay_size, GameState.paint);
                }
            }
        }

        GameState.paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        // The reload makes the committed cells visible again now that they are no longer drawn as
        // pending.
        SpriteRenderer.loadTexture(0, boardBitmap);
        dirty = 0;
        commitDelay = 0;
        System.gc();
    }

    /**
     * Draws sprite 11 as a 480x40 strip on the piece-button row.
     */
    public static void drawButtonBar() {
        SpriteRenderer.drawTexturedRect(11, 0.0F, GameState.screenHeight - 224, 480.0F, 40.0F, 0.0F, 0.0F);
    }

    /**
     * Moves up one row, wrapping from 0 to 14. In mode 0 it drops the selection; in mode 1 with a
     * piece selected it paints that piece as pending into the new cell. The other three moves
     * follow the same rule.
     */
    public static void moveCursorUp() {
        cursorY--;
        if (cursorY < 0) {
            cursorY = 0xE;
        }

        if (mode == 0) {
            if (selectedPiece != -1) {
                GameState.widgets[selectedPiece + 20].selected = false;
            }
            selectedPiece = -1;
        } else if (selectedPiece != -1) {
            pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
            dirty = 1;
            commitDelay = 40;
        }
    }

    /**
     * Moves down one row, wrapping from 14 to 0.
     */
    public static void moveCursorDown() {
        cursorY++;
        if (cursorY > 0xE) {
            cursorY = 0;
        }

        if (mode == 0) {
            if (selectedPiece != -1) {
                GameState.widgets[selectedPiece + 20].selected = false;
            }
            selectedPiece = -1;
        } else if (selectedPiece != -1) {
            pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
            dirty = 1;
            commitDelay = 40;
        }
    }

    /**
     * Moves left one column, wrapping from 0 to 14.
     */
    public static void moveCursorLeft() {
        cursorX--;
        if (cursorX < 0) {
            cursorX = 0xE;
        }

        if (mode == 0) {
            if (selectedPiece != -1) {
                GameState.widgets[selectedPiece + 20].selected = false;
            }
            selectedPiece = -1;
        } else if (selectedPiece != -1) {
            pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
            dirty = 1;
            commitDelay = 40;
        }
    }

    /**
     * Moves right one column, wrapping from 14 to 0.
     */
    public static void moveCursorRight() {
        cursorX++;
        if (cursorX > 0xE) {
            cursorX = 0;
        }

        if (mode == 0) {
            if (selectedPiece != -1) {
                GameState.widgets[selectedPiece + 20].selected = false;
            }
            selectedPiece = -1;
        } else if (selectedPiece != -1) {
            pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
            dirty = 1;
            commitDelay = 40;
        }
    }

    /**
     * Steps to the next unlocked piece, wrapping past 7 to 0, then highlights it and writes it at
     * the cursor. The loop ends because piece 7 is always unlocked. E.g. with pieces 0, 3 and 7
     * unlocked, 3 steps to 7 and 7 steps to 0.
     */
    public static void cyclePiece() {
        if (selectedPiece == -1) {
            // Starting from no selection gives piece 1 without checking pieceUnlocked.
            selectedPiece = 1;
        } else {
            GameState.widgets[selectedPiece + 20].selected = false;
            do {
                selectedPiece++;
                if (selectedPiece > 7) {
                    selectedPiece = 0;
                }
            } while (!pieceUnlocked[selectedPiece]);
        }

        GameState.widgets[selectedPiece + 20].selected = true;
        pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
        dirty = 1;
        commitDelay = 40;
    }

    /**
     * Chooses only between 7 and 0, without checking pieceUnlocked: 0 or no selection gives 7, and
     * any other piece gives 0. It then highlights the piece and writes it like cyclePiece.
     */
    public static void cyclePieceBack() {
        if (selectedPiece == 0) {
            GameState.widgets[selectedPiece + 20].selected = false;
            selectedPiece = 7;
        } else if (selectedPiece == -1) {
            selectedPiece = 7;
        } else {
            GameState.widgets[selectedPiece + 20].selected = false;
            selectedPiece = 0;
        }

        GameState.widgets[selectedPiece + 20].selected = true;
        pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
        dirty = 1;
        commitDelay = 40;
    }

    /**
     * Flips the mode and clears the selection. commitPendingCells then repaints the mode buttons
     * and also commits pending cells.
     */
    public static void toggleMode() {
        if (mode == 0) {
            mode = 1;
        } else {
            mode = 0;
        }

        if (selectedPiece != -1) {
            GameState.widgets[selectedPiece + 20].selected = false;
            selectedPiece = -1;
        }
        commitPendingCells();
    }

    /**
     * Compares widget 30's touch point with board-relative multiples of u, one scaled cell: the
     * two corner mode buttons, the top strip for a column, the left strip for a row, and the grid.
     * The tests are strict, so a point exactly on a boundary reaches the last branch.
     */
    public static void handleTouch() {
        boolean piece_clicked = true;
        int tx = GameState.widgets[30].touchOffsetX;
        int ty = GameState.widgets[30].touchOffsetY;

        // The mode-0 button spans x 1 to 4 u and y 5 to 7 u, and switches only when in mode 1.
        if (tx > CELL_UNITS[sizeIndex] * scale * 1 && tx < CELL_UNITS[sizeIndex] * scale * 4 && ty > CELL_UNITS[sizeIndex] * scale * 5 && ty < CELL_UNITS[sizeIndex] * scale * 7) {
            if (mode == 1) {
                mode = 0;
                if (selectedPiece != -1) {
                    GameState.widgets[selectedPiece + 20].selected = false;
                    selectedPiece = -1;
                }
                commitPendingCells();
            }
            piece_clicked = false;
        } else if (tx > CELL_UNITS[sizeIndex] * scale * 4 && tx < CELL_UNITS[sizeIndex] * scale * 7 && ty > CELL_UNITS[sizeIndex] * scale * 5 && ty < CELL_UNITS[sizeIndex] * scale * 7) {
            // The mode-1 button spans x 4 to 7 u and is handled the same way in reverse.
            if (mode == 0) {
                mode = 1;
                if (selectedPiece != -1) {
                    GameState.widgets[selectedPiece + 20].selected = false;
                    selectedPiece = -1;
                }
                commitPendingCells();
            }
            piece_clicked = false;
        } else if (tx > CELL_UNITS[sizeIndex] * scale * 8 && ty < CELL_UNITS[sizeIndex] * scale * 8) {
            // Subtracts the grid edge 8u+1, divides by u and clamps to 0..14. E.g. cell 12 and
            // scale 2 give u 24, and tx 250 gives (250-193)/24 = 2.
            cursorX = (tx - (CELL_UNITS[sizeIndex] * scale * 8 + 1)) / (CELL_UNITS[sizeIndex] * scale);
            if (cursorX < 0) {
                cursorX = 0;
            }

            if (cursorX > 0xE) {
                cursorX = 0xE;
            }
            piece_clicked = false;
        } else if (tx < CELL_UNITS[sizeIndex] * scale * 8 && ty > CELL_UNITS[sizeIndex] * scale * 8) {
            // Row from the left strip, the same arithmetic on ty.
            cursorY = (ty - (CELL_UNITS[sizeIndex] * scale * 8 + 1)) / (CELL_UNITS[sizeIndex] * scale);
            if (cursorY < 0) {
                cursorY = 0;
            }

            if (cursorY > 0xE) {
                cursorY = 0xE;
            }
            piece_clicked = false;
        } else if (tx > CELL_UNITS[sizeIndex] * scale * 8 && ty > CELL_UNITS[sizeIndex] * scale * 8) {
            // The grid cell is computed and clamped the same way as for the strips.
            int grid_x = (tx - (CELL_UNITS[sizeIndex] * scale * 8 + 1)) / (CELL_UNITS[sizeIndex] * scale);
            if (grid_x < 0) {
                grid_x = 0;
            }

            if (grid_x > 0xE) {
                grid_x = 0xE;
            }

            int grid_y = (ty - (CELL_UNITS[sizeIndex] * scale * 8 + 1)) / (CELL_UNITS[sizeIndex] * scale);
            if (grid_y < 0) {
                grid_y = 0;
            }

            if (grid_y > 0xE) {
                grid_y = 0xE;
            }

            // Tapping the cursor's own cell cycles the piece, which also writes it there.
            if (grid_x == cursorX && grid_y == cursorY) {
                cyclePiece();
                piece_clicked = true;
            } else if (mode != 1) {
                // In mode 0 the tap only moves the cursor, and the selection is cleared below.
                cursorX = grid_x;
                cursorY = grid_y;
                piece_clicked = false;
            } else {
                // Moves the cursor and paints the selected piece. With nothing selected, this acts
                // like mode 0.
                cursorX = grid_x;
                cursorY = grid_y;
                if (selectedPiece != -1) {
                    pendingBoard[cursorX][cursorY] = (byte)selectedPiece;
                    dirty = 1;
                    commitDelay = 40;
                    piece_clicked = true;
                } else {
                    piece_clicked = false;
                }
            }
        } else {
            piece_clicked = false;
        }

        // Every path except a cycle or a paint ends with the highlight removed and no piece
        // selected.
        if (!piece_clicked) {
            if (selectedPiece != -1) {
                GameState.widgets[selectedPiece + 20].selected = false;
            }
            selectedPiece = -1;
        }
    }
}
