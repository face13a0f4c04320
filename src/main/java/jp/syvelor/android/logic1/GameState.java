/*
 * Holds the game's shared state as static fields read and written by the activity, the loop thread
 * and the renderer, along with helpers that set that state up and change it. init runs first: it
 * creates the widgets, clears the texture tables, sets up the paint, loads or defaults the save
 * buffer, applies its volume and creates four layer bitmaps. loadStage resets the per-stage
 * counters and fills stageData from the raw resource named stage, which readUnsigned and readByte
 * then read. layoutWidgets rebuilds the on-screen controls, which configureSlot, setMusicOn,
 * lockWidgets and unlockWidgets adjust. consumeHit takes the command that the loop thread latched.
 */
package jp.syvelor.android.logic1;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

import jp.selmefen.InterstitialAd;

//--------------------------------------------------------------------------------------------------------------------
public final class GameState {
//--------------------------------------------------------------------------------------------------------------------
public static boolean ready;

public static String packageName;
public static GameLoopThread gameThread;
public static String model;
public static String manufacturer;
public static String versionName;

public static AJ0003 gameActivity;
public static Context appContext;
/**
 * Touch scale in thousandths; when it is above zero, the loop thread divides touch coordinates by
 * scale / 1000.
 */
public static int scale;
public static int screenHeight;
public static int surfaceHeight;
public static int viewportHeight;

public static int missingPermissions;
public static int sequence;
public static int gameState;
public static int keyState;
public static int rawKeys;
/**
 * Chooses the loop thread's input path: true hit-tests the touch point, false reads rawKeys.
 */
public static boolean touching;
/**
 * Command of the first widget hit by touch. The loop thread writes it only while hitLatched is
 * false, and consumeHit and clearKeyState reset it to 0.
 */
public static int hitId;
public static boolean hitLatched;
public static boolean dirty;
public static int pendingInput;
public static boolean stopped = false;
public static boolean paused;

public static byte stage;

public static int frameCount;

public static boolean loading = false;

public static Resources resources;
public static Bitmap[] layerBitmaps = new Bitmap[4];
public static Canvas[] layerCanvases = new Canvas[4];
public static GL10 gl;
public static Paint paint = new Paint();

/**
 * Raw stage resource bytes, up to 262144. loadStage leaves any bytes past the end of a shorter
 * resource as they were.
 */
public static byte[] stageData = new byte[262144];
public static final int WIDGET_MAX = 32;
/**
 * Slots are null until init or layoutWidgets fills them, and the loop thread's update step reads
 * every slot.
 */
public static Sprite[] widgets = new Sprite[WIDGET_MAX];

public static InterstitialAd exitAd = null;
public static InterstitialAd optionalAd  = null;

/**
 * 64 per-stage flags, zeroed by loadStage.
 */
public static byte[] saveFlags = new byte[64];
/**
 * Only the first 512 bytes, SAVE_FILE_SIZE, are loaded and saved. Byte 331 holds the sound volume
 * (0 to 7) and byte 500 selects the widget layout.
 */
public static byte[] saveBuffer = new byte[1024];

public static boolean changed = false;

/**
 * Sine values in [-1, 1], refreshed by the loop thread on each updated frame; drawClock uses slot
 * 3 for its pulsing overlay.
 */
public static float[] wobbleValues = new float[8];

public static long playTicks;
public static int fps;
public static int renderFps;
public static long stageStartTime;
public static int surfaceWidth;
public static int elapsedTicks;

public static int touchX;
public static int touchY;

/**
 * One-element scratch value for readUnsigned, shared by every call.
 */
private static short[] shortBuffer = new short[0x2];
private static int[] intBuffer = new int[0x4];
private static byte[] byteBuffer = new byte[0x4];
private static long[] longBuffer = new long[0x8];

public static Calendar calendar;

public static int seed; // random seed

//--------------------------------------------------------------------------------------------------------------------

public static void init() {
	// Clears the saved part of the buffer before the defaults and the file are applied.
	for (int iLoopCounter = 0; iLoopCounter < 512; iLoopCounter++) {
		saveBuffer[iLoopCounter] = 0;
	}

	for (int iLoopCounter = 0; iLoopCounter < WIDGET_MAX; iLoopCounter++) {
		widgets[iLoopCounter] = new Sprite();
		widgets[iLoopCounter].reset();
	}

	for (int iLoopCounter = 0; iLoopCounter < SpriteRenderer.textureIds.length; iLoopCounter++) {
		SpriteRenderer.textureIds[iLoopCounter] = -1;
		SpriteRenderer.textureHeights[iLoopCounter] = 0.0f;
		SpriteRenderer.textureWidths[iLoopCounter] = 0.0f;
	}

	paint.setAntiAlias( true );
	paint.setTextSize( 21.0f );
	paint.setColor( 0xFF000000 );
	paint.setTypeface( Typeface.MONOSPACE );
	paint.setAlpha( 255 );

	gameState = 0;
	loading = false;
	calendar = Calendar.getInstance( TimeZone.getDefault() );

	// Defaults for a new save
	saveBuffer[0] = 101;
	// Volume defaults to 3 and the layout to 1 at byte 500. A successful read replaces these; a
	// missing or wrongly sized file keeps them.
	saveBuffer[331] = 3;
	saveBuffer[400] = 0;
	saveBuffer[401] = 0;
	saveBuffer[402] = 0;
	saveBuffer[403] = 0;
	saveBuffer[404] = 0;
	saveBuffer[405] = 0;
	saveBuffer[500] = 1;

	// A result of 1 means old-format data, either a 341-byte file or a first byte of 100. The
	// reset keeps byte 331, so the volume survives, but it clears byte 500, so layout 0 is used
	// afterwards.
	if (GameUtil.readSaveState() == 1) {
		// Old-format save data: clear the progress and write it back
		System.out.println("[SAMPLEGAMES] OLD Data!!");
		saveBuffer[0] = 101;
		for (int iLoopCounter = 101; iLoopCounter <= 325; iLoopCounter++) {
			saveBuffer[iLoopCounter] = 0;
		}
		for (int iLoopCounter = 400; iLoopCounter <= 511; iLoopCounter++) {
			saveBuffer[iLoopCounter] = 0;
		}
		GameUtil.writeSaveState();
	}

	// Volumes above 7 fall back to 3.
	if (saveBuffer[331] > 7) {
		saveBuffer[331] = 3;
	}
	SoundPlayer.setVolumes( saveBuffer[331], saveBuffer[331] );

	for (int iLoopCounter = 0; iLoopCounter < 4; iLoopCounter++) {
		// Four 512 × 512 ARGB layers with matching canvases, each cleared to transparent.
		layerBitmaps[iLoopCounter] = Bitmap.createBitmap( 512, 512, Bitmap.Config.ARGB_8888 );
		layerCanvases[iLoopCounter] = new Canvas( layerBitmaps[iLoopCounter] );
		layerCanvases[iLoopCounter].drawColor( 0, PorterDuff.Mode.CLEAR );
	}
}

public static final long now() {
	return( System.currentTimeMillis() );
}

/**
 * Reads a stage byte as unsigned: the byte 0xFF, which Java reads as -1, becomes -1 + 0x100 = 255.
 */
public static short readUnsigned(int offset) {
	shortBuffer[0] = stageData[offset];
	if (shortBuffer[0] < 0) {
		shortBuffer[0] = (short)(shortBuffer[0] + 0x100);
	}
	return( shortBuffer[0] );
}

public static byte readByte(int offset) {
	return stageData[offset];
}

/**
 * Slot 0 drives widget 5 (command 29) and slot 1 drives widget 6 (command 47); other slot values
 * change nothing. A readyState above 0 sets the command and passes 168 + (readyState - 1) × 64 as
 * the last texture argument, so 2 gives 232. A readyState of 0 or less sets command -1, which the
 * loop thread skips.
 */
public static void configureSlot(int slot, int readyState) {
	switch (slot) {
	case 0:
		if (readyState > 0) {
			widgets[5].setEvent( 0, 1, 11, 29, 0 );
			widgets[5].setTexture(
				0, 168, 0, 232, 0, 296, 120, 168 + ( ( readyState - 1 ) * 64 ) );
		} else {
			widgets[5].setEvent( 0, 0, 11, -1, 0 );
			widgets[5].setTexture(
				0, 168, 0, 232, 0, 296, -1, -1 );
		}
		break;
	case 1:
		if (readyState > 0) {
			widgets[6].setEvent( 0, 1, 11, 47, 0 );
			widgets[6].setTexture(
				0, 168, 0, 232, 0, 296, 120, 168 + ( ( readyState - 1 ) * 64 ) );
		} else {
			widgets[6].setEvent( 0, 0, 11, -1, 0 );
			widgets[6].setTexture(
				0, 168, 0, 232, 0, 296, -1, -1 );
		}
		break;
	}
}

public static void setMusicOn(boolean turnOn) {
	// Only the second setEvent argument depends on turnOn: 1 for on, 0 for off. Command 82 is
	// passed again.
	widgets[9].setEvent( 0, (turnOn ? 1 : 0), 10, 82, 0 );
}

/**
 * Returns true once per latched hit, because a match resets hitId to 0 and the next call with the
 * same value fails. hitLatched is left as it is.
 */
public static boolean consumeHit(int hit) {
	if (hit == hitId) {
		hitId = 0;
		return( true );
	} else {
		return( false );
	}
}

public static void resetOverlays() {
	// Releases every texture slot in SpriteRenderer.
	for (int iOuterIndex = 0; iOuterIndex < SpriteRenderer.textureIds.length; iOuterIndex++) {
		SpriteRenderer.releaseTexture( iOuterIndex );
	}
}

public static void loadStage() {
	// Load the stage data from the raw resource
	InputStream isInner = null;
	byte[] byteBuffer = stageData;
	// Per-stage counters and flags start from zero with a fresh random seed.
	frameCount = 0;
	elapsedTicks = 0;
	stage = 1;
	playTicks = 0L;

	seed = GameUtil.nextRandom();

	for (int iOuterIndex = 0; iOuterIndex < 64; iOuterIndex++) {
		saveFlags[iOuterIndex] = (byte)0;
	}

	// Textures 100 to 319 are released, while lower slots stay loaded.
	for (int iOuterIndex = 100; iOuterIndex < 320; iOuterIndex++) {
		SpriteRenderer.releaseTexture( iOuterIndex);
	}

	// getIdentifier returns 0 for a missing resource, so openRawResource throws and the catch
	// below leaves stageData unchanged. A failure partway through keeps whatever bytes were
	// already copied.
	int resId = resources.getIdentifier("stage", "raw", packageName);

	try {
		isInner = resources.openRawResource(resId);
		// A single read() call may fill less than the whole buffer, so it is repeated up to the end
		// of the stream; bytes past the end keep their old values.
		int iReadTotal = 0, iReadCount;
		while ((iReadCount = isInner.read(byteBuffer, iReadTotal, byteBuffer.length - iReadTotal)) > 0) iReadTotal += iReadCount;
		isInner.close();
	} catch(Exception ex) {
		if (isInner != null) {
			try {
				isInner.close();
			} catch(Exception e) {
			}
		}
	}

	SpriteRenderer.clearTextCache();

	System.gc();

	// Taken after loading, so load time is not counted in the stage time.
	stageStartTime = System.currentTimeMillis();
}

public static void clearKeyState() {
	// Clear input
	keyState = 0;
	pendingInput = 0;
	hitId = 0;
}

/**
 * Creates new sprites for all 32 slots, which drops earlier locks and configureSlot changes. It
 * then positions them for layout 0 or 1 from saveBuffer[500]; any other value leaves every widget
 * reset. Example: screenHeight 800 gives windowOffsetY 616, so widget 9 in layout 0 sits at y 764.
 */
public static void layoutWidgets() {
	// Layout y positions are relative to screenHeight minus 184.
	int windowOffsetY = GameState.screenHeight - 184;

	for (int iLoopCounter = 0; iLoopCounter < WIDGET_MAX; iLoopCounter++) {
		widgets[iLoopCounter] = new Sprite();
		widgets[iLoopCounter].reset();
	}

	switch (GameState.saveBuffer[500]) {
	case 0:
		widgets[0].setEvent( 0, 0, 10, -1, 0 );
		widgets[0].setRect( 0, 0, 0, 0, 151, 3 + windowOffsetY, 177, 177 );
		widgets[0].setTexture( 0, 0, -1, -1, -1, -1, -1, -1 );

		// Widgets 1 to 4 pair commands 21, 20, 22 and 19 with last arguments 4, 2, 8 and 1.
		// pollHeldKey checks the same pairs, each as a hit and as a keyState bit.
		widgets[1].setEvent( 1, 1, 10, 21, 4 );
		widgets[1].setRect( 239, 0 + windowOffsetY + 91, 50, 89, 154, 0 + windowOffsetY + 32, 49, 120 );
		widgets[1].setTexture( -1, -1, -1, -1, 0, 184, -1, -1 );

		widgets[2].setEvent( 2, 1, 10, 20, 2 );
		widgets[2].setRect( 239, 0 + windowOffsetY + 91, 50, 89, 180, 0 + windowOffsetY + 129, 120, 49 );
		widgets[2].setTexture( -1, -1, -1, -1, 0, 376, -1, -1 );

		widgets[3].setEvent( 3, 1, 10, 22, 8 );
		widgets[3].setRect( 239, 0 + windowOffsetY + 91, 50, 89, 277, 0 + windowOffsetY + 32, 48, 120 );
		widgets[3].setTexture( -1, -1, -1, -1, 64, 184, -1, -1 );

		widgets[4].setEvent( 4, 1, 10, 19, 1 );
		widgets[4].setRect( 239, 0 + windowOffsetY + 91, 50, 89, 180, 0 + windowOffsetY + 6, 120, 49 );
		widgets[4].setTexture( -1, -1, -1, -1, 0, 312, -1, -1 );

		widgets[5].setEvent( 0, 0, 11, 29, 0 );
		widgets[5].setRect( 10, 0 + windowOffsetY + 10, 112, 60, 10, 0 + windowOffsetY + 10, 112, 60 );
		widgets[5].setTexture( 0, 168, 0, 232, 0, 296, -1, -1 );

		widgets[6].setEvent( 0, 0, 11, 47, 0 );
		widgets[6].setRect( 358, 0 + windowOffsetY + 10, 112, 60, 358, 0 + windowOffsetY + 10, 112, 60 );
		widgets[6].setTexture( 0, 168, 0, 232, 0, 296, -1, -1 );

		widgets[7].setEvent( 0, 1, 10, 4, 32 );
		widgets[7].setRect( 331, windowOffsetY + 114, 66, 66, 331, windowOffsetY + 114, 66, 66 );
		widgets[7].setTexture( 288, 432, 360, 432, 432, 432, 432, 360 );

		widgets[8].setEvent( 0, 1, 10, 23, 16 );
		widgets[8].setRect( 217 - 10, windowOffsetY + 59, 66, 66, 217 - 10, windowOffsetY + 59, 66, 66 );
		widgets[8].setTexture( 288, 432, 360, 432, 432, 432, 432, 288 );

		widgets[9].setEvent( 0, 1, 10, 82, 0 );
		widgets[9].setRect( 59, windowOffsetY + 148, 88, 32, 59, windowOffsetY + 148, 88, 32 );
		widgets[9].setTexture( 0, 432 + 40, 96, 432 + 40, 192, 432 + 40, 0, 432 );
		break;
	case 1:
		// Same widgets and commands as layout 0, placed at different positions and texture
		// coordinates.
		widgets[0].setEvent( 0, 0, 10, -1, 0 );
		widgets[0].setRect( 0, 0, 0, 0, 15, 3 + windowOffsetY, 177, 177 );
		widgets[0].setTexture( 184, 0, -1, -1, -1, -1, -1, -1 );

		widgets[1].setEvent( 1, 1, 10, 21, 4 );
		widgets[1].setRect( 103, 0 + windowOffsetY + 91, 12, 89, 18, 0 + windowOffsetY + 32, 64, 120 );
		widgets[1].setTexture( -1, -1, -1, -1, 128, 184, -1, -1 );

		widgets[2].setEvent( 2, 1, 10, 20, 2 );
		widgets[2].setRect( 103, 0 + windowOffsetY + 91, 12, 89, 45, 0 + windowOffsetY + 115, 120, 64 );
		widgets[2].setTexture( -1, -1, -1, -1, 128, 384, -1, -1 );

		widgets[3].setEvent( 3, 1, 10, 22, 8 );
		widgets[3].setRect( 103, 0 + windowOffsetY + 91, 12, 89, 128, 0 + windowOffsetY + 32, 61, 120 );
		widgets[3].setTexture( -1, -1, -1, -1, 200, 184, -1, -1 );

		widgets[4].setEvent( 4, 1, 10, 19, 1 );
		widgets[4].setRect( 103, 0 + windowOffsetY + 91, 12, 89, 44, 0 + windowOffsetY + 6, 120, 64 );
		widgets[4].setTexture( -1, -1, -1, -1, 128, 312, -1, -1 );

		widgets[5].setEvent( 0, 0, 11, 29, 0 );
		widgets[5].setRect( 238, 0 + windowOffsetY + 10, 112, 60, 238, 0 + windowOffsetY + 10, 112, 60 );
		widgets[5].setTexture( 0, 168, 0, 232, 0, 296, -1, -1 );

		widgets[6].setEvent( 0, 0, 11, 47, 0 );
		widgets[6].setRect( 358, 0 + windowOffsetY + 10, 112, 60, 358, 0 + windowOffsetY + 10, 112, 60 );
		widgets[6].setTexture( 0, 168, 0, 232, 0, 296, -1, -1 );

		widgets[7].setEvent( 0, 1, 10, 4, 32 );
		widgets[7].setRect( 336, windowOffsetY + 109, 66, 66, 336, windowOffsetY + 109, 66, 66 );
		widgets[7].setTexture( 288, 432, 360, 432, 432, 432, 432, 360 );

		widgets[8].setEvent( 0, 1, 10, 23, 16 );
		widgets[8].setRect( 406, windowOffsetY + 109, 66, 66, 406, windowOffsetY + 109, 66, 66 );
		widgets[8].setTexture( 288, 432, 360, 432, 432, 432, 432, 288 );

		widgets[9].setEvent( 0, 1, 10, 82, 0 );
		widgets[9].setRect( 219, windowOffsetY + 143, 88, 32, 219, windowOffsetY + 143, 88, 32 );
		widgets[9].setTexture( 0, 432 + 40, 96, 432 + 40, 192, 432 + 40, 0, 432 );
		break;
	}
}

/**
 * Locks widgets of kind 0 to 19, except those with command 29, 47, 23 or 4 and the ring kinds 1 to
 * 4. Widgets of kind below 0 or above 19 are left alone, and the loop thread skips locked widgets.
 */
public static void lockWidgets() {
	// Stop widget operation
	for (int iLoopCounter = 0; iLoopCounter < WIDGET_MAX; iLoopCounter++) {
		if (widgets[iLoopCounter].kind < 0 || widgets[iLoopCounter].kind > 19) {
			continue;
		}
		boolean bOkIgnore = false;
		if (widgets[iLoopCounter].command == 29 || widgets[iLoopCounter].command == 47) {
			bOkIgnore = true;
		}
		if (widgets[iLoopCounter].command == 23 || widgets[iLoopCounter].command == 4) {
			bOkIgnore = true;
		}
		if (widgets[iLoopCounter].kind > 0 && widgets[iLoopCounter].kind <= 4) {
			bOkIgnore = true;
		}
		if ( !bOkIgnore) {
			widgets[iLoopCounter].locked = true;
		}
	}
	// Disable the music switch
	widgets[9].enabled = false;
}

public static void unlockWidgets() {
	// Resume the widget operation
	for (int iLoopCounter = 0; iLoopCounter < WIDGET_MAX; iLoopCounter++) {
		// Only widgets of kind 0 or above are unlocked. Widget 9 is enabled again whether or not
		// lockWidgets ran.
		if (widgets[iLoopCounter].kind >= 0 && widgets[iLoopCounter].locked) {
			widgets[iLoopCounter].locked = false;
		}
	}
	widgets[9].enabled = true;
}

/**
 * Draws the top status bar: hours and minutes, the battery icon, and a colon drawn with style 3 in
 * the first half of each second and style 5 in the second half.
 */
public static void drawClock() {
	int iHour, iMinute, iMs;

	calendar.setTime( new Date() );
	iHour = calendar.get( calendar.HOUR_OF_DAY );
	iMinute = calendar.get( calendar.MINUTE );
	iMs = calendar.get( calendar.MILLISECOND );

	// Fill in the background
	SpriteRenderer.drawTexturedRect( 3, 0.0f, 0.0f, 480.0f, 40.0f, 0.0f, 272.0f );

	SpriteRenderer.drawNumber(406, 14, iHour, 3, 12, 100);
	SpriteRenderer.drawNumber(446, 14, iMinute, 3, 12, 100);
	SpriteRenderer.drawAsciiText(434, 14, ":", iMs < 500 ? 3 : 5, 100);

	// batteryIconIndex picks a cell in a five-column grid of 72 × 32 icons starting at y 192:
	// index 7 gives x 144 and y 224.
	SpriteRenderer.drawTexturedRect( 3, 334.0f, 4.0f, 72.0f, 32.0f, SpriteRenderer.batteryIconIndex % 5 * 72, (int)( SpriteRenderer.batteryIconIndex / 5 ) * 32 + 192 );

	// When batteryStatusCode is 1, an overlay pulses with alpha between 0.45 and 0.75, following
	// wave 3 with its 800 ms period; alpha is then reset to 1.
	if (DeviceStatus.batteryStatusCode == 1) {
		// Blinking warning overlay
		SpriteRenderer.setAlpha( 0.6f + 0.15f * wobbleValues[3] );
		SpriteRenderer.drawTexturedRect( 3, 334.0f, 3.0f, 72.0f, 32.0f, 288.0f, 160.0f );
		SpriteRenderer.setAlpha( 1.0f );
	}
}
}
