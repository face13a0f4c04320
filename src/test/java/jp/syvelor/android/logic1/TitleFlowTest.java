package jp.syvelor.android.logic1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Start, title menu, settings and stage select, through AJ0003 on the device stand-in
@RunWith(RobolectricTestRunner.class)
public class TitleFlowTest
{
	/**
	 * Set by title() or directly by a test; it stays null if a test fails before a DeviceHost is
	 * built, which is why tearDown checks it.
	 */
	private DeviceHost device;

	@After
	public void tearDown()
	{
		if (device != null) {
			device.halt();
		}
	}

	/**
	 * Reads the file on disk, so asserts on it prove the save was written and not only changed in
	 * saveBuffer.
	 */
	private static byte[] saved() throws Exception
	{
		return Files.readAllBytes(DeviceHost.saveFile().toPath());
	}

	/**
	 * Runs frames until gameState is 1 and flow state 10; frameUntil throws after 300 frames.
	 */
	private DeviceHost title() throws Exception
	{
		device = new DeviceHost();
		device.frameUntil(1, 10);
		return device;
	}

	private void assertViewOpened(String url)
	{
		// getNextStartedActivity removes the intent from the queue, so a later call sees only
		// activities started after this one.
		Intent intent = shadowOf(device.activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void startReachesTitleWithAdPanels() throws Exception
	{
		title();
		assertEquals(0, GameState.missingPermissions);
		// no save yet: the defaults of a new save
		assertEquals(101, GameState.saveBuffer[0]);
		assertEquals(3, GameState.saveBuffer[331]);
		assertEquals(1, GameState.saveBuffer[500]);
		assertNotNull(GameState.exitAd);
		assertNotNull(GameState.optionalAd);
	}

	@Test
	public void missingStoragePermissionShowsPackageCheckError() throws Exception
	{
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		List<String> kept = new ArrayList<>();
		// Drops WRITE_EXTERNAL_STORAGE before the activity is built, so the start-up check finds
		// it missing.
		for (String permission : info.requestedPermissions) {
			if (!permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				kept.add(permission);
			}
		}
		info.requestedPermissions = kept.toArray(new String[0]);
		// The flags array parallels the permission list; nulling it keeps a longer array from
		// outliving the shortened list.
		info.requestedPermissionsFlags = null;
		device = new DeviceHost();
		device.frameUntil(1, 4);
		assertEquals(2, GameState.missingPermissions);
		// 29 opens the FAQ page; 23 and 4 would end the process
		device.key(KeyEvent.KEYCODE_A);
		assertViewOpened("http://sp.studio.example/els3faq.php");
		assertEquals(4, GameFlow.state);
	}

	@Test
	public void titleMenuLinksExitDialogAndSettings() throws Exception
	{
		title();
		assertEquals("no suspended game: no resume item", "", GameState.widgets[13].label);
		device.key(KeyEvent.KEYCODE_A);
		assertViewOpened("http://sp.studio.example/");
		device.key(KeyEvent.KEYCODE_S);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// While the dialog shows, press() sends keys to it, so Back cancels the dialog rather than
		// reaching the activity.
		device.key(KeyEvent.KEYCODE_BACK);
		assertFalse(dialog.isShowing());
		device.key(KeyEvent.KEYCODE_MENU);
		assertEquals(11, GameFlow.state);
	}

	@Test
	public void suspendedGameInSaveOffersResume() throws Exception
	{
		byte[] save = new byte[GameUtil.SAVE_FILE_SIZE];
		save[0] = 101;
		save[331] = 3;
		save[400] = 1;
		save[500] = 1;
		// The directory may not exist yet, and Files.write would fail without it.
		DeviceHost.saveFile().getParentFile().mkdirs();
		Files.write(DeviceHost.saveFile().toPath(), save);
		title();
		assertFalse(GameState.widgets[13].label.isEmpty());
	}

	@Test
	public void settingsVolumeClampsLayoutTogglesAndCancel() throws Exception
	{
		title();
		assertEquals(3, GameState.saveBuffer[331]);
		device.key(KeyEvent.KEYCODE_MENU);
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(12, GameFlow.state);
		for (int i = 0; i < 4; i++) {
			// Volume starts at 3: three presses reach 0 and the fourth stays there. Eight presses
			// up then stop at 7.
			device.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
		}
		assertEquals(0, GameState.saveBuffer[331]);
		for (int i = 0; i < 8; i++) {
			device.press(KeyEvent.KEYCODE_DPAD_UP, 1);
		}
		assertEquals(7, GameState.saveBuffer[331]);
		// Back from settings both returns to the title and saves, as the file read below shows.
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(10, GameFlow.state);
		assertEquals(7, saved()[331]);

		// layout toggle: byte 500 from 1 to 0, the d-pad centre moves to its layout-0 place
		assertEquals(406, GameState.widgets[8].left);
		device.key(KeyEvent.KEYCODE_MENU);
		device.key(KeyEvent.KEYCODE_DPAD_DOWN);
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(10, GameFlow.state);
		assertEquals(0, GameState.saveBuffer[500]);
		assertEquals(207, GameState.widgets[8].left);
		assertEquals(0, saved()[500]);

		// cancel: back to the title, nothing changed
		device.key(KeyEvent.KEYCODE_MENU);
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(10, GameFlow.state);
		assertEquals(0, GameState.saveBuffer[500]);
		assertEquals(7, GameState.saveBuffer[331]);
	}

	@Test
	public void stageSelectCursorWrapsAndBackToTitle() throws Exception
	{
		title();
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(15, GameFlow.state);
		// Each row holds a start cell, a key and the expected cell.
		int[][] moves = {
			{0, KeyEvent.KEYCODE_DPAD_UP, 99}, {3, KeyEvent.KEYCODE_DPAD_UP, 92},
			{95, KeyEvent.KEYCODE_DPAD_DOWN, 6}, {99, KeyEvent.KEYCODE_DPAD_DOWN, 0},
			{0, KeyEvent.KEYCODE_DPAD_LEFT, 99}, {99, KeyEvent.KEYCODE_DPAD_RIGHT, 0}};
		for (int[] move : moves) {
			// Setting the cursor directly before each press keeps the rows independent of each
			// other.
			GameFlow.stateCounters[1] = move[0];
			device.press(move[1], 1);
			assertEquals("from " + move[0] + " key " + move[1], move[2], GameFlow.stateCounters[1]);
		}
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(10, GameFlow.state);
	}

	@Test
	public void stageSelectTouchSelectsThenStarts() throws Exception
	{
		title();
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(15, GameFlow.state);
		// cell 23: column 3, row 2 of the board at 60,60 with 36-px cells
		int x = 60 + 3 * 36 + 18;
		int y = 60 + 2 * 36 + 18;
		device.touch(x, y);
		assertEquals(1, GameState.gameState);
		assertEquals(23, GameFlow.stateCounters[1]);
		// A second touch on the already selected cell starts it. frameUntil ignores the flow state
		// when gameState is not 1, so it waits only for gameState 2.
		device.touch(x, y);
		device.frameUntil(2, 0);
		assertEquals(23, GameState.sequence);
	}
}
