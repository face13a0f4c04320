package jp.syvelor.android.logic1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Rules the game rests on: key and touch input, held-key repeat, save formats, menu cancel, battery, pause/resume
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest
{
	private DeviceHost device;

	@After
	public void tearDown()
	{
		if (device != null) {
			device.halt();
		}
	}

	private DeviceHost title() throws Exception
	{
		GameState.rawKeys = 0;
		device = new DeviceHost();
		device.frameUntil(1, 10);
		return device;
	}

	private static void writeSave(byte[] data) throws Exception
	{
		File file = DeviceHost.saveFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	private void down(int keyCode)
	{
		device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private void up(int keyCode)
	{
		device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	// Keys: remaps, hitId only on the first press of a held key, rawKeys bits, pause while held, Back
	@Test
	public void keysAreRemappedAndHeldKeysHitOnce() throws Exception
	{
		title();
		down(KeyEvent.KEYCODE_BACK);
		assertEquals(4, GameState.hitId);
		assertEquals(0x20, GameState.rawKeys);
		assertTrue(GameState.paused);
		up(KeyEvent.KEYCODE_BACK);
		assertEquals(0, GameState.rawKeys);
		assertFalse(GameState.paused);
		assertFalse("Back finished the Activity", device.activity.isFinishing());
		int[][] remaps = { { KeyEvent.KEYCODE_ENTER, 23, 0x10 }, { KeyEvent.KEYCODE_SPACE, 23, 0x10 },
			{ KeyEvent.KEYCODE_DEL, 4, 0x20 }, { KeyEvent.KEYCODE_BUTTON_Y, 29, 0x40 } };
		for (int[] remap : remaps) {
			GameState.hitId = 0;
			down(remap[0]);
			assertEquals(remap[1], GameState.hitId);
			assertEquals(remap[2], GameState.rawKeys);
			assertTrue(GameState.paused);
			GameState.hitId = 0;
			down(remap[0]);
			assertEquals("a held key hits once", 0, GameState.hitId);
			up(remap[0]);
			assertEquals(0, GameState.rawKeys);
			assertFalse(GameState.paused);
		}
		down(KeyEvent.KEYCODE_DPAD_UP);
		down(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(21, GameState.hitId);
		up(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(4, GameState.rawKeys);
		assertTrue("paused while a key is still held", GameState.paused);
		up(KeyEvent.KEYCODE_DPAD_LEFT);
		assertFalse(GameState.paused);
		GameState.hitId = 0;
		// DEL acts as Back, and Back never finishes the game (finishing ends the process in onDestroy)
		assertFalse("DEL remapped to Back finished the Activity", device.activity.isFinishing());
	}

	// A consumed hit moves once; a held key repeats from call 20 on, every third call; release resets
	@Test
	public void heldDirectionRepeatsEveryThirdCallAfterTwenty()
	{
		GameState.keyState = 0;
		GameState.hitId = 0;
		assertEquals(0, GameUtil.pollHeldKey());
		GameState.hitId = 20;
		GameState.keyState = 2;
		assertEquals(20, GameUtil.pollHeldKey());
		for (int round = 0; round < 2; round++) {
			StringBuilder fired = new StringBuilder();
			for (int call = 1; call <= 30; call++) {
				if (GameUtil.pollHeldKey() == 20) {
					fired.append(call).append(' ');
				}
			}
			assertEquals("21 24 27 30 ", fired.toString());
			GameState.keyState = 0;
			assertEquals(0, GameUtil.pollHeldKey());
			GameState.keyState = 2;
		}
		GameState.keyState = 0;
	}

	// Save file: round trip, old format by first byte and by length (then upgraded by init), broken and missing files
	@Test
	public void saveFileFormats() throws Exception
	{
		byte[] buffer = GameState.saveBuffer;
		Arrays.fill(buffer, (byte) 0);
		buffer[0] = 101;
		buffer[331] = 6;
		buffer[511] = 9;
		assertTrue(GameUtil.writeSaveState());
		assertEquals(512, DeviceHost.saveFile().length());
		byte[] saved = Arrays.copyOf(buffer, 512);
		Arrays.fill(buffer, (byte) 0);
		assertEquals(0, GameUtil.readSaveState());
		assertArrayEquals(saved, Arrays.copyOf(buffer, 512));

		saved[0] = 100;
		writeSave(saved);
		assertEquals(1, GameUtil.readSaveState());

		byte[] old = new byte[341];
		old[0] = 101;
		old[5] = 1;
		old[150] = 3;
		old[331] = 4;
		writeSave(old);
		buffer[400] = 1;
		assertEquals(1, GameUtil.readSaveState());
		assertEquals(3, buffer[150]);
		assertEquals("bytes past 341 keep their values", 1, buffer[400]);
		GameState.init();
		assertEquals(101, buffer[0]);
		assertEquals("cleared stages stay", 1, buffer[5]);
		assertEquals("volume stays", 4, buffer[331]);
		assertEquals("suspended board cleared", 0, buffer[150]);
		assertEquals(0, buffer[400]);
		assertEquals(512, DeviceHost.saveFile().length());
		assertEquals(0, GameUtil.readSaveState());

		writeSave(new byte[100]);
		buffer[0] = 55;
		assertEquals(-1, GameUtil.readSaveState());
		assertEquals(55, buffer[0]);
		assertTrue(DeviceHost.saveFile().delete());
		assertEquals(-1, GameUtil.readSaveState());
	}

	private static int runMenu()
	{
		long end = System.currentTimeMillis() + 2000;
		int result = 0;
		while (result == 0 && System.currentTimeMillis() < end) {
			result = MenuController.handleInput();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return result;
	}

	// Back (4 or 29): to the cancel item then -1; straight -1 with no cancel item; swallowed until backEnabled; unknown screen
	@Test
	public void menuCancelPaths()
	{
		GameState.init();
		GameState.keyState = 0;
		MenuController.showScreen(1, 100, 300, 0, -1);
		GameState.hitId = 4;
		assertEquals(0, MenuController.handleInput());
		assertEquals(1, MenuController.cursors[0]);
		assertTrue(GameState.widgets[13].selected);
		assertFalse(GameState.widgets[12].selected);
		assertEquals(-1, runMenu());
		assertEquals("", GameState.widgets[13].label);

		MenuController.showScreen(0, 100, 300, 2, -1);
		GameState.hitId = 29;
		assertEquals(-1, runMenu());
		assertEquals(0, MenuController.cursors[0]);

		MenuController.showScreen(5, 120, 386, 0, -1);
		GameState.hitId = 4;
		assertEquals(0, MenuController.handleInput());
		assertEquals(0, GameState.hitId);
		assertEquals(0, MenuController.handleInput());
		assertEquals(0, MenuController.mode);

		MenuController.showScreen(7, 0, 0, 0, -1);
		assertEquals(-1, MenuController.handleInput());
	}

	// Touches: a menu item box (inclusive edge, a pixel outside misses), d-pad sector between its radii, centre misses
	@Test
	public void touchesHitBoxesAndDpadSectors() throws Exception
	{
		title();
		// Title item "stage select" is the box (120, 386) 240x68; the d-pad (layout 1) centres on (103, 761), radii 12..89
		device.touch(119, 400);
		assertEquals(10, GameFlow.state);
		assertEquals(0, MenuController.mode);
		device.touch(120, 386);
		device.frameUntil(1, 15);
		assertEquals(0, GameFlow.stateCounters[1]);
		device.touch(153, 761);
		assertEquals("right quadrant", 1, GameFlow.stateCounters[1]);
		device.touch(106, 763);
		device.touch(103, 666);
		assertEquals("centre and beyond the outer radius miss", 1, GameFlow.stateCounters[1]);
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		device.frameUntil(2, 0);
		device.frames(2);
		assertEquals(0, PuzzleBoard.cursorY);
		device.touch(103, 811);
		assertEquals("down quadrant in play", 1, PuzzleBoard.cursorY);
		assertEquals(0, PuzzleBoard.cursorX);
	}

	private static MediaPlayer music() throws Exception
	{
		Field field = SoundPlayer.class.getDeclaredField("musicPlayers");
		field.setAccessible(true);
		return ((MediaPlayer[]) field.get(null))[0];
	}

	// Device and sound: battery broadcast drives the indicator; a minus sign precedes a drawn number; music at the saved level; pause releases textures, sounds, music and resume restores them
	@Test
	public void batteryAndPauseResume() throws Exception
	{
		byte[] save = new byte[512];
		save[0] = 101;
		save[331] = 5;
		save[500] = 1;
		writeSave(save);
		title();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
		battery.putExtra("level", 50);
		battery.putExtra("scale", 100);
		device.activity.sendBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, DeviceStatus.batteryStatusCode);
		assertEquals(4, SpriteRenderer.batteryIconIndex);

		for (int i = 0; i < 20 && SoundPlayer.currentMusicId != 1; i++) {
			device.frames(1);
		}
		assertEquals(1, SoundPlayer.currentMusicId);
		MediaPlayer player = music();
		assertEquals(0.66f, shadowOf(player).getLeftVolume(), 0.001f);
		assertTrue(player.isPlaying());
		assertNotEquals(-1, SpriteRenderer.textureIds[9]);

		device.controller.pause();
		assertEquals(-1, SpriteRenderer.textureIds[3]);
		assertEquals(-1, SpriteRenderer.textureIds[9]);
		assertFalse(SoundPlayer.initialized);
		assertFalse(player.isPlaying());

		device.controller.resume();
		assertTrue(SoundPlayer.initialized);
		assertTrue(player.isPlaying());
		device.frames(2);
		assertNotEquals(-1, SpriteRenderer.textureIds[3]);
		assertNotEquals(-1, SpriteRenderer.textureIds[9]);
		assertEquals(10, GameFlow.state);

		// the clock's number drawing: a minus sign goes one cell left of the first digit
		SpriteRenderer.drawNumber(100, 0, -5, 0, 2, 100);
		Field quads = SpriteRenderer.class.getDeclaredField("vertexArrays");
		quads.setAccessible(true);
		float minusX = ((float[]) ((java.util.Map<?, ?>) quads.get(null)).get(8))[0];
		assertEquals(SpriteRenderer.offsetX + 100 * SpriteRenderer.scale, minusX, 0.01f);
	}
}
