package jp.syvelor.android.logic1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;

import java.lang.reflect.Array;

public final class GameFlow {
    public static int state;
    public static int[] stateCounters = new int[16];
    public static long[] bitFlags = new long[4];

    public static void loadAssets() {
        SpriteRenderer.loadDrawableTexture("sys", 3);
        SpriteRenderer.loadDrawableTexture("bg", 4);
        SpriteRenderer.loadDrawableTexture("panel", 10);
        SpriteRenderer.loadDrawableTexture("panel2", 11);
        // Four textures are loaded in one step, and a collection is requested before the next
        // startup step.
        System.gc();
    }

    /**
     * Returns to the startup sequence. All 16 counters are zeroed because each state assumes its
     * counters start at 0.
     */
    public static void resetState() {
        state = 0;
        for (int i = 0; i < 16; i++) {
            stateCounters[i] = 0;
        }
    }

    public static void update() {
        // The draw offsets are reset every frame so a shift from another screen does not carry
        // over.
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
                // This step does nothing except let one frame pass before the next state is
                // chosen.
                if (stateCounters[0] == 2) {
                    stateCounters[0]++;
                    return;
                }
                if (stateCounters[0] == 3) {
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
                SpriteRenderer.drawText2(60, 56, "PACKAGE CHECK ERROR", 2, 100);
                SpriteRenderer.drawTextDefault(28, 88, "\u3000\u30d1\u30c3\u30b1\u30fc\u30b8\u306b\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f", 16724016, 16761024);
                SpriteRenderer.drawLabel("\u3000\u4e0b\u8a18\u306e\u30a8\u30e9\u30fc\u30b3\u30fc\u30c9\u3092\u3054\u9023\u7d61\u4e0b\u3055\u3044");
                SpriteRenderer.drawTextLine(80, "ERROR CODE : ", 0);
                SpriteRenderer.drawTextLine(272, GameUtil.toHexString(GameState.missingPermissions), 1);
                SpriteRenderer.drawTextDefault(40, 332, "\u30a2\u30d7\u30ea\u306e\u8d77\u52d5\u3092\u4e2d\u6b62\u3057\u3066\u7d42\u4e86\u3057\u307e\u3059", 16777072, 2105376);
                if (GameState.consumeHit(23) || GameState.consumeHit(4)) {
                    // A value of -1 is written to gameState when leaving from this screen.
                    GameState.gameState = -1;
                    return;
                } else if (GameState.consumeHit(29)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("http://sp.studio.example/els3faq.php"));
                    GameState.gameActivity.startActivity(intent);
                    break;
                } else {
                    return;
                }
            case 9:
                GameState.loadStage();
                SpriteRenderer.loadDrawableTexture("title", 9);
                state = 10;
                GameState.dirty = true;
                GameState.gameThread.queueEvent(1);
                GameState.configureSlot(0, 3);
                GameState.configureSlot(1, 5);
                GameState.clearKeyState();
                // Vertical spacing left over after the logo and menu blocks
                int i = ((GameState.screenHeight - 224) - 416) / 4;
                // The last-but-one argument is 1 only when saveBuffer[400] is 1, meaning there is
                // a suspended game to resume.
                MenuController.showScreen(5, 120, (i * 2) + 280, GameState.saveBuffer[400] == 1 ? 1 : 0, -1);
                return;
            case 10:
                int i2 = ((GameState.screenHeight - 224) - 416) / 4;
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, (float) GameState.screenHeight, 0.35f);
                GameState.drawClock();
                int i3 = i2 + 40;
                SpriteRenderer.drawTexturedRect(9, 0.0f, (float) i3, 480.0f, 240.0f, 0.0f, 0.0f);
                // This places the version text below the 240-pixel logo, then 28 + 104 pixels of
                // menu space, with the same gap i2 above, between and below the blocks.
                int i4 = i3 + 240 + i2 + 28 + 104 + i2;
                SpriteRenderer.drawText2(142, i4, "VERSION 2.0.0", 3, 100);
                SpriteRenderer.drawText2(100, i4 + 21, "a2009-2013 STUDIO.", 0, 100);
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
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.setData(Uri.parse("http://sp.studio.example/"));
                    GameState.gameActivity.startActivity(intent2);
                    break;
                } else {
                    switch (MenuController.handleInput()) {
                        case 1:
                            GameState.gameThread.queueEvent(0);
                            drawStageBoard();
                            state = 15;
                            stateCounters[1] = 0;
                            GameState.configureSlot(0, 2);
                            GameState.configureSlot(1, 0);
                            GameState.setMusicOn(false);
                            // Widget 30 covers the 360x360 board. Hit id 9999 reports board
                            // touches, and the widget is released on every exit from state 15.
                            GameState.widgets[30].setEvent(21, 1, -1, 9999, 0);
                            GameState.widgets[30].setRect(60, 60, 360, 360, 0, 0, 0, 0);
                            GameState.widgets[30].setTexture(-1, -1, -1, -1, -1, -1, -1, -1);
                            break;
                        case 2:
                            SoundPlayer.stopMusic();
                            stateCounters[2] = 0;
                            state = 30;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 11:
                int i5 = ((GameState.screenHeight - 224) - 416) / 4;
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, (float) GameState.screenHeight, 0.35f);
                GameState.drawClock();
                int i6 = i5 + 40;
                SpriteRenderer.drawTexturedRect(9, 0.0f, (float) i6, 480.0f, 240.0f, 0.0f, 0.0f);
                int i7 = i6 + 240 + i5 + 28 + 104 + i5;
                SpriteRenderer.drawText2(142, i7, "VERSION 2.0.0", 3, 100);
                SpriteRenderer.drawText2(100, i7 + 21, "a2009-2013 STUDIO.", 0, 100);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, (float) GameState.screenHeight, 0.75f);
                switch (MenuController.handleInput()) {
                    case -1:
                        GameState.configureSlot(0, 3);
                        GameState.configureSlot(1, 5);
                        state = 10;
                        int i8 = ((GameState.screenHeight - 224) - 416) / 4;
                        MenuController.showScreen(5, 120, i8 + (i8 + 280), 0, -1);
                        break;
                    case 1:
                        MenuController.showScreen(10, 46, 342, 1, 0);
                        state = 12;
                        return;
                    case 2:
                        // Byte 500 flips between 0 and 1. Widgets are laid out again because the
                        // layout depends on it, and the change is saved immediately.
                        GameState.saveBuffer[500] = (byte) (GameState.saveBuffer[500] == 0 ? 1 : 0);
                        GameState.layoutWidgets();
                        GameState.configureSlot(0, 3);
                        GameState.configureSlot(1, 5);
                        GameUtil.writeSaveState();
                        int i9 = ((GameState.screenHeight - 224) - 416) / 4;
                        MenuController.showScreen(5, 120, i9 + (i9 + 280), 0, -1);
                        state = 10;
                        break;
                    default:
                        return;
                }
                break;
            case 12:
                int i10 = ((GameState.screenHeight - 224) - 416) / 4;
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, (float) GameState.screenHeight, 0.35f);
                GameState.drawClock();
                int i11 = i10 + 40;
                SpriteRenderer.drawTexturedRect(9, 0.0f, (float) i11, 480.0f, 240.0f, 0.0f, 0.0f);
                int i12 = i11 + 240 + i10 + 28 + 104 + i10;
                SpriteRenderer.drawText2(142, i12, "VERSION 2.0.0", 3, 100);
                SpriteRenderer.drawText2(100, i12 + 21, "a2009-2013 STUDIO.", 0, 100);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, (float) GameState.screenHeight, 0.75f);
                SpriteRenderer.drawButton(30.0f, 320.0f, 420.0f, 120.0f, 3, 1.0f);
                // Volume indicator: lit notes up to the current level, dim ones after
                int i13 = 0;
                // Byte 331 holds the volume. The clamps below keep it in 0..7, and 7 notes are
                // always drawn in total.
                for (int i14 = 0; i14 < GameState.saveBuffer[331]; i14++) {
                    SpriteRenderer.drawCachedText((i14 * 30) + 125, 355, "\u266a", 16748672, 0, 200, 200);
                    i13++;
                }
                for (int i15 = i13; i15 < 7; i15++) {
                    SpriteRenderer.drawCachedText((i15 * 30) + 125, 355, "\u266a", 2105392, 0, 200, 200);
                }
                int handleInput = MenuController.handleInput();
                if (handleInput != 0) {
                    // These codes lower the volume and the next set raises it. Any other nonzero
                    // result closes the volume panel and saves.
                    if (handleInput == 1001 || handleInput == 1003 || handleInput == 2000) {
                        byte[] bArr = GameState.saveBuffer;
                        // The byte is decremented first and then clamped, so a value already at 0
                        // stays at 0.
                        bArr[331] = (byte) (bArr[331] - 1);
                        if (GameState.saveBuffer[331] < 0) {
                            GameState.saveBuffer[331] = 0;
                        }
                        GameState.clearKeyState();
                        SoundPlayer.setVolumes(GameState.saveBuffer[331], GameState.saveBuffer[331]);
                        // Music is restarted at the new level so the change can be heard at once.
                        SoundPlayer.restartMusic(GameState.saveBuffer[331]);
                        return;
                    } else if (handleInput == 1000 || handleInput == 1002 || handleInput == 2001) {
                        byte[] bArr2 = GameState.saveBuffer;
                        bArr2[331] = (byte) (bArr2[331] + 1);
                        if (GameState.saveBuffer[331] > 7) {
                            GameState.saveBuffer[331] = 7;
                        }
                        GameState.clearKeyState();
                        SoundPlayer.setVolumes(GameState.saveBuffer[331], GameState.saveBuffer[331]);
                        SoundPlayer.restartMusic(GameState.saveBuffer[331]);
                        return;
                    } else {
                        GameState.configureSlot(0, 3);
                        GameState.configureSlot(1, 5);
                        state = 10;
                        GameUtil.writeSaveState();
                        GameState.clearKeyState();
                        int i16 = ((GameState.screenHeight - 224) - 416) / 4;
                        MenuController.showScreen(5, 120, i16 + (i16 + 280), 0, -1);
                        return;
                    }
                } else {
                    return;
                }
            case 15:
                int i17 = 0;
                // This counts cleared stages from the flags at bytes 1..100. The "all completed"
                // banner appears only when every one is set.
                for (int i18 = 1; i18 <= 100; i18++) {
                    if (GameState.saveBuffer[i18] != 0) {
                        i17++;
                    }
                }
                SpriteRenderer.drawTexturedRect(4, 0.0f, 0.0f, 480.0f, 854.0f, 0.0f, 0.0f);
                SpriteRenderer.fillShadowRect(0.0f, 0.0f, 480.0f, (float) GameState.screenHeight, 0.35f);
                GameState.drawClock();
                SpriteRenderer.drawText2(88, 20, "STAGE", 1, 75);
                SpriteRenderer.drawNumber(152, 17, stateCounters[1] + 1, 0, 13, 100);
                SpriteRenderer.drawRegion(15, new TextureRegion(60, 60, 360, 360), new TextureRegion(0, 0, 450, 450));
                for (int i19 = 0; i19 < 100; i19++) {
                    // Every cell except the selected one is dimmed.
                    if (stateCounters[1] != i19) {
                        SpriteRenderer.fillShadowRect((i19 % 10) * 36 + 60, (i19 / 10) * 36 + 60, 40.0f, 40.0f, 0.5f);
                    }
                }
                // The 48-pixel highlight is offset a few pixels up and left so it frames the
                // 40-pixel cell.
                SpriteRenderer.drawButton((float) ((stateCounters[1] % 10) * 36 + 55), (float) ((stateCounters[1] / 10) * 36 + 56), 48.0f, 48.0f, 1, 0.0f);
                if (i17 == 100) {
                    SpriteRenderer.drawText2(32, 428, "ALL STAGE PERFECT COMPLETED!", 2, 100);
                }
                switch (GameUtil.pollHeldKey()) {
                    case 19:
                        // Moving up wraps into the previous column of the bottom row. For example,
                        // 3 - 10 = -7 becomes 92. Cell 0 gives -10 and is sent to 99, the last
                        // cell.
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
                        // Moving down wraps into the next column of the top row. For example, 95 +
                        // 10 = 105 becomes 6. Cell 99 gives 109 and is sent back to 0.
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
                        // Left and right step through all 100 cells in order and wrap at both
                        // ends.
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
                            int i20 = ((GameState.screenHeight - 224) - 416) / 4;
                            MenuController.showScreen(5, 120, i20 + 280 + i20, GameState.saveBuffer[400] == 1 ? 1 : 0, -1);
                            GameState.gameThread.queueEvent(1);
                            state = 10;
                            GameState.configureSlot(0, 3);
                            GameState.configureSlot(1, 5);
                            GameState.setMusicOn(true);
                            break;
                        } else if (GameState.consumeHit(9999)) {
                            // Touch on the board: first tap selects a cell, a second tap on it starts the stage
                            if (GameState.widgets[30].touchOffsetX >= 360) {
                                GameState.widgets[30].touchOffsetX = 359;
                            }
                            if (GameState.widgets[30].touchOffsetY >= 360) {
                                GameState.widgets[30].touchOffsetY = 359;
                            }
                            int i21 = GameState.widgets[30].touchOffsetX / 36;
                            int i22 = GameState.widgets[30].touchOffsetY / 36;
                            int i23 = i21 + (i22 * 10);
                            // A tap on a different cell only moves the selection. Only a second
                            // tap on the already selected cell starts the stage.
                            if (i23 != stateCounters[1]) {
                                stateCounters[1] = i23;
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
                int[] iArr = stateCounters;
                // This waits 20 frames after the start sound before the stage loads.
                iArr[2] = iArr[2] + 1;
                if (stateCounters[2] < 20) {
                    return;
                }
                state = 21;
                return;
            case 21:
                PuzzleBoard.layoutBoard();
                // The selected cell index (0..99) becomes the stage number.
                GameState.sequence = stateCounters[1];
                PuzzleBoard.loadLevel();
                GameState.gameState = 2;
                StageScreen.reset();
                break;
            case 30:
                int[] iArr2 = stateCounters;
                // This waits 20 frames after music stops before the suspended game is restored.
                iArr2[2] = iArr2[2] + 1;
                if (stateCounters[2] < 20) {
                    return;
                }
                state = 31;
                return;
            case 31:
                // Resume a suspended game from the save buffer, then clear the suspend data
                PuzzleBoard.layoutBoard();
                // The stage number comes from the save, not from the board selection.
                GameState.sequence = GameState.saveBuffer[401];
                PuzzleBoard.loadLevel();
                GameState.gameState = 2;
                StageScreen.reset();
                PuzzleBoard.cursorX = GameState.saveBuffer[402];
                PuzzleBoard.cursorY = GameState.saveBuffer[403];
                PuzzleBoard.mode = GameState.saveBuffer[404];
                PuzzleBoard.selectedPiece = GameState.saveBuffer[405];
                if (PuzzleBoard.selectedPiece != -1) {
                    // Piece widgets start at index 20. A saved value of -1 means no piece was
                    // selected.
                    GameState.widgets[PuzzleBoard.selectedPiece + 20].selected = true;
                }
                for (int i24 = 0; i24 < 15; i24++) {
                    for (int i25 = 0; i25 < 15; i25++) {
                        // Cells are indexed [x][y]. The save stores them row by row from byte 101,
                        // so bytes 101..325 hold exactly 15x15 = 225 cells.
                        PuzzleBoard.placedBoard[i25][i24] = GameState.saveBuffer[(i24 * 15) + 101 + i25];
                    }
                }
                PuzzleBoard.drawHeader();
                // The suspend data is cleared and written out right after loading, so a suspended
                // game can be resumed only once.
                for (int i26 = 101; i26 <= 325; i26++) {
                    GameState.saveBuffer[i26] = 0;
                }
                // Bytes 400..405 hold the suspend flag, stage number, cursor, mode and
                // selected piece. All of them are reset together.
                for (int i27 = 400; i27 <= 405; i27++) {
                    GameState.saveBuffer[i27] = 0;
                }
                GameUtil.writeSaveState();
                break;
            case 99:
                break;
            default:
                return;
        }
        // Only cases that break reach this point. Cases that return keep their key state for the
        // next frame.
        GameState.clearKeyState();
    }

    /**
     * Renders all 100 stage thumbnails into layer 3 and uploads the result as texture 15. Cleared
     * stages show their board in palette colours, and the rest show the "chip" image.
     */
    public static void drawStageBoard() {
        // Palette of 8 colours, 4 channels each, read per cleared stage
        int[] iArr = {8, 4};
        int[][] iArr2 = (int[][]) Array.newInstance(Integer.TYPE, iArr);
        int identifier = GameState.resources.getIdentifier("chip", "drawable", GameState.packageName);
        Bitmap decodeResource = BitmapFactory.decodeResource(GameState.resources, identifier);
        // The layer is cleared first so thumbnails from an earlier call do not remain.
        GameState.layerCanvases[3].drawColor(0, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < 100; i++) {
            // Stage i's cleared flag is at saveBuffer[i + 1], so flags occupy bytes 1..100.
            if (GameState.saveBuffer[i + 1] != 0) {
                int i2 = i * 1024;
                for (int i3 = 0; i3 < 8; i3++) {
                    for (int i4 = 0; i4 < 4; i4++) {
                        // The palette sits at offset 768 inside the stage's 1024-byte record,
                        // after the board bytes.
                        iArr2[i3][i4] = GameState.readUnsigned(i2 + 768 + (i3 * 4) + i4);
                    }
                }
                for (int i5 = 0; i5 < 15; i5++) {
                    for (int i6 = 0; i6 < 15; i6++) {
                        // Each stage record is 1024 bytes, and board rows use a stride of 16 with
                        // only the first 15 columns read. The cell value indexes the 8-entry
                        // palette, so it must be 0..7.
                        int i7 = GameState.stageData[i2 + (i5 * 16) + i6];
                        // The palette channels are stored in reverse order: channel 2 becomes red
                        // and channel 0 becomes blue.
                        GameState.paint.setARGB(255, iArr2[i7][2], iArr2[i7][1], iArr2[i7][0]);
                        // Each cell is a 3x3 pixel block, so a 15-cell row makes a 45-pixel
                        // thumbnail. Ten thumbnails per row fill 450x450, which matches the source
                        // region drawn in state 15.
                        GameState.layerCanvases[3].drawRect((i6 * 3) + (i % 10 * 45), (i5 * 3) + (i / 10 * 45), (i6 * 3) + (i % 10 * 45) + 3, (i5 * 3) + (i / 10 * 45) + 3, GameState.paint);
                    }
                }
            } else {
                GameState.paint.setARGB(255, 255, 255, 255);
                GameState.layerCanvases[3].drawBitmap(decodeResource, new Rect(0, 0, 45, 45), new Rect(i % 10 * 45, i / 10 * 45, (i % 10 * 45) + 45, (i / 10 * 45) + 45), GameState.paint);
            }
            // The paint is reset to opaque white after each stage so later drawing does not pick
            // up a palette colour.
            GameState.paint.setARGB(255, 255, 255, 255);
        }
        SpriteRenderer.loadTexture(15, GameState.layerBitmaps[3]);
    }
}
