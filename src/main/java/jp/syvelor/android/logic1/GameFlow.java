/*
 * Runs the front end as a per-frame state machine: update() is called once per frame, reads the
 * integer state, draws that screen, polls input and picks the next state. Startup runs across four
 * frames, then goes either to an error screen (4) or through title setup (9) to the title (10).
 * The options menu (11) and volume screen (12) return to the title. Stage select (15) and resume
 * (30) each wait twenty frames (20 or 30) before 21 or 31 hands control to the puzzle by setting
 * GameState.gameState to 2. State, stateCounters and the GameState save buffer are shared across
 * all of these, and drawStageBoard builds the texture that state 15 draws.
 */
package jp.syvelor.android.logic1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;

public final class GameFlow {
    /**
     * Current screen; update() switches on it, using the values 0, 4, 9–12, 15, 20, 21, 30, 31 and
     * 99, and any other value does nothing.
     */
    public static int state;
    /**
     * Slot 0 steps through the startup frames, slot 1 holds the selected stage cell (0..99), and
     * slot 2 counts delay frames before a stage loads.
     */
    public static int[] stateCounters = new int[16];
    public static long[] bitFlags = new long[4];

    /**
     * Loads four drawables into texture slots 3, 4, 10 and 11, then requests a garbage collection
     * after the bitmap loading.
     */
    public static void loadAssets() {
        SpriteRenderer.loadDrawableTexture("sys", 3);
        SpriteRenderer.loadDrawableTexture("bg", 4);
        SpriteRenderer.loadDrawableTexture("panel", 10);
        SpriteRenderer.loadDrawableTexture("panel2", 11);
        System.gc();
    }

    /**
     * Zeroes the state and all sixteen counters, so the next update() starts the startup sequence
     * again from its first frame.
     */
    public static void resetState() {
        state = 0;
        for (int i = 0; i < 16; i++) {
            stateCounters[i] = 0;
        }
    }

    public static void update() {
        // Zeroing the draw offsets each frame makes every screen below draw at unshifted
        // coordinates.
        SpriteRenderer.offsetY = 0;
        SpriteRenderer.offsetX = 0;
        switch (state) {
            case 0:
                // Startup is spread over several frames
                if (stateCounters[0] == 0) {
                    loadAssets();
                    GameState.layoutWidgets();
                    stateCounters[0]++;
                    return;
                }
                if (stateCounters[0] == 1) {
                    SoundPlayer.loadEffects();
                    stateCounters[0]++;
                    return;
                }
                // This frame only advances the counter, giving one idle frame before the decision.
                if (stateCounters[0] == 2) {
                    stateCounters[0]++;
                    return;
                }
                if (stateCounters[0] == 3) {
                    // Clearing the counter lets a later return to state 0 replay the startup from
                    // its first frame.
                    stateCounters[0] = 0;
                    SpriteRenderer.clearTextCache();
                    GameState.clearKeyState();
                    // A nonzero missingPermissions is shown as an error code and blocks normal start.
                    if (GameState.missingPermissions != 0) {
                        state = 4;
                        return;
                    } else {
                        state = 9;
                        return;
                    }
                }
                return;
            case 4:
                SpriteRenderer.drawButton(0.0f, 30.0f, 420.0f, 360.0f, 6, 1.0f);
                SpriteRenderer.drawAsciiText(60, 56, "PACKAGE CHECK ERROR", 2, 100);
                SpriteRenderer.drawTextDefault(28, 88, "\u3000\u30d1\u30c3\u30b1\u30fc\u30b8\u306b\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f", 16724016, 16761024);
                SpriteRenderer.drawLabel("\u3000\u4e0b\u8a18\u306e\u30a8\u30e9\u30fc\u30b3\u30fc\u30c9\u3092\u3054\u9023\u7d61\u4e0b\u3055\u3044");
                SpriteRenderer.drawTextLine(80, "ERROR CODE : ", 0);
                // The code is shown in hexadecimal, next to the label drawn on the line above.
                SpriteRenderer.drawTextLine(272, GameUtil.toHexString(GameState.missingPermissions), 1);
                SpriteRenderer.drawTextDefault(40, 332, "\u30a2\u30d7\u30ea\u306e\u8d77\u52d5\u3092\u4e2d\u6b62\u3057\u3066\u7d42\u4e86\u3057\u307e\u3059", 16777072, 2105376);
                // Either of these hits sets the game state to -1, leaving this screen without
                // changing state.
                if (GameState.consumeHit(23) || GameState.consumeHit(4)) {
                    GameState.gameState = -1;
                    return;
                } else if (GameState.consumeHit(29)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("http://sp.studio.example/els3faq.php"));
                    GameState.gameActivity.startActivity(intent);
                    // Breaking, rather than returning, lets the key state be cleared at the end of
                    // update().
                    break;
                } else {
                    return;
                }
            case 9:
                // Title setup runs once, in a single frame, and moves straight to state 10.
                GameState.loadStage();
                SpriteRenderer.loadDrawableTexture("title", 9);
                state = 10;
                GameState.dirty = true;
                GameState.gameThread.queueEvent(1);
                GameState.configureSlot(0, 3);
                GameState.configureSlot(1, 5);
                GameState.clearKeyState();
                // Vertical spacing left over after the logo and menu blocks
                int gap = ((GameState.screenHeight - 224) - 416) / 4;
                // With screenHeight 854, gap = (854 - 224 - 416) / 4 = 53 after integer division,
                // so the menu is placed at y = 53 * 2 + 280 = 386. The fourth argument is 1 only
                // when save byte 400 equals 1.
                MenuController.showScreen(5, 120, (gap * 2) + 280, GameState.saveBuffer[400] == 1 ? 1 : 0, -1);
                return;
            case 10:
                gap = ((GameState.screenHeight - 224) - 416) / 4;
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, GameState.screenHeight, 0.35f);
                GameState.drawClock();
                int logoY = gap + 40;
                SpriteRenderer.drawTexturedRect(9, 0.0f, logoY, 480.0f, 240.0f, 0.0f, 0.0f);
                // This places the version text below the 240-pixel logo, then 28 + 104 pixels of
                // menu space, with the same gap above, between and below the blocks.
                int versionY = logoY + 240 + gap + 28 + 104 + gap;
                SpriteRenderer.drawAsciiText(142, versionY, "VERSION 2.0.0", 3, 100);
                SpriteRenderer.drawAsciiText(100, versionY + 21, "a2009-2013 STUDIO.", 0, 100);
                if (GameState.consumeHit(82)) {
                    GameState.configureSlot(0, 2);
                    GameState.configureSlot(1, 0);
                    GameState.clearKeyState();
                    MenuController.showScreen(4, 100, 224, 0, 1);
                    state = 11;
                    return;
                } else if (GameState.consumeHit(47)) {
                    GameUtil.showExitAd();
                    return;
                } else if (GameState.consumeHit(29)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("http://sp.studio.example/"));
                    GameState.gameActivity.startActivity(intent);
                    break;
                } else {
                    // Menu choice 1 opens stage select and choice 2 resumes a suspended game. Any
                    // other result, including 0, keeps the title as it is.
                    switch (MenuController.handleInput()) {
                        case 1:
                            GameState.gameThread.queueEvent(0);
                            // The board texture has to be built before state 15 first draws
                            // texture 15.
                            drawStageBoard();
                            state = 15;
                            stateCounters[1] = 0;
                            GameState.configureSlot(0, 2);
                            GameState.configureSlot(1, 0);
                            GameState.setMusicOn(false);
                            // Widget 30 is set up over the 360 × 360 board area at (60, 60) with
                            // event code 9999, which state 15 polls to detect touches on the
                            // board.
                            GameState.widgets[30].setEvent(21, 1, -1, 9999, 0);
                            GameState.widgets[30].setRect(60, 60, 360, 360, 0, 0, 0, 0);
                            GameState.widgets[30].setTexture(-1, -1, -1, -1, -1, -1, -1, -1);
                            break;
                        case 2:
                            SoundPlayer.stopMusic();
                            // Counter 2 is zeroed so that state 30 counts its twenty delay frames
                            // from the start.
                            stateCounters[2] = 0;
                            state = 30;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 11:
                // States 11 and 12 redraw the full title screen each frame, then darken it with a
                // 0.75 shadow so their menu stands out.
                gap = ((GameState.screenHeight - 224) - 416) / 4;
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, GameState.screenHeight, 0.35f);
                GameState.drawClock();
                logoY = gap + 40;
                SpriteRenderer.drawTexturedRect(9, 0.0f, logoY, 480.0f, 240.0f, 0.0f, 0.0f);
                versionY = logoY + 240 + gap + 28 + 104 + gap;
                SpriteRenderer.drawAsciiText(142, versionY, "VERSION 2.0.0", 3, 100);
                SpriteRenderer.drawAsciiText(100, versionY + 21, "a2009-2013 STUDIO.", 0, 100);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, GameState.screenHeight, 0.75f);
                switch (MenuController.handleInput()) {
                    // -1 closes the options menu and rebuilds the title menu, as in state 9.
                    case -1:
                        GameState.configureSlot(0, 3);
                        GameState.configureSlot(1, 5);
                        state = 10;
                        gap = ((GameState.screenHeight - 224) - 416) / 4;
                        MenuController.showScreen(5, 120, gap + (gap + 280), 0, -1);
                        break;
                    case 1:
                        // Choice 1 opens the volume screen (state 12).
                        MenuController.showScreen(10, 46, 342, 1, 0);
                        state = 12;
                        return;
                    case 2:
                        // Flips save byte 500 between 0 and 1, and any other nonzero value becomes
                        // 0. The widgets are laid out again and the change is saved right away.
                        GameState.saveBuffer[500] = (byte) (GameState.saveBuffer[500] == 0 ? 1 : 0);
                        GameState.layoutWidgets();
                        GameState.configureSlot(0, 3);
                        GameState.configureSlot(1, 5);
                        GameUtil.writeSaveState();
                        gap = ((GameState.screenHeight - 224) - 416) / 4;
                        MenuController.showScreen(5, 120, gap + (gap + 280), 0, -1);
                        state = 10;
                        break;
                    default:
                        return;
                }
                break;
            case 12:
                gap = ((GameState.screenHeight - 224) - 416) / 4;
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, GameState.screenHeight, 0.35f);
                GameState.drawClock();
                logoY = gap + 40;
                SpriteRenderer.drawTexturedRect(9, 0.0f, logoY, 480.0f, 240.0f, 0.0f, 0.0f);
                versionY = logoY + 240 + gap + 28 + 104 + gap;
                SpriteRenderer.drawAsciiText(142, versionY, "VERSION 2.0.0", 3, 100);
                SpriteRenderer.drawAsciiText(100, versionY + 21, "a2009-2013 STUDIO.", 0, 100);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, GameState.screenHeight, 0.75f);
                SpriteRenderer.drawButton(30.0f, 320.0f, 420.0f, 120.0f, 3, 1.0f);
                // Volume indicator: lit notes up to the current level, dim ones after
                int litNotes = 0;
                // Save byte 331 is kept between 0 and 7 by the handlers below. For example, a
                // level of 3 lights notes at x = 125, 155 and 185 and draws four dim notes after
                // them.
                for (int note = 0; note < GameState.saveBuffer[331]; note++) {
                    SpriteRenderer.drawCachedText((note * 30) + 125, 355, "\u266a", 16748672, 0, 200, 200);
                    litNotes++;
                }
                for (int note = litNotes; note < 7; note++) {
                    SpriteRenderer.drawCachedText((note * 30) + 125, 355, "\u266a", 2105392, 0, 200, 200);
                }
                // Zero means no input this frame, and the screen simply redraws.
                int choice = MenuController.handleInput();
                if (choice != 0) {
                    // These three codes lower the volume, clamped at 0. The new level goes to both
                    // volume channels, and the music restarts at that level.
                    if (choice == 1001 || choice == 1003 || choice == 2000) {
                        GameState.saveBuffer[331]--;
                        if (GameState.saveBuffer[331] < 0) {
                            GameState.saveBuffer[331] = 0;
                        }
                        GameState.clearKeyState();
                        SoundPlayer.setVolumes(GameState.saveBuffer[331], GameState.saveBuffer[331]);
                        SoundPlayer.restartMusic(GameState.saveBuffer[331]);
                        return;
                    } else if (choice == 1000 || choice == 1002 || choice == 2001) {
                        GameState.saveBuffer[331]++;
                        if (GameState.saveBuffer[331] > 7) {
                            GameState.saveBuffer[331] = 7;
                        }
                        GameState.clearKeyState();
                        SoundPlayer.setVolumes(GameState.saveBuffer[331], GameState.saveBuffer[331]);
                        SoundPlayer.restartMusic(GameState.saveBuffer[331]);
                        return;
                    } else {
                        // Any other nonzero choice closes the screen. The volume is saved only
                        // here, not on each step.
                        GameState.configureSlot(0, 3);
                        GameState.configureSlot(1, 5);
                        state = 10;
                        GameUtil.writeSaveState();
                        GameState.clearKeyState();
                        gap = ((GameState.screenHeight - 224) - 416) / 4;
                        MenuController.showScreen(5, 120, gap + (gap + 280), 0, -1);
                        return;
                    }
                } else {
                    return;
                }
            case 15:
                // Counts nonzero cleared flags in save bytes 1..100. Only when all 100 are set
                // does the completion line appear.
                int clearedCount = 0;
                for (int stage = 1; stage <= 100; stage++) {
                    if (GameState.saveBuffer[stage] != 0) {
                        clearedCount++;
                    }
                }
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, GameState.screenHeight, 0.35f);
                GameState.drawClock();
                SpriteRenderer.drawAsciiText(88, 20, "STAGE", 1, 75);
                SpriteRenderer.drawNumber(152, 17, stateCounters[1] + 1, 0, 13, 100);
                SpriteRenderer.drawRegion(15, new TextureRegion(60, 60, 360, 360), new TextureRegion(0, 0, 450, 450));
                // Every cell except the selected one is dimmed. Cells sit on a 36-pixel pitch from
                // (60, 60), and each dim square is 40 pixels wide, so neighbours overlap by 4
                // pixels.
                for (int cell = 0; cell < 100; cell++) {
                    if (stateCounters[1] != cell) {
                        SpriteRenderer.fillShadowRect((cell % 10) * 36 + 60, (cell / 10) * 36 + 60, 40.0f, 40.0f, 0.5f);
                    }
                }
                // The frame is 48 pixels, offset by -5 and -4 from the cell, so it surrounds the
                // 36-pixel cell.
                SpriteRenderer.drawButton((stateCounters[1] % 10) * 36 + 55, (stateCounters[1] / 10) * 36 + 56, 48.0f, 48.0f, 1, 0.0f);
                if (clearedCount == 100) {
                    SpriteRenderer.drawAsciiText(32, 428, "ALL STAGE PERFECT COMPLETED!", 2, 100);
                }
                // Codes 19 to 22 move the selection up a row, down a row, left and right. Each
                // move returns, so the key state is not cleared on these paths.
                switch (GameUtil.pollHeldKey()) {
                    case 19:
                        // Moving up past the top row wraps to the bottom of the previous column: 5
                        // - 10 = -5, plus 99 gives 94. Cell 0 gives -10, which wraps to 99.
                        stateCounters[1] = stateCounters[1] - 10;
                        if (stateCounters[1] == -10) {
                            stateCounters[1] = 99;
                            return;
                        } else if (stateCounters[1] < 0) {
                            stateCounters[1] = stateCounters[1] + 99;
                            return;
                        } else {
                            return;
                        }
                    case 20:
                        // Moving down past the bottom wraps to the top of the next column: 95 + 10
                        // = 105, minus 99 gives 6. Cell 99 gives 109, which wraps to 0.
                        stateCounters[1] = stateCounters[1] + 10;
                        if (stateCounters[1] == 109) {
                            stateCounters[1] = 0;
                            return;
                        } else if (stateCounters[1] > 99) {
                            stateCounters[1] = stateCounters[1] - 99;
                            return;
                        } else {
                            return;
                        }
                    case 21:
                        // Left and right run through the 100 cells in reading order and wrap
                        // between 0 and 99.
                        stateCounters[1] = stateCounters[1] - 1;
                        if (stateCounters[1] < 0) {
                            stateCounters[1] = 99;
                            return;
                        }
                        return;
                    case 22:
                        stateCounters[1] = stateCounters[1] + 1;
                        if (stateCounters[1] > 99) {
                            stateCounters[1] = 0;
                            return;
                        }
                        return;
                    default:
                        // Confirming starts the chosen stage: music stops, an effect plays,
                        // counter 2 is zeroed for the twenty-frame wait, and the board widget is
                        // reset.
                        if (GameState.consumeHit(23)) {
                            state = 20;
                            SoundPlayer.stopMusic();
                            SoundPlayer.playEffect(1);
                            GameState.configureSlot(0, 0);
                            GameState.configureSlot(1, 0);
                            GameState.setMusicOn(false);
                            stateCounters[2] = 0;
                            GameState.widgets[30].reset();
                            break;
                        } else if (GameState.consumeHit(4) || GameState.consumeHit(29)) {
                            GameState.widgets[30].reset();
                            gap = ((GameState.screenHeight - 224) - 416) / 4;
                            MenuController.showScreen(5, 120, gap + 280 + gap, GameState.saveBuffer[400] == 1 ? 1 : 0, -1);
                            GameState.gameThread.queueEvent(1);
                            state = 10;
                            GameState.configureSlot(0, 3);
                            GameState.configureSlot(1, 5);
                            GameState.setMusicOn(true);
                            break;
                        } else if (GameState.consumeHit(9999)) {
                            // Touch on the board: first tap selects a cell, a second tap on it starts the stage
                            if (GameState.widgets[30].touchOffsetX >= 360) {
                                // Offsets of 360 or more are clamped to 359, so the computed
                                // column and row stay within 0..9.
                                GameState.widgets[30].touchOffsetX = 359;
                            }
                            if (GameState.widgets[30].touchOffsetY >= 360) {
                                GameState.widgets[30].touchOffsetY = 359;
                            }
                            // For example, a touch at offset (100, 250) gives column 2 and row 6,
                            // which is cell 62.
                            int column = GameState.widgets[30].touchOffsetX / 36;
                            int row = GameState.widgets[30].touchOffsetY / 36;
                            int cell = column + (row * 10);
                            if (cell != stateCounters[1]) {
                                stateCounters[1] = cell;
                                return;
                            }
                            state = 20;
                            SoundPlayer.stopMusic();
                            SoundPlayer.playEffect(1);
                            GameState.configureSlot(0, 0);
                            GameState.configureSlot(1, 0);
                            GameState.setMusicOn(false);
                            stateCounters[2] = 0;
                            GameState.widgets[30].reset();
                            break;
                        } else {
                            return;
                        }
                }
                break;
            case 20:
                // This waits twenty frames after the stage was chosen; the load happens in state
                // 21.
                stateCounters[2]++;
                if (stateCounters[2] < 20) {
                    return;
                }
                state = 21;
                return;
            case 21:
                PuzzleBoard.layoutBoard();
                // The selected cell index, 0..99, is used directly as the sequence number of the
                // level to load.
                GameState.sequence = stateCounters[1];
                PuzzleBoard.loadLevel();
                GameState.gameState = 2;
                StageScreen.reset();
                break;
            case 30:
                // Same twenty-frame wait as state 20, but it leads to the resume path.
                stateCounters[2]++;
                if (stateCounters[2] < 20) {
                    return;
                }
                state = 31;
                return;
            case 31:
                // Resume a suspended game from the save buffer, then clear the suspend data
                PuzzleBoard.layoutBoard();
                // The board is laid out and the level loaded before the saved cursor, mode and
                // piece are applied, so those saved values are set on top of the loaded level.
                GameState.sequence = GameState.saveBuffer[401];
                PuzzleBoard.loadLevel();
                GameState.gameState = 2;
                StageScreen.reset();
                PuzzleBoard.cursorX = GameState.saveBuffer[402];
                PuzzleBoard.cursorY = GameState.saveBuffer[403];
                PuzzleBoard.mode = GameState.saveBuffer[404];
                PuzzleBoard.selectedPiece = GameState.saveBuffer[405];
                // -1 means no piece was selected. Otherwise the piece's widget, at index piece +
                // 20, is marked selected.
                if (PuzzleBoard.selectedPiece != -1) {
                    GameState.widgets[PuzzleBoard.selectedPiece + 20].selected = true;
                }
                for (int y = 0; y < 15; y++) {
                    for (int x = 0; x < 15; x++) {
                        // The 15 × 15 grid is stored row by row starting at byte 101. For example,
                        // cell x = 14, y = 14 is at 101 + 210 + 14 = 325.
                        PuzzleBoard.placedBoard[x][y] = GameState.saveBuffer[(y * 15) + 101 + x];
                    }
                }
                PuzzleBoard.commitPendingCells();
                // Bytes 101..325 are exactly the 225 grid bytes restored above.
                for (int i = 101; i <= 325; i++) {
                    GameState.saveBuffer[i] = 0;
                }
                // Bytes 400..405 hold the suspend flag, stage number, cursor, mode and
                // selected piece. All of them are reset together.
                for (int i = 400; i <= 405; i++) {
                    GameState.saveBuffer[i] = 0;
                }
                // The save state is written after both ranges are zeroed.
                GameUtil.writeSaveState();
                break;
            case 99:
                break;
            default:
                return;
        }
        // Only the paths that break out of the switch reach this line; every return above skips
        // the key-state clear.
        GameState.clearKeyState();
    }

    /**
     * Draws a 450 × 450 overview of all 100 stages into layer canvas 3 and uploads it as texture
     * 15. Each stage gets a 45-pixel tile on a 10 × 10 grid: a cleared stage shows its 15 × 15
     * picture at 3 pixels per cell, and any other stage shows the chip bitmap.
     */
    public static void drawStageBoard() {
        // Palette of 8 colours, 4 channels each, read per cleared stage
        int[][] palette = new int[8][4];
        int chipId = GameState.resources.getIdentifier("chip", "drawable", GameState.packageName);
        Bitmap chip = BitmapFactory.decodeResource(GameState.resources, chipId);
        // The layer is cleared to transparent first, so tiles from an earlier call never show
        // through.
        GameState.layerCanvases[3].drawColor(0, PorterDuff.Mode.CLEAR);
        for (int stage = 0; stage < 100; stage++) {
            // A stage's cleared flag is at saveBuffer[stage + 1], so flags occupy bytes 1..100.
            if (GameState.saveBuffer[stage + 1] != 0) {
                // Each stage takes 1024 bytes: picture rows with a 16-byte stride from the start,
                // and the palette at offset 768. For stage 23, base is 23552 and its palette spans
                // 24320..24351.
                int base = stage * 1024;
                for (int color = 0; color < 8; color++) {
                    for (int channel = 0; channel < 4; channel++) {
                        palette[color][channel] = GameState.readUnsigned(base + 768 + (color * 4) + channel);
                    }
                }
                for (int y = 0; y < 15; y++) {
                    for (int x = 0; x < 15; x++) {
                        // Each byte is a palette index. Only 15 of the 16 bytes in each row are
                        // read.
                        int colorIndex = GameState.stageData[base + (y * 16) + x];
                        // Palette channels are stored as blue, green, red, then a fourth byte that
                        // is not read here. Alpha is always 255.
                        GameState.paint.setARGB(255, palette[colorIndex][2], palette[colorIndex][1], palette[colorIndex][0]);
                        // For stage 23, the tile starts at (3 * 45, 2 * 45) = (135, 90), and cell
                        // (x, y) covers a 3 × 3 square inside it.
                        GameState.layerCanvases[3].drawRect((x * 3) + (stage % 10 * 45), (y * 3) + (stage / 10 * 45), (x * 3) + (stage % 10 * 45) + 3, (y * 3) + (stage / 10 * 45) + 3, GameState.paint);
                    }
                }
            } else {
                GameState.paint.setARGB(255, 255, 255, 255);
                // Stages that are not cleared copy the top-left 45 × 45 region of the chip bitmap
                // into their tile.
                GameState.layerCanvases[3].drawBitmap(chip, new Rect(0, 0, 45, 45), new Rect(stage % 10 * 45, stage / 10 * 45, (stage % 10 * 45) + 45, (stage / 10 * 45) + 45), GameState.paint);
            }
            GameState.paint.setARGB(255, 255, 255, 255);
        }
        // Texture 15 is replaced from layer bitmap 3 after all 100 tiles are drawn.
        SpriteRenderer.loadTexture(15, GameState.layerBitmaps[3]);
    }
}
