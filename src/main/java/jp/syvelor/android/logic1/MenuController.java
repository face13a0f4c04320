/*
 * Runs a small vertical menu drawn with the shared widgets 12 to 19. showScreen fills those
 * widgets for one screen and resets the controller, and handleInput is then called once per frame
 * as a state machine keyed on mode. Mode 0 reads keys and widget hits, mode 1 plays a sound and
 * stamps the time, mode 2 waits, and modes 98 and 99 tear the widgets down and report the outcome.
 * The caller keeps calling until a non-zero result arrives. All state is static, so only one menu
 * can be active at a time.
 */
package jp.syvelor.android.logic1;

public final class MenuController {
   /**
    * State of handleInput: 0 takes input, 1 has just confirmed, 2 waits out the delay, 98 finishes
    * with the chosen item, 99 closes with -1; any other value makes handleInput return 0.
    */
   public static int mode;
   /**
    * Set to 1 by showScreen for a known screen and to 0 for an unknown one.
    */
   public static int running;
   /**
    * Index of the item that counts as cancel; confirming it ends with -1 after the shorter delay
    * instead of returning a choice. -1 means the screen has no such item.
    */
   public static int cancelIndex;
   /**
    * When false, the back keys checked in handleInput are still consumed but do nothing.
    */
   public static boolean backEnabled;
   /**
    * Number of items on the current screen; 0 makes handleInput report raw direction and widget
    * codes instead of moving a cursor.
    */
   public static int itemCount;
   /**
    * Only element 0 is used here: the current item, as an offset from widget 12.
    */
   public static int[] cursors = new int[16];
   /**
    * Element 0 holds the confirmation time from GameState.now, used for the delay after a choice.
    */
   public static long[] lastTick = new long[16];

   // 入力中
   public static int handleInput() {
      // While the menu is not running, every call reports -1 as if it had been closed.
      if(running == 0) {
         return -1;
      }
      // Results are 0 while the menu is open, cursor plus one after a choice, and -1 when closed
      // or cancelled; on screens with no items they are 1000 to 1003 for directions or 2000 and
      // 2001 for the first two widgets. Example: on screen 1 with the cursor on item 0, confirming
      // returns 0 for a few frames, then 1.
      int result = 0;
      switch(mode) {
         case 0:      // 通常状態
            // Codes 19 to 22 move the cursor; any other value falls to the default branch, which
            // checks single hits.
            switch(GameUtil.pollHeldKey()) {
               case 19:       // 上方向
                  // With no items each direction is only reported to the caller: up 1000, down
                  // 1001, right 1002, left 1003.
                  if(itemCount == 0) {
                     result = 1000;
                     break;
                  }
                  // The old highlight is cleared before moving so that only one widget shows as
                  // selected.
                  GameState.widgets[12 + cursors[0]].selected = false;

                  // Steps upward with wraparound, skipping items with an empty label; the loop
                  // ends only on a labelled item, so any screen with items needs at least one
                  // non-empty label.
                  do {
                     --cursors[0];
                     if(cursors[0] < 0) {
                        cursors[0] = itemCount - 1;
                     }
                  } while (GameState.widgets[cursors[0] + 12].label.equals(""));

                  GameState.widgets[cursors[0] + 12].selected = true;
                  // Requests a redraw after the highlight has changed.
                  GameState.dirty = true;
                  break;
               case 20:       // 下方向
                  if(itemCount == 0) {
                     result = 1001;
                     break;
                  }
                  GameState.widgets[12 + cursors[0]].selected = false;

                  // Example: itemCount 2, cursor 0 and widget 13 labelled empty; the cursor goes
                  // to 1, is skipped, wraps to 0 and stops, so it stays put.
                  do {
                     ++cursors[0];
                     if(cursors[0] >= itemCount) {
                        cursors[0] = 0;
                     }
                  } while (GameState.widgets[cursors[0] + 12].label.equals(""));

                  GameState.widgets[cursors[0] + 12].selected = true;
                  GameState.dirty = true;
                  break;
               case 21:       // 左方向
                  if(itemCount == 0) {
                     result = 1003;
                  }
                  break;
               case 22:       // 右方向
                  if(itemCount == 0) {
                     result = 1002;
                  }
                  break;
               default:
                  // Keys 4 and 29 act as back. With cancelIndex -1 the menu closes; otherwise the
                  // cursor jumps to the cancel item and is confirmed like any choice. Until
                  // backEnabled is set, these keys are swallowed.
                  if(GameState.consumeHit(4) || GameState.consumeHit(29)) {
                     if(backEnabled) {
                        if(cancelIndex == -1) {
                           SoundPlayer.playEffect(2);
                           // Mode 99 is acted on at the next call, which resets the widgets and
                           // returns -1; this call still returns 0.
                           mode = 99;
                        } else {
                           GameState.widgets[12 + cursors[0]].selected = false;
                           // Jumps to the cancel item and activates it, so it gets the same sound
                           // and delay as any other confirmation.
                           cursors[0] = cancelIndex;
                           GameState.widgets[cursors[0] + 12].selected = true;
                           GameState.widgets[cursors[0] + 12].activated = true;
                           mode = 1;
                        }
                     }
                     break;
                  }
                  if(itemCount == 0) {
                     // Codes from 10000 match the fourth argument passed to setEvent for widgets
                     // 12 upward in showScreen, so a hit here is a press on that widget.
                     if(GameState.consumeHit(10000)) {
                        result = 2000;
                     } else {
                        if(GameState.consumeHit(10001)) {
                           result = 2001;
                        }
                     }
                     break;
                  } else {
                     if(GameState.consumeHit(23)) {     // センターキー
                        // Confirms the highlighted item in place; mode 1 plays the sound on the
                        // next call.
                        GameState.widgets[12 + cursors[0]].selected = true;
                        GameState.widgets[cursors[0] + 12].activated = true;
                        mode = 1;
                        break;
                     }
                     // Hit code 10000 + n picks item n, moving the highlight there and confirming
                     // it at once; the checks run in order and the first hit that reports true
                     // wins.
                     if(GameState.consumeHit(10000)) {
                        GameState.widgets[cursors[0] + 12].selected = false;
                        cursors[0] = 0;
                     } else {
                       if(GameState.consumeHit(10001)) {
                          GameState.widgets[cursors[0] + 12].selected = false;
                          cursors[0] = 1;
                       } else {
                          if(GameState.consumeHit(10002)) {
                             GameState.widgets[cursors[0] + 12].selected = false;
                             cursors[0] = 2;
                          } else {
                             if(GameState.consumeHit(10003)) {
                                GameState.widgets[cursors[0] + 12].selected = false;
                                cursors[0] = 3;
                             } else {
                                if(GameState.consumeHit(10004)) {
                                   GameState.widgets[cursors[0] + 12].selected = false;
                                   cursors[0] = 4;
                                } else {
                                    if(GameState.consumeHit(10005)) {
                                       GameState.widgets[cursors[0] + 12].selected = false;
                                       cursors[0] = 5;
                                    } else {
                                        if(GameState.consumeHit(10006)) {
                                           GameState.widgets[cursors[0] + 12].selected = false;
                                           cursors[0] = 6;
                                        } else {
                                           if(GameState.consumeHit(10007)) {
                                              GameState.widgets[cursors[0] + 12].selected = false;
                                              cursors[0] = 7;
                                           } else {
                                              // No hit this frame, so the cursor and mode are left
                                              // unchanged.
                                              break;
                                           }
                                        }
                                    }
                                 }
                              }
                           }
                        }
                     }
                     GameState.widgets[cursors[0] + 12].selected = true;
                     GameState.widgets[cursors[0] + 12].activated = true;
                     mode = 1;
                     break;
                  }
            }

            // Mode 0 returns here, so the delay check after the switch runs only for modes 1 and
            // 2.
            return result;
         case 1:
            // Records the moment of confirmation, from which the delay after the switch is
            // measured.
            lastTick[0] = GameState.now();
            mode = 2;
            // The cancel item plays effect 2, the same as closing with back, and every other
            // choice plays effect 3.
            if(cancelIndex == cursors[0]) {
               SoundPlayer.playEffect(2);
            } else {
               SoundPlayer.playEffect(3);
            }
            break;
         case 2:
            break;
         case 98:
            // The one-based position of the chosen item, read before the cursor is reset.
            result = cursors[0] + 1;
            mode = 0;
            cursors[0] = 0;

            // All eight menu widgets are reset, matching hit codes 10000 to 10007, not only the
            // ones this screen filled.
            for(int i = 12; i <= 19; ++i) {
               GameState.widgets[i].reset();
            }

            GameState.unlockWidgets();
            GameState.clearKeyState();
            return result;
         case 99:
            mode = 0;
            // Same teardown as mode 98, except that the result is -1.
            cursors[0] = 0;

            for(int i = 12; i <= 19; ++i) {
               GameState.widgets[i].reset();
            }

            GameState.unlockWidgets();
            GameState.clearKeyState();
            return -1;
         default:
            return 0;
      }

      // 決定後、一定時間待ってから確定する
      if(cancelIndex == cursors[0]) {
         // The cancel item waits 240 ms before mode 99, and any other choice waits 480 ms before
         // mode 98; the new mode is handled on the next call, so this call returns 0.
         if(GameState.now() - lastTick[0] >= 240L) {
            mode = 99;
         }
      } else {
         if(GameState.now() - lastTick[0] >= 480L) {
            mode = 98;
         }
      }

      return 0;
   }

   // 入力項目初期化
   public static void showScreen(int screen, int x, int y, int initialCursor, int soundId) {
      // Plays soundId unless it is -1, resets the controller, then fills widgets from 12 up for
      // the given screen and sets its item count, back behaviour and cancel item. Screens 0, 1, 4,
      // 5 and 10 are built; any other value leaves running at 0.
      if(soundId != -1) {
         SoundPlayer.playEffect(soundId);
      }

      // These defaults stand for any screen that does not override them: back disabled, no cancel
      // item and no items.
      mode = 0;
      cursors[0] = initialCursor;
      backEnabled = false;
      running = 1;
      cancelIndex = -1;
      itemCount = 0;
      // cancelIndex is the index of the cancel item for screens that have one; -1 means back closes
      // the menu with -1.
      switch(screen) {
          // ポーズ中
         case 0:
            // Each item's fourth setEvent argument, 10000 plus its index, is the hit code that
            // handleInput checks to jump straight to that item.
            GameState.widgets[12].setEvent(30, 0, 0, 10000, 0);
            GameState.widgets[12].setRect(x, y, 280, 76, x + 44, y + 13, 180, 200);
            GameState.widgets[12].setTexture(0xFFFF80, 0, 0x606050, 0, 0, 0, 0, 0);
            GameState.widgets[12].label = "ゲーム中断";
            // Each following item is placed 72 pixels lower.
            int yAxis = y + 72;
            GameState.widgets[13].setEvent(30, 0, 0, 10001, 0);
            GameState.widgets[13].setRect(x, yAxis, 280, 76, x + 44, yAxis + 13, 180, 200);
            GameState.widgets[13].setTexture(0xFFFFFF, 0, 0x585860, 0, 0, 0, 0, 0);
            GameState.widgets[13].label = "音量の変更";
            yAxis += 72;
            GameState.widgets[14].setEvent(30, 0, 0, 10002, 0);
            GameState.widgets[14].setRect(x, yAxis, 280, 76, x + 44, yAxis + 13, 180, 200);
            GameState.widgets[14].setTexture(0xFFFFFF, 0, 0x585860, 0, 0, 0, 0, 0);
            GameState.widgets[14].label = "操作盤変更";
            yAxis += 72;
            GameState.widgets[15].setEvent(30, 0, 0, 10003, 0);
            GameState.widgets[15].setRect(x, yAxis, 280, 76, x + 34, yAxis + 13, 110, 200);
            GameState.widgets[15].setTexture(0xFF9090, 0, 0x745050, 0, 0, 0, 0, 0);
            GameState.widgets[15].label = "タイトル画面に戻る";
            // With 4 items and cancelIndex left at -1, choices return 1 to 4 and back closes the
            // menu with -1.
            itemCount = 4;
            GameState.widgets[12 + cursors[0]].selected = true;
            GameState.lockWidgets();
            backEnabled = true;
            return;
       // 確認ダイアログ
         case 1:
            GameState.widgets[12].setEvent(30, 0, 0, 10000, 0);
            GameState.widgets[12].setRect(x, y, 200, 76, x + 60, y + 13, 200, 200);
            GameState.widgets[12].setTexture(0xFFFFFF, 0, 0x505060, 0, 0, 0, 0, 0);
            GameState.widgets[12].label = "はい";
            y += 72;
            GameState.widgets[13].setEvent(30, 0, 0, 10001, 0);
            GameState.widgets[13].setRect(x, y, 200, 76, x + 44, y + 13, 200, 200);
            GameState.widgets[13].setTexture(0xFFFFFF, 0, 0x505060, 0, 0, 0, 0, 0);
            GameState.widgets[13].label = "いいえ";
            itemCount = 2;
            GameState.widgets[12 + cursors[0]].selected = true;
            GameState.lockWidgets();
            backEnabled = true;
            // Item 1 is the cancel item, so choosing it returns -1 like the back key, and only
            // item 0 gives a result of 1.
            cancelIndex = 1;
            return;
           // 設定メニュー
         case 4:
            GameState.widgets[12].setEvent(30, 0, 0, 10000, 0);
            GameState.widgets[12].setRect(x, y, 280, 76, x + 44, y + 13, 180, 200);
            GameState.widgets[12].setTexture(0xFFFFFF, 0, 0x585860, 0, 0, 0, 0, 0);
            GameState.widgets[12].label = "音量の変更";
            int value = y + 72;
            GameState.widgets[13].setEvent(30, 0, 0, 10001, 0);
            GameState.widgets[13].setRect(x, value, 280, 76, x + 44, value + 13, 180, 200);
            GameState.widgets[13].setTexture(0xFFFFFF, 0, 0x585860, 0, 0, 0, 0, 0);
            GameState.widgets[13].label = "操作盤変更";
            value += 72;
            GameState.widgets[14].setEvent(30, 0, 0, 10002, 0);
            GameState.widgets[14].setRect(x, value, 280, 76, x + 44, value + 13, 180, 200);
            GameState.widgets[14].setTexture(0xFF9090, 0, 0x745050, 0, 0, 0, 0, 0);
            GameState.widgets[14].label = "キャンセル";
            itemCount = 3;
            GameState.widgets[12 + cursors[0]].selected = true;
            GameState.lockWidgets();
            backEnabled = true;
            // Item 2 is the cancel item, so only items 0 and 1 return a result, 1 or 2.
            cancelIndex = 2;
            return;
            // ステージ選択
         case 5:
            GameState.widgets[12].setEvent(30, 0, 0, 10000, 0);
            GameState.widgets[12].setRect(x, y, 240, 68, x + 20, y + 15, 160, 160);
            GameState.widgets[12].setTexture(0xFFFFFF, 0, 0x505060, 0, 0, 0, 0, 0);
            GameState.widgets[12].label = "ステージ選択";
            y += 64;
            GameState.widgets[13].setEvent(30, 0, 0, 10001, 0);
            GameState.widgets[13].setRect(x, y, 240, 68, x + 20, y + 15, 160, 160);
            GameState.widgets[13].setTexture(0xFFFFFF, 0, 0x505060, 0, 0, 0, 0, 0);
            // The second item gets a label only when byte 400 of the save buffer is 1; an empty
            // label makes the up and down keys skip it.
            GameState.widgets[13].label = GameState.saveBuffer[400] == 1 ? "中断から再開" : "";
            itemCount = 2;
            GameState.widgets[12 + cursors[0]].selected = true;
            // backEnabled stays false, so back keys do nothing on this screen.
            backEnabled = false;
            return;
            // 音量の変更
         case 10:
            GameState.widgets[12].setEvent(30, 1, 0, 10000, 0);
            GameState.widgets[12].setRect(x, y, 76, 76, x + 16, y + 13, 200, 200);
            GameState.widgets[12].setTexture(0x80FFFF, 0, 0xFFFFFF, 0, 0, 0, 0, 0);
            GameState.widgets[12].label = "▼";
            // The second button sits 308 pixels to the right of the first, on the same row.
            x += 308;
            GameState.widgets[13].setEvent(30, 1, 0, 10001, 0);
            GameState.widgets[13].setRect(x, y, 76, 76, x + 17, y + 13, 200, 200);
            GameState.widgets[13].setTexture(0xFFFF80, 0, 0xFFFFFF, 0, 0, 0, 0, 0);
            GameState.widgets[13].label = "▲";
            // With no items, handleInput reports the two buttons as 2000 and 2001 and the
            // direction keys as 1000 to 1003, leaving the caller to change the value.
            itemCount = 0;
            GameState.lockWidgets();
            backEnabled = true;
            return;
         default:
            // An unknown screen builds no widgets, so handleInput returns -1 on its first call.
            running = 0;
      }
   }
}
