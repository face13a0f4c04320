/*
 * Stand-in for the device that hosts the game (not rebuilt here): under Robolectric it builds
 * AJ0003, then does what a phone does with it: it hands the GameView's renderer a surface
 * (onSurfaceCreated, onSurfaceChanged at 480x854) through the GL stand-in and draws a frame every
 * 16 ms, and passes keys and touches to the Activity and its view. describe() prints what a
 * player would see, since no screen can be shown.
 */
package jp.syvelor.android.logic1;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost
{
	public final ActivityController<AJ0003> controller;
	public final AJ0003 activity;
	public final GameView view;
	private final GameRenderer renderer;
	private final GL10 gl = GlStub.create();

	public DeviceHost() throws Exception
	{
		// The device's media player plays every sound file as one long sound: short looping music
		// would flood the main looper with completions.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000000, 0));
		controller = Robolectric.buildActivity(AJ0003.class).setup();
		activity = controller.get();
		Field field = AJ0003.class.getDeclaredField("renderer");
		field.setAccessible(true);
		renderer = (GameRenderer) field.get(activity);
		view = (GameView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 854);
	}

	/** Draws frames until the flow reaches the state, or fails after 300 frames. */
	public void frameUntil(int gameState, int flowState)
	{
		for (int i = 0; i < 300; i++) {
			if (GameState.gameState == gameState && (gameState != 1 || GameFlow.state == flowState)) {
				return;
			}
			frames(1);
		}
		throw new AssertionError("not reached: " + describe());
	}

	public void frames(int count)
	{
		for (int i = 0; i < count; i++) {
			renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Presses and releases a key, then lets 40 frames pass (a menu choice confirms after 240 ms). */
	public void key(int keyCode)
	{
		press(keyCode, 40);
	}

	/** Presses a key for one frame, releases it, then lets the given number of frames pass. */
	public void press(int keyCode, int framesAfter)
	{
		// A showing dialog has the focus, so it gets the keys (Back cancels it).
		android.view.Window.Callback target = activity;
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			target = ShadowDialog.getLatestDialog();
		}
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(1);
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(framesAfter);
	}

	/** The file where the game keeps its save, on the device's external storage. */
	public static File saveFile()
	{
		return new File(Environment.getExternalStorageDirectory(), "SAMPLEGAMES/LOGIC1.save");
	}

	/** Touches the screen at a point (screen pixels, which equal layout units at 480 wide). */
	public void touch(int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(4);
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(40);
	}

	/** Ends the loop thread; the Activity is not destroyed, since onDestroy ends the process. */
	public void halt()
	{
		GameState.gameThread.halt();
	}

	public String describe()
	{
		StringBuilder line = new StringBuilder();
		line.append("screen: gameState=").append(GameState.gameState)
			.append(" flow=").append(GameFlow.state)
			.append(" phase=").append(StageScreen.phase);
		StringBuilder menu = new StringBuilder();
		for (int i = 12; i <= 19; i++) {
			Sprite s = GameState.widgets[i];
			if (s.kind == 30 && !s.label.equals("")) {
				menu.append(' ').append(s.selected ? "[*" + s.label + "]" : "[" + s.label + "]");
			}
		}
		if (menu.length() > 0) {
			line.append(" | menu:").append(menu);
		}
		if (GameState.gameState == 1 && GameFlow.state == 15) {
			line.append(" | selected stage ").append(GameFlow.stateCounters[1] + 1);
		}
		if (GameState.gameState == 2) {
			line.append(" | stage ").append(GameState.sequence + 1)
				.append(" cursor ").append(PuzzleBoard.cursorX).append(',').append(PuzzleBoard.cursorY);
		}
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			line.append(" | ad dialog shown");
		}
		return line.toString();
	}
}
