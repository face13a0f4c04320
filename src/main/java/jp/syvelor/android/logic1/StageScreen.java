/*
 * Drives one stage of a grid puzzle. updateStage runs each frame, drawing the board and, according
 * to phase, handling play keys or one of the menus built with MenuController. Phase 0 is play, 1
 * the pause menu, 2 the quit confirmation, 3 the volume screen and 70 the wrong-answer notice.
 * Phases 98 and 99 leave the stage on the next frame, and 98 first writes a suspend record. When
 * the check key finds every cell matching the stage data, buildThumbnail paints a small image,
 * gameState becomes 3, and updateStageClear animates the image in and records the clear.
 */
package jp.syvelor.android.logic1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public final class StageScreen {
   /**
    * Canvas over thumbnail, used by buildThumbnail to paint the stage image.
    */
   public static Canvas thumbnailCanvas;
   public static Bitmap thumbnail;
   /**
    * Current sub-state of updateStage; reset sets it back to 0.
    */
   public static int phase;
   /**
    * Position used by updateStageClear: it starts at 1200 when the stage is solved and moves 8 per
    * frame down to 17.
    */
   public static float slideOffset;
   /**
    * counters[0] steps the clear sequence in updateStageClear; counters[8] records the pause item
    * last taken: 1 volume, 2 layout toggle, 3 quit confirmation.
    */
   public static int[] counters = new int[16];
   public static long[] timers = new long[16];
   /**
    * Scratch copy of the player's board for the answer check, with values of 7 and up stored as 0.
    */
   public static byte[][] grid = new byte[16][16];

   /**
    * Prepares a new stage session: phase back to play, counters and timers cleared, slot settings
    * 1 and 4, music on, and event 2 queued on the game thread.
    */
   public static void reset() {
      phase = 0;

      for(int i = 0; i < 16; ++i) {
         counters[i] = 0;
         timers[i] = 0L;
      }

      GameState.configureSlot(0, 1);
      GameState.configureSlot(1, 4);
      GameState.setMusicOn(true);
      GameState.gameThread.queueEvent(2);
   }

   /**
    * Phases 98 and 99 leave the stage before anything is drawn. In other phases the board is drawn
    * and the phase blocks below run in order, so a phase set by one block is handled by a later
    * block in the same frame.
    */
   public static void updateStage() {
      if(phase == 98) {
         // 中断データを保存してタイトルへ戻る
         PuzzleBoard.commitPendingCells();
         // Layout at 400 to 405: suspended flag, stage, cursor, mode and selected piece, each stored
         // as one byte, so values above 127 wrap. Cells are stored row-major from 101: cell (x 2,
         // y 1) goes to 101 + 15 + 2 = 118.
         GameState.saveBuffer[400] = 1;
         GameState.saveBuffer[401] = (byte) GameState.sequence;
         GameState.saveBuffer[402] = (byte) PuzzleBoard.cursorX;
         GameState.saveBuffer[403] = (byte) PuzzleBoard.cursorY;
         GameState.saveBuffer[404] = (byte) PuzzleBoard.mode;
         GameState.saveBuffer[405] = (byte) PuzzleBoard.selectedPiece;

         for(int i = 0; i < 15; ++i) {
            for(int j = 0; j < 15; ++j) {
               GameState.saveBuffer[101 + i * 15 + j] = PuzzleBoard.placedBoard[j][i];
            }
         }

         // Byte 400 set to 1 is what makes the stage-select menu show its resume entry; gameState
         // 1 with a reset GameFlow then leaves the stage.
         GameUtil.writeSaveState();
         GameState.gameState = 1;
         GameFlow.resetState();
      } else if(phase == 99) {
         // Leaves after the quit confirmation without saving, and byte 400 is left as it was.
         GameState.gameState = 1;
         GameFlow.resetState();
      } else {
         SpriteRenderer.drawTexturedRect(4, 0.0F, 0.0F, 480.0F, 854.0F, 0.0F, 0.0F);
         GameState.drawClock();
         SpriteRenderer.drawAsciiText(88, 20, "STAGE", 1, 75);
         // The stage number is shown one-based.
         SpriteRenderer.drawNumber(152, 17, GameState.sequence + 1, 0, 13, 100);
         // Read before drawButtonBar so every overlay this frame uses the same panel position.
         int yOffset = (int)PuzzleBoard.drawBoard();
         PuzzleBoard.drawButtonBar();
         if(phase == 1) {
            // Each menu phase dims the play area from y 40 down to 224 pixels above the screen
            // bottom before drawing its own content.
            SpriteRenderer.fillShadowRect(0.0F, 40.0F, 480.0F, (float)(GameState.screenHeight - 224), 0.85F);
            // Results follow the pause items in order: 1 suspend and save, 2 volume, 3 layout
            // toggle, 4 quit confirmation; -1 is back closing the menu.
            switch(MenuController.handleInput()) {
               case -1:
                  GameState.configureSlot(0, 1);
                  GameState.configureSlot(1, 4);
                  phase = 0;
                  break;
               case 0:
                  // The menu is still open, so play input is skipped this frame.
                  return;
               case 1:
                  SoundPlayer.stopMusic();
                  // Phase 98 is acted on at the top of the next frame.
                  phase = 98;
                  return;
               case 2:
                  GameState.configureSlot(0, 2);
                  GameState.configureSlot(1, 0);
                  // Opens the volume screen with no sound; because phase becomes 3, the volume
                  // block below runs in this same frame.
                  MenuController.showScreen(10, 46, yOffset + 142, 1, -1);
                  phase = 3;
                  counters[8] = 1;
                  break;
               case 3:
                  // Flips the layout flag, so 0 becomes 1 and any other value becomes 0; both
                  // widget layouts are then rebuilt so the change shows at once, and it is saved.
                  GameState.saveBuffer[500] = (byte)(GameState.saveBuffer[500] == 0 ? 1 : 0);
                  GameState.layoutWidgets();
                  PuzzleBoard.layoutButtons();
                  GameState.configureSlot(0, 1);
                  GameUtil.writeSaveState();
                  GameState.configureSlot(1, 4);
                  counters[8] = 2;
                  phase = 0;
                  GameState.clearKeyState();
                  break;
               case 4:
                  GameState.configureSlot(0, 2);
                  GameState.configureSlot(1, 0);
                  // In this dialog item 1 is the cancel item, so handleInput yields 1 for yes and
                  // -1 for no or back.
                  MenuController.showScreen(1, 140, yOffset + 162, 1, -1);
                  phase = 2;
                  counters[8] = 3;
                  break;
               default:
                  break;
            }

            // Reached after every result except 0 and 1, which return early.
            GameState.dirty = true;
            GameState.clearKeyState();
         }

         if(phase == 2) {
            SpriteRenderer.fillShadowRect(0.0F, 40.0F, 480.0F, (float)(GameState.screenHeight - 224), 0.85F);
            SpriteRenderer.drawButton(40.0F, (float)(yOffset + 20), 400.0F, 310.0F, 309, 1.0F);
            SpriteRenderer.drawCachedText(66, yOffset + 32, "現在のプレイデータを破棄して", 0xFFFFFF, 0, 120, 120);
            SpriteRenderer.drawCachedText(92, yOffset + 64, "タイトル画面に戻ります。", 0xFFFFFF, 0, 120, 120);
            SpriteRenderer.drawCachedText(140, yOffset + 116, "よろしいですか？", 0x900000, 0xD0C060, 120, 120);
            int answer = MenuController.handleInput();
            if(answer == 0) {
               return;
            }
            if(answer == 1) {
               SoundPlayer.stopMusic();
               phase = 99;
               return;
            }
            // Any other result, in practice -1 from no or back, returns to play with the play slot
            // settings restored.
            GameState.configureSlot(0, 1);
            GameState.configureSlot(1, 4);
            phase = 0;
         }

         if(phase == 3) {
            SpriteRenderer.fillShadowRect(0.0F, 40.0F, 480.0F, (float)(GameState.screenHeight - 224), 0.85F);
            SpriteRenderer.drawButton(30.0F, (float)(yOffset + 120), 420.0F, 120.0F, 3, 1.0F);
            int i = 0;

            // Byte 331 is the volume level, kept between 0 and 7 by the handlers below. Example:
            // level 3 lights notes at x 125, 155 and 185, and the next loop draws four dim ones up
            // to x 305.
            for(int j = 0; j < GameState.saveBuffer[331]; ++j) {
               SpriteRenderer.drawCachedText(125 + j * 30, yOffset + 155, "♪", 0xFF9080, 0, 200, 200);
               ++i;
            }

            for(; i < 7; ++i) {
               SpriteRenderer.drawCachedText(125 + i * 30, yOffset + 155, "♪", 0x202030, 0, 200, 200);
            }

            int answer = MenuController.handleInput();
            if(answer == 0) {
               return;
            }
            // Down, left and the ▼ button lower the level; up, right and ▲ raise it.
            if(answer == 1001 || answer == 1003 || answer == 2000) {
               GameState.saveBuffer[331]--;
               if(GameState.saveBuffer[331] < 0) {
                  GameState.saveBuffer[331] = 0;
               }

               GameState.clearKeyState();
               // The new level reaches the sound player at once but is written to storage only
               // when this screen closes.
               SoundPlayer.setVolumes(GameState.saveBuffer[331], GameState.saveBuffer[331]);
               SoundPlayer.restartMusic(GameState.saveBuffer[331]);
               return;
            }
            if(answer == 1000 || answer == 1002 || answer == 2001) {
               GameState.saveBuffer[331]++;
               if(GameState.saveBuffer[331] > 7) {
                  GameState.saveBuffer[331] = 7;
               }

               GameState.clearKeyState();
               SoundPlayer.setVolumes(GameState.saveBuffer[331], GameState.saveBuffer[331]);
               SoundPlayer.restartMusic(GameState.saveBuffer[331]);
               return;
            }
            // Any other result, such as -1 from back, saves the volume and returns to play.
            GameUtil.writeSaveState();
            GameState.configureSlot(0, 1);
            GameState.configureSlot(1, 4);
            phase = 0;
            GameState.clearKeyState();
         }

         if(phase == 70) {
            SpriteRenderer.fillShadowRect(0.0F, 40.0F, 480.0F, (float)(GameState.screenHeight - 224), 0.85F);
            SpriteRenderer.drawButton(60.0F, (float)(yOffset + 92), 360.0F, 148.0F, 206, 1.0F);
            SpriteRenderer.drawCachedText(77, yOffset + 124, "残念ながら間違いがあります", 0xFFD0D0, 0, 120, 160);
            SpriteRenderer.drawCachedText(77, yOffset + 164, "もう一度よく確認して下さい", 0xFFD0D0, 0, 120, 160);
            // Confirm or either back key dismisses the notice and restores play: widgets unlocked,
            // slot settings reset and music back on.
            if(GameState.consumeHit(23) || GameState.consumeHit(4) || GameState.consumeHit(29)) {
               GameState.unlockWidgets();
               GameState.configureSlot(0, 1);
               GameState.configureSlot(1, 4);
               GameState.setMusicOn(true);
               phase = 0;
               SoundPlayer.playEffect(2);
               GameState.clearKeyState();
            }
         } else {
            // Play input, reached in any phase other than 70 that did not return above.
            switch(GameUtil.pollHeldKey()) {
               case 19:
                  PuzzleBoard.moveCursorUp();
                  break;
               case 20:
                  PuzzleBoard.moveCursorDown();
                  break;
               case 21:
                  PuzzleBoard.moveCursorLeft();
                  break;
               case 22:
                  PuzzleBoard.moveCursorRight();
                  break;
               default:
                  if(GameState.consumeHit(23)) {
                     PuzzleBoard.cyclePiece();
                  } else if(GameState.consumeHit(4)) {
                     PuzzleBoard.cyclePieceBack();
                  } else if(GameState.consumeHit(29)) {
                     PuzzleBoard.toggleMode();
                  } else if(GameState.consumeHit(7)) {
                     PuzzleBoard.placePiece(0);
                  } else if(GameState.consumeHit(8)) {
                     PuzzleBoard.placePiece(1);
                  } else if(GameState.consumeHit(9)) {
                     PuzzleBoard.placePiece(2);
                  } else if(GameState.consumeHit(10)) {
                     PuzzleBoard.placePiece(3);
                  } else if(GameState.consumeHit(11)) {
                     PuzzleBoard.placePiece(4);
                  } else if(GameState.consumeHit(12)) {
                     PuzzleBoard.placePiece(5);
                  } else if(GameState.consumeHit(13)) {
                     PuzzleBoard.placePiece(6);
                  } else if(GameState.consumeHit(16)) {
                     PuzzleBoard.placePiece(7);
                  } else if(GameState.consumeHit(9999)) {
                     PuzzleBoard.handleTouch();
                  } else if(GameState.consumeHit(82)) {
                     GameState.configureSlot(0, 2);
                     GameState.configureSlot(1, 0);
                     // Opens the pause menu at item 0 with sound 1; phase 1 handles it from the
                     // next frame.
                     MenuController.showScreen(0, 100, yOffset + 32, 0, 1);
                     phase = 1;
                  } else if(GameState.consumeHit(47)) {
                     // Widgets are locked and music stopped while the answer is checked, and
                     // pending edits are flushed so that the check sees them.
                     GameState.lockWidgets();
                     GameState.setMusicOn(false);
                     PuzzleBoard.commitPendingCells();

                     for(int i = 0; i < 15; ++i) {
                        for(int j = 0; j < 15; ++j) {
                           // Values of 7 and up count as empty, so only 0 to 6 can match the stage
                           // data.
                           if(PuzzleBoard.placedBoard[j][i] >= 7) {
                              grid[j][i] = 0;
                           } else {
                              grid[j][i] = PuzzleBoard.placedBoard[j][i];
                           }
                        }
                     }

                     // 正解データと一致するマスを数える
                     int matches = 0;

                     for(int i = 0; i < 15; ++i) {
                        for(int j = 0; j < 15; ++j) {
                           // Stage data is 1024 bytes per stage in 16-byte rows, of which 15 are
                           // used. Example: stage 2, row 3, column 4 reads 2048 + 48 + 4 = 2100.
                           if(grid[j][i] == GameState.readByte(GameState.sequence * 16 * 64 + i * 16 + j)) {
                              matches++;
                           }
                        }
                     }

                     // 225 is 15 by 15, so a single mismatch anywhere shows the notice in phase
                     // 70.
                     if(matches != 225) {
                        GameState.configureSlot(0, 2);
                        GameState.configureSlot(1, 0);
                        SoundPlayer.playEffect(6);
                        phase = 70;
                        GameState.clearKeyState();
                     } else {
                        // The thumbnail is built before gameState 3 hands control to
                        // updateStageClear, which starts sliding from 1200 with counters[0] at 0.
                        buildThumbnail();
                        GameState.configureSlot(0, 0);
                        GameState.configureSlot(1, 0);
                        SoundPlayer.stopMusic();
                        phase = 0;
                        counters[0] = 0;
                        slideOffset = 1200.0F;
                        GameState.gameState = 3;

                        // Widgets 20 to 30 are cleared; widget 30 is set up again when the clear
                        // sequence ends.
                        for(int i = 20; i <= 30; ++i) {
                           GameState.widgets[i].reset();
                        }

                        SoundPlayer.playEffect(7);
                     }
                  } else if(PuzzleBoard.dirty == 1) {
                     // Only when no key was handled this frame, the delay counts down while
                     // positive and the pending cells are committed when it reaches zero. Example:
                     // a delay of 3 commits on the third idle frame.
                     if(PuzzleBoard.commitDelay > 0 && --PuzzleBoard.commitDelay <= 0) {
                        PuzzleBoard.commitPendingCells();
                     }
                  }
            }
         }
      }
   }

   /**
    * Paints the current stage's solution into a new 32 by 32 bitmap, one pixel per cell in the
    * top-left 15 by 15 with the rest transparent, and loads it as texture 15.
    */
   public static void buildThumbnail() {
      int[][] lut = new int[8][4];
      thumbnail = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
      thumbnailCanvas = new Canvas(thumbnail);
      thumbnailCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

      int i;
      int j;
      for(i = 0; i < 8; ++i) {
         for(j = 0; j < 4; ++j) {
            // The palette sits at offset 768 within the stage's 1024 bytes: 8 colours of 4 bytes
            // each, read unsigned.
            lut[i][j] = GameState.readUnsigned(GameState.sequence * 16 * 64 + 48 * 16 + i * 4 + j);
         }
      }

      for(i = 0; i < 15; ++i) {
         for(j = 0; j < 15; ++j) {
            // The cell value indexes the palette directly, so it must lie in 0 to 7.
            int idx = GameState.stageData[GameState.sequence * 16 * 64 + i * 16 + j];
            // Palette bytes are in blue, green, red order, and the fourth byte of each entry is
            // not used.
            GameState.paint.setARGB(0xFF, lut[idx][2], lut[idx][1], lut[idx][0]);
            thumbnailCanvas.drawRect((float) j, (float) i, (float) (j + 1), (float) (i + 1),
                     GameState.paint);
         }
      }

      // The paint is shared, so it is set back to opaque white afterwards.
      GameState.paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
      SpriteRenderer.loadTexture(15, thumbnail);
   }

   /**
    * Runs each frame while gameState is 3. counters[0] is 0 while the image slides in and 1 once
    * it has stopped and waits for a key. From 2 it counts frames up to 30, after which the clear
    * is recorded and control returns to the stage board.
    */
   public static void updateStageClear() {
      if(counters[0] >= 2) {
         ++counters[0];
         if(counters[0] >= 30) {
            // Marks this stage as cleared at save position sequence + 1 and saves.
            GameState.saveBuffer[GameState.sequence + 1] = 1;
            GameUtil.writeSaveState();
            GameState.unlockWidgets();
            GameState.configureSlot(0, 2);
            // Widget 30 becomes a hit area with code 9999 for the next state.
            GameState.widgets[30].setEvent(21, 1, -1, 9999, 0);
            GameState.widgets[30].setRect(60, 60, 360, 360, 0, 0, 0, 0);
            GameState.widgets[30].setTexture(-1, -1, -1, -1, -1, -1, -1, -1);
            GameFlow.state = 15;
            GameFlow.stateCounters[1] = GameState.sequence;
            GameState.gameState = 1;
            GameFlow.drawStageBoard();
            GameState.gameThread.queueEvent(0);
            GameState.clearKeyState();
            GameUtil.showOptionalAd();
            return;
         }
      }

      boolean stopped;
      // Angle in degrees, one full turn every 720 ms: now mod 720 gives 0 to 719, and halving maps
      // that to 0 to 359.5.
      float angle = (float)(GameState.now() % 720L) / 2.0F;
      // From 1200, 148 frames bring the offset to 16, below 17, where it is clamped and the spin
      // stops.
      slideOffset -= 8.0F;
      if(slideOffset < 17.0F) {
         // 停止位置に着いたら回転をやめて結果を表示する
         slideOffset = 17.0F;
         angle = 0.0F;
         stopped = true;
         // counters[0] is raised to 1 only once, and clearing key state drops presses made during
         // the slide.
         if(counters[0] == 0) {
            counters[0] = 1;
            GameState.clearKeyState();
         }
      } else {
         stopped = false;
      }

      SpriteRenderer.drawTexturedRect(4, 0.0F, 0.0F, 480.0F, 854.0F, 0.0F, 0.0F);
      GameState.drawClock();
      SpriteRenderer.fillShadowRect(0.0F, 58.0F, 480.0F, 280.0F, 0.75F);
      if(stopped) {
         // Linear filtering is off for the stopped image and turned back on right after it is
         // drawn.
         SpriteRenderer.disableLinearFilter();
      }

      SpriteRenderer.drawRotatedScaledSprite(angle, slideOffset);
      SpriteRenderer.enableLinearFilter();
      if(stopped) {
         SpriteRenderer.drawButton(20.0F, 338.0F, 440.0F, 112.0F, 9, 1.0F);
         SpriteRenderer.drawAsciiText(40, 356, "STAGE", 1, 150);
         SpriteRenderer.drawNumber(174, 356, GameState.sequence + 1, 0, 13, 150);
         SpriteRenderer.drawAsciiText(260, 356, "CLEARED!", 1, 150);
         // Centres the title using twice its measured width. Example: a width of 100 gives x =
         // (480 - 200) / 2 = 140.
         SpriteRenderer.drawCachedText((480 - (int) SpriteRenderer.paint.measureText(PuzzleBoard.stageTitle) * 2) / 2, 388,
                  PuzzleBoard.stageTitle, 0x203090, 0x70FFFF, 200, 200);
      }

      // Only in state 1 does confirm or back move on to 2, which starts the 28-frame count to 30.
      if(counters[0] == 1 && (GameState.consumeHit(23) || GameState.consumeHit(4))) {
         SoundPlayer.playEffect(3);
         counters[0] = 2;
      }
   }
}
