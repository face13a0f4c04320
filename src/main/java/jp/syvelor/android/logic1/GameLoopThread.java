/*
 * Runs the game's fixed-rate background loop. Each pass sleeps out the rest of a 16 ms frame.
 * Unless paused, it then turns touch coordinates or raw key bits into pressed widgets and a
 * latched hit id in GameState, refreshes device status and the wobble waves, and runs at most one
 * queued sound event. Other threads drive it through queueEvent, pause, unpause and halt. The
 * event queue is a table of rows guarded by a bitmask: writers go through the synchronized
 * scheduleEvent, and the loop reads the rows without the lock.
 */
package jp.syvelor.android.logic1;

//--------------------------------------------------------------------------------------------------------------------
public final class GameLoopThread extends Thread {
//--------------------------------------------------------------------------------------------------------------------
private static final int MAX_QUEUE_EVENTS = 30;
private static final int FRAME_INTERVAL = 16; // Processed per 16 millisec

/**
 * Each row is one event: column 0 holds its kind, column 1 its value, column 2 a start position
 * used by kind 14, and column 4 the frame counter kind 14 keeps.
 */
private int[][] eventQueue = new int[MAX_QUEUE_EVENTS][5];
/**
 * Bit i is set while row i holds a live event; all 30 slots fit in the bits of an int.
 */
private volatile int activeSlots; // queue active flag

private volatile boolean running = true;
/**
 * Cleared by pause. While it is false the loop still sleeps and measures fps, but skips input, the
 * waves, the events and the frame counter.
 */
private volatile boolean updating = true;
public boolean ready;
public boolean stopRequested;

/**
 * Kind 0 frees the slot given as value. Any other kind is stored with its value in the lowest free
 * slot, and the loop also runs the lowest live slot first.
 */
private synchronized void scheduleEvent(int kind, int value) {
	int iSearchIndex;
	if (kind == 0) { // delete event
		// MAX_QUEUE_EVENTS / 6 is 5, the width of a row, so the whole row is zeroed.
		for (iSearchIndex = 0; iSearchIndex < MAX_QUEUE_EVENTS / 6; iSearchIndex++) {
			eventQueue[value][iSearchIndex] = 0;
		}
		activeSlots &= ~(1 << value);
	} else { // add event to the first free slot; nothing is added when the queue is full
		for (iSearchIndex = 0; iSearchIndex < MAX_QUEUE_EVENTS; iSearchIndex++) {
			if ((activeSlots & (1 << iSearchIndex)) == 0) {
				eventQueue[iSearchIndex][0] = kind;
				eventQueue[iSearchIndex][1] = value;
				eventQueue[iSearchIndex][2] = 0;
				eventQueue[iSearchIndex][3] = 0;
				eventQueue[iSearchIndex][4] = 0;
				// The bit is set last, so the loop thread, which reads the rows without the lock,
				// never sees a half-written row.
				activeSlots |= (1 << iSearchIndex);
				break;
			}
		}
	}
}

public final void pause() {
	updating = false;
}

/**
 * Always queues kind 2, which the loop turns into SoundPlayer.playMusic(event).
 */
public final void queueEvent(int event) {
	scheduleEvent(2, event);
}

public final void unpause() {
	updating = true;
}

/**
 * The loop stops only at its next check, after the current pass has finished.
 */
public final void halt() {
	running = false;
}

@Override
public final void run() {
	int x, y;
	int iSearchIndex1, iSearchIndex2;
	int iProgress;
	int iCmd;
	int iAngle;
	long lTick;

	long lAfterTick;
	// Start of the current frame; the sleep below subtracts the time already spent since it.
	long lBeforeTick = System.currentTimeMillis();
	updating = true;
	GameState.frameCount = 0;
	GameState.fps = 0;

	for (;running;) {
		if (GameState.gameState == -1) {
			GameState.gameActivity.onStop();
		}

		// Sleep for the rest of the frame interval
		long lSkip = System.currentTimeMillis() - lBeforeTick;
		// Sleeps only when the pass took under 16 ms, so a slow pass starts the next one at once.
		// Example: 5 ms spent gives an 11 ms sleep.
		if (( FRAME_INTERVAL - (int)lSkip) > 0) {
			try {
				Thread.sleep( FRAME_INTERVAL - (int)lSkip );
			} catch (InterruptedException e) {
			}
		}
		// On every 15th frame, fps is estimated from the length of one pass including its sleep: a
		// 16 ms pass gives 1000 / 16 = 62. frameCount advances only while updating, so while
		// paused this runs either on every pass or on none, depending on where the count stopped.
		if (( GameState.frameCount % 15) == 0) {
			lAfterTick = System.currentTimeMillis();
		    lTick = lAfterTick - lBeforeTick;
			if ((int)lTick > 0) {
				GameState.fps = 1000 / (int)lTick;
			} else {
				GameState.fps = 0;
			}
		}
		lBeforeTick = System.currentTimeMillis();

		// Update only if the flag is on
		if (updating) {
			// get calculated coordinate
			if (GameState.scale > 0) {
				// scale is in thousandths: with scale 1125, a touch at 540 becomes 480. A zero or
				// negative scale leaves the raw coordinates.
				x = (GameState.touchX * 1000) / GameState.scale;
				y = (GameState.touchY * 1000) / GameState.scale;
			} else {
				x = GameState.touchX;
				y = GameState.touchY;
			}

			// When touching is false, hardware key bits drive the widgets. Otherwise the touch
			// point is hit-tested against them.
			if (!GameState.touching) {
				// Key input: mark the widgets that match the raw key bits
				for (iSearchIndex1 = 0; iSearchIndex1 < GameState.WIDGET_MAX; iSearchIndex1++) {
					// All pressed flags are cleared first, so only widgets whose bit is set in
					// this pass stay pressed.
					GameState.widgets[iSearchIndex1].pressed = false;
				}
				if (GameState.rawKeys != 0) {
					// The bits 1, 2, 4, 8, 0x20 and 0x10 map to widgets 4, 2, 1, 3, 7 and 8. These
					// are the same values layoutWidgets passes as the last setEvent argument for
					// those widgets.
					GameState.keyState = GameState.rawKeys;
					if ((GameState.rawKeys & 1) != 0) {
						GameState.widgets[4].pressed = true;
					}
					if ((GameState.rawKeys & 2) != 0) {
						GameState.widgets[2].pressed = true;
					}
					if ((GameState.rawKeys & 4) != 0) {
						GameState.widgets[1].pressed = true;
					}
					if ((GameState.rawKeys & 8) != 0) {
						GameState.widgets[3].pressed = true;
					}
					if ((GameState.rawKeys & 0x20) != 0) {
						GameState.widgets[7].pressed = true;
					}
					if ((GameState.rawKeys & 0x10) != 0) {
						GameState.widgets[8].pressed = true;
					}
				} else {
					GameState.keyState = 0;
				}
			} else {
				// Touch input: hit-test every widget
				for (iSearchIndex1 = 0; iSearchIndex1 < GameState.WIDGET_MAX; iSearchIndex1++) {
					GameState.widgets[iSearchIndex1].pressed = false;

					iCmd = -1;

					// Kind 30 widgets skip the enabled, command and locked checks and are dropped
					// only when their label is empty. Other widgets are dropped when their kind or
					// command is -1, or when they are disabled or locked.
					if (GameState.widgets[iSearchIndex1].kind == 30) {
						if (GameState.widgets[iSearchIndex1].label.equals("")) {
							GameState.widgets[iSearchIndex1].pressed = false;
							continue;
						}
					} else if (GameState.widgets[iSearchIndex1].kind == -1 ||
						( !(GameState.widgets[iSearchIndex1].enabled)) ||
						GameState.widgets[iSearchIndex1].command == -1 || GameState.widgets[iSearchIndex1].locked) {
						GameState.widgets[iSearchIndex1].pressed = false;
						continue;
					}

					switch (GameState.widgets[iSearchIndex1].kind) {
					case 0:
					case 10:
					case 30:
						// Rectangle test with inclusive edges against the scaled point.
						if (x >= GameState.widgets[iSearchIndex1].left &&
							x <= GameState.widgets[iSearchIndex1].left + GameState.widgets[iSearchIndex1].width &&
							y >= GameState.widgets[iSearchIndex1].top &&
							y <= GameState.widgets[iSearchIndex1].top + GameState.widgets[iSearchIndex1].height) {
							iCmd = GameState.widgets[iSearchIndex1].command;
						} else {
							iCmd = -1;
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						// Ring test around (left, top): the point must be at least width and less
						// than height away. atan2(dx, dy) plus 180 then gives a bearing in
						// degrees, split into four 90-degree sectors, and a widget reports only
						// when its kind owns the sector. A point straight right gives 90 + 180 =
						// 270, which falls in [225, 315) and picks kind 3; a point straight down
						// gives 180 and kind 2.
						if ((int)Math.sqrt(Math.pow(GameState.widgets[iSearchIndex1].left - x, 2) + Math.pow(GameState.widgets[iSearchIndex1].top - y, 2)) >= GameState.widgets[iSearchIndex1].width &&
							(int)Math.sqrt(Math.pow(GameState.widgets[iSearchIndex1].left - x, 2) + Math.pow(GameState.widgets[iSearchIndex1].top - y, 2)) < GameState.widgets[iSearchIndex1].height) {
							iAngle = 180 + (int)(Math.atan2(x - GameState.widgets[iSearchIndex1].left, y - GameState.widgets[iSearchIndex1].top) * 180.0 / 3.141592502593994);
							if (iAngle >= 45 && iAngle < 45 + 90 * 1) {
								if (GameState.widgets[iSearchIndex1].kind == 1) {
									iCmd = GameState.widgets[iSearchIndex1].command;
								} else {
									iCmd = -1;
								}
							} else if (iAngle >= 45 + 90 * 1 && iAngle < 45 + 90 * 2) {
								if (GameState.widgets[iSearchIndex1].kind == 2) {
									iCmd = GameState.widgets[iSearchIndex1].command;
								} else {
									iCmd = -1;
								}
							} else if (iAngle >= 45 + 90 * 2 && iAngle < 45 + 90 * 3) {
								if (GameState.widgets[iSearchIndex1].kind == 3) {
									iCmd = GameState.widgets[iSearchIndex1].command;
								} else {
									iCmd = -1;
								}
							} else {
								if (GameState.widgets[iSearchIndex1].kind == 4) {
									iCmd = GameState.widgets[iSearchIndex1].command;
								} else {
									iCmd = -1;
								}
							}
						} else {
							iCmd = -1;
						}
						break;
					case 20:
						// Record the touch offset inside the area (unscaled coordinates)
						if (GameState.touchX >= GameState.widgets[iSearchIndex1].left && GameState.touchX <= GameState.widgets[iSearchIndex1].left + GameState.widgets[iSearchIndex1].width &&
							GameState.touchY >= GameState.widgets[iSearchIndex1].top && GameState.touchY <= GameState.widgets[iSearchIndex1].top + GameState.widgets[iSearchIndex1].height) {
							GameState.widgets[iSearchIndex1].touchOffsetX = GameState.touchX - GameState.widgets[iSearchIndex1].left;
							GameState.widgets[iSearchIndex1].touchOffsetY = GameState.touchY - GameState.widgets[iSearchIndex1].top;
							iCmd = GameState.widgets[iSearchIndex1].command;
						} else {
							// A miss zeroes the stored offsets.
							iCmd = -1;
							GameState.widgets[iSearchIndex1].touchOffsetX = GameState.widgets[iSearchIndex1].touchOffsetY = 0;
						}
						break;
					case 21:
						// Record the touch offset inside the area (scaled coordinates)
						if (x >= GameState.widgets[iSearchIndex1].left && x <= GameState.widgets[iSearchIndex1].left + GameState.widgets[iSearchIndex1].width &&
							y >= GameState.widgets[iSearchIndex1].top && y <= GameState.widgets[iSearchIndex1].top + GameState.widgets[iSearchIndex1].height) {
							GameState.widgets[iSearchIndex1].touchOffsetX = x - GameState.widgets[iSearchIndex1].left;
							GameState.widgets[iSearchIndex1].touchOffsetY = y - GameState.widgets[iSearchIndex1].top;
							iCmd = GameState.widgets[iSearchIndex1].command;
						} else {
							iCmd = -1;
							GameState.widgets[iSearchIndex1].touchOffsetX = 0;
							GameState.widgets[iSearchIndex1].touchOffsetY = 0;
						}
						break;
					default:
						iCmd = -1;
						break;
					}

					if (iCmd != -1) {
						GameState.widgets[iSearchIndex1].pressed = true;
						// keyState takes the bits of the last widget hit in array order. hitId
						// below keeps the first command hit until hitLatched is cleared.
						GameState.keyState = GameState.widgets[iSearchIndex1].keyBits;

						if ( !GameState.hitLatched) {
							GameState.hitId = iCmd;
							GameState.hitLatched = true;
						}
					}
				}
			}

			// Runs about every 300 updated frames, which takes at least 4.8 s at the 16 ms
			// interval.
			if (( GameState.frameCount % 300) == 0) {
				DeviceStatus.updateDeviceStatus();
			}

			// Wobble values: sine waves with different periods
			for (iSearchIndex2 = 0; iSearchIndex2 < 6; iSearchIndex2++) {
				// Wave i has a period of 200 × (i + 1) ms, and its phase in degrees is (now mod
				// period) × 360 / period. Example: i = 1 and now mod 400 = 100 give 90 degrees and
				// a value of 1.0.
				iProgress = (int)( GameState.now() % (iSearchIndex2 * 200 + 200) ) * 360 / (iSearchIndex2 * 200 + 200);
				GameState.wobbleValues[iSearchIndex2] = (float)( 1 * Math.sin( (float)(iProgress) / 180.0F * Math.PI ) );
			}
			// Slots 6 and 7 both use a 100 ms period.
			iAngle = ( (int)( GameState.now() % 100 ) * 360 ) / 100;
			GameState.wobbleValues[6] = (float)( 1 * Math.sin( (float)(iAngle) / 180.0F * Math.PI ) );
			iAngle = ( (int)( GameState.now() % 100 ) * 360 ) / 100;
			GameState.wobbleValues[7] = (float)( 1 * Math.sin( (float)(iAngle) / 180.0F * Math.PI ) );

			// Process tasks in event one by one.
			iCmd = -1;
			// Only the lowest live slot is handled each frame. One event therefore runs per frame,
			// and a kind 14 event holds back every higher slot while it lasts.
			for (iSearchIndex2 = 0; iSearchIndex2 < MAX_QUEUE_EVENTS; iSearchIndex2++) {
				if (( activeSlots & (1 << iSearchIndex2) ) == 0) continue;
				iCmd = iSearchIndex2;
				break;
			}
			if (iCmd != -1) {
				switch (eventQueue[iCmd][0])
				{
				case 1: // PlayEffectSound
					SoundPlayer.playEffect(eventQueue[iCmd][1]);
					scheduleEvent(0, iCmd); // Remove an event from the queue
					break;
				case 2: // StartBackgroundMusic
					SoundPlayer.playMusic(eventQueue[iCmd][1]);
					scheduleEvent(0, iCmd); // Remove an event from the queue
					break;
				case 3: // StartBackgroundMusicOnce (non loop)
					SoundPlayer.playMusicOnce(eventQueue[iCmd][1]);
					scheduleEvent(0, iCmd); // Remove an event from the queue
					break;
				// Kind 14 runs over several frames, with column 4 as its counter. At 0 it starts
				// the music at the column 2 position. From 10 to 60 it sets the volume to (counter
				// - 10) × 2, a ramp from 0 to 100. Once the counter passes 61 the slot is freed,
				// 62 frames after the event began.
				case 14:
					if (eventQueue[iCmd][4] == 0) {
						SoundPlayer.playMusicFrom(eventQueue[iCmd][1], eventQueue[iCmd][2]);
					} else if (eventQueue[iCmd][4] >= 10 && eventQueue[iCmd][4] <= 60) {
						SoundPlayer.setMusicVolume((eventQueue[iCmd][4] - 10) * 2);
					}
					eventQueue[iCmd][4]++;
					if (eventQueue[iCmd][4] > 61) {
						scheduleEvent(0, iCmd); // Remove an event from the queue
					}
					break;
				}
			}

			// Counts updated frames only; the 15-frame and 300-frame checks above run off it.
			GameState.frameCount++;
		}
	}
}
}
