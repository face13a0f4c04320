/*
 * Plays stage 1 on a DeviceHost by sending keys, touches and frames. It checks board edits and
 * their delayed commit, answer checking, the pause menu, and suspend and resume. play brings each
 * test to the start of stage 1, and tearDown halts the device and stops the ad stub. Persistence
 * is checked both in GameState.saveBuffer and in the save file read back from disk.
 */
package jp.syvelor.android.logic1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.selmefen.AdServerStub;

// ステージのプレイ、答え合わせ、ポーズメニュー、中断と再開: DeviceHostの上のAJ0003で
@RunWith(RobolectricTestRunner.class)
public class StagePlayTest
{
	private DeviceHost device;

	@After
	public void tearDown()
	{
		// device stays null when a test fails before play, so halt is guarded.
		if (device != null) {
			device.halt();
		}
		AdServerStub.stop();
	}

	// タイトルからステージ選択、ステージ1を始める
	private void play() throws Exception
	{
		device = new DeviceHost();
		device.frameUntil(1, 10);
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		device.press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		device.frameUntil(2, 0);
		assertEquals(0, GameState.sequence);
	}

	private void tap(Sprite widget)
	{
		// Touches the centre of the widget's hit box; for example, left 120 and width 240 give x
		// 240.
		device.touch(widget.left + widget.width / 2, widget.top + widget.height / 2);
	}

	private void touchCell(int col, int row)
	{
		// u is one cell's size: boardPixels less two scale units, split into 23 equal parts.
		int u = (PuzzleBoard.boardPixels - 2 * PuzzleBoard.scale) / 23;
		Sprite board = GameState.widgets[30];
		// Play cells start 8 units in from the board widget's corner, and half a cell plus one
		// pixel lands inside the cell; for example, u 20 and col 3 give left + 231.
		device.touch(board.left + u * (8 + col) + u / 2 + 1, board.top + u * (8 + row) + u / 2 + 1);
	}

	// ステージ1の正解を確定済みの盤面に書く。0のマスは印(7)にする
	private void writeSolution()
	{
		for (int r = 0; r < 15; r++) {
			for (int c = 0; c < 15; c++) {
				// Stage rows are 16 bytes apart, of which the first 15 are cells; placedBoard is
				// indexed column first.
				byte cell = GameState.stageData[r * 16 + c];
				PuzzleBoard.placedBoard[c][r] = cell == 0 ? 7 : cell;
			}
		}
	}

	private static byte[] saveFile() throws Exception
	{
		return Files.readAllBytes(DeviceHost.saveFile().toPath());
	}

	@Test
	public void playEditsTheBoardAndCommitsAfter40Frames() throws Exception
	{
		play();
		device.press(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		device.press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertEquals(1, PuzzleBoard.cursorX);
		assertEquals(1, PuzzleBoard.cursorY);
		// 0x63 is what pendingBoard holds at the cursor before an edit, and again after the
		// commit.
		assertEquals(0x63, PuzzleBoard.pendingBoard[1][1]);
		// ステージ1はピース0, 1と7だけ: 23は-1→1→7(2..6を飛ばす)、4は7→0→7
		device.press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertEquals(1, PuzzleBoard.selectedPiece);
		assertEquals(1, PuzzleBoard.pendingBoard[1][1]);
		device.press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertEquals(7, PuzzleBoard.selectedPiece);
		device.press(KeyEvent.KEYCODE_BACK, 0);
		assertEquals(0, PuzzleBoard.selectedPiece);
		device.press(KeyEvent.KEYCODE_BACK, 0);
		assertEquals(7, PuzzleBoard.pendingBoard[1][1]);
		assertTrue(GameState.widgets[27].selected);
		// 38 frames after the last edit nothing is committed yet; 3 more move pending into placed,
		// so the commit lands between frames 39 and 41.
		device.frames(38);
		assertEquals(1, PuzzleBoard.dirty);
		assertEquals(0, PuzzleBoard.placedBoard[1][1]);
		device.frames(3);
		assertEquals(7, PuzzleBoard.placedBoard[1][1]);
		assertEquals(0x63, PuzzleBoard.pendingBoard[1][1]);
		assertEquals(0, PuzzleBoard.dirty);

		device.press(KeyEvent.KEYCODE_A, 0);
		assertEquals(1, PuzzleBoard.mode);
		assertEquals(-1, PuzzleBoard.selectedPiece);
		assertTrue(!GameState.widgets[27].selected);
		// ピースボタン1を触ると選ばれてカーソルに置かれ、盤面を触ると(モード1)そこにも置かれる
		tap(GameState.widgets[21]);
		assertEquals(1, PuzzleBoard.selectedPiece);
		assertTrue(GameState.widgets[21].selected);
		assertEquals(1, PuzzleBoard.placedBoard[1][1]);
		touchCell(3, 2);
		assertEquals(3, PuzzleBoard.cursorX);
		assertEquals(2, PuzzleBoard.cursorY);
		assertEquals(1, PuzzleBoard.placedBoard[3][2]);
		// モード1ではカーソル移動も選んだピースを置く
		device.press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertEquals(1, PuzzleBoard.pendingBoard[3][3]);
	}

	@Test
	public void wrongAnswerShowsTheNoticeAndStaysInPlay() throws Exception
	{
		play();
		writeSolution();
		PuzzleBoard.placedBoard[14][14] = 1;
		// S submits the board; (14, 14) holds a wrong piece, so play stays in state 2 at notice
		// phase 70.
		device.press(KeyEvent.KEYCODE_S, 0);
		assertEquals(2, GameState.gameState);
		assertEquals(70, StageScreen.phase);
		device.press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertEquals(2, GameState.gameState);
		assertEquals(0, StageScreen.phase);
		// Save byte 1 stays 0; the right-answer test sees it become 1 on a clear.
		assertEquals(0, GameState.saveBuffer[1]);
	}

	@Test
	public void rightAnswerClearsTheStageAndShowsTheResultAd() throws Exception
	{
		AdServerStub.start();
		play();
		writeSolution();
		device.press(KeyEvent.KEYCODE_S, 0);
		assertEquals(3, GameState.gameState);
		// 結果が止まるまで(1200から17まで8ずつ)待ってから23
		for (int i = 0; i < 200 && StageScreen.counters[0] == 0; i++) {
			device.frames(1);
		}
		// Getting from 1200 to 17 in steps of 8 takes 148 frames, within the loop's 200-frame
		// limit.
		assertEquals(1, StageScreen.counters[0]);
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, GameState.gameState);
		assertEquals(15, GameFlow.state);
		assertEquals(0, GameFlow.stateCounters[1]);
		assertEquals(1, GameState.saveBuffer[1]);
		assertEquals(1, saveFile()[1]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());

		// 答え合わせのロックは解けている: 次のステージで画面のMENUボタンがポーズメニューを開く
		device.press(KeyEvent.KEYCODE_BACK, 0);
		assertTrue(!dialog.isShowing());
		device.press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		device.frameUntil(2, 0);
		tap(GameState.widgets[9]);
		assertEquals(1, StageScreen.phase);
	}

	@Test
	public void suspendSavesThePlayAndResumeRestoresIt() throws Exception
	{
		play();
		device.press(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		device.press(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		device.press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		device.press(KeyEvent.KEYCODE_A, 0);
		device.press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		device.press(KeyEvent.KEYCODE_MENU, 0);
		assertEquals(1, StageScreen.phase);
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		device.frameUntil(1, 10);
		// Six bytes from 400 hold the suspended play, identical in memory and on disk.
		byte[] suspended = { 1, 0, 2, 1, 1, 1 };
		assertArrayEquals(suspended, Arrays.copyOfRange(GameState.saveBuffer, 400, 406));
		assertArrayEquals(suspended, Arrays.copyOfRange(saveFile(), 400, 406));
		// The board is saved from byte 101 at 15 bytes per row, so column 2, row 1 sits at 101 +
		// 15 + 2 = 118.
		assertEquals(1, GameState.saveBuffer[101 + 15 + 2]);
		assertEquals(1, saveFile()[101 + 15 + 2]);
		assertEquals("中断から再開", GameState.widgets[13].label);
		assertTrue(GameState.widgets[13].selected);

		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		device.frameUntil(2, 0);
		assertEquals(2, PuzzleBoard.cursorX);
		assertEquals(1, PuzzleBoard.cursorY);
		assertEquals(1, PuzzleBoard.mode);
		assertEquals(1, PuzzleBoard.selectedPiece);
		assertTrue(GameState.widgets[21].selected);
		assertEquals(1, PuzzleBoard.placedBoard[2][1]);
		byte[] save = saveFile();
		for (int i = 101; i < 406; i++) {
			// Bytes 101 to 325 are the full 15 by 15 board (225 bytes). Resuming clears them and
			// the suspend bytes 400 to 405, while 326 to 399, which include the volume at 331, are
			// skipped.
			if (i <= 325 || i >= 400) {
				assertEquals("byte " + i, 0, GameState.saveBuffer[i]);
				assertEquals("file byte " + i, 0, save[i]);
			}
		}
	}

	@Test
	public void pauseMenuQuitsAfterYesAndSetsVolumeAndLayout() throws Exception
	{
		play();
		device.press(KeyEvent.KEYCODE_MENU, 0);
		// Widget 15 opens phase 2 with widget 13 preselected; confirming that default returns to
		// play at phase 0 instead of quitting.
		tap(GameState.widgets[15]);
		assertEquals(2, StageScreen.phase);
		assertTrue(GameState.widgets[13].selected);
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, GameState.gameState);
		assertEquals(0, StageScreen.phase);

		// 音量: ▲で1つ上げ、戻るで保存して閉じる
		int volume = GameState.saveBuffer[331];
		device.press(KeyEvent.KEYCODE_MENU, 0);
		tap(GameState.widgets[13]);
		assertEquals(3, StageScreen.phase);
		tap(GameState.widgets[13]);
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, StageScreen.phase);
		// The raised volume is written to save byte 331 as soon as Back closes the screen.
		assertEquals(volume + 1, saveFile()[331]);

		// 操作盤の切り替え: バイト500が反転して保存され、ピースボタンと盤面のタッチ領域も並べ直される
		byte layout = GameState.saveBuffer[500];
		int centreLeft = GameState.widgets[8].left;
		device.press(KeyEvent.KEYCODE_MENU, 0);
		tap(GameState.widgets[14]);
		assertEquals(0, StageScreen.phase);
		assertEquals(1 - layout, saveFile()[500]);
		// Toggling byte 500 moves the d-pad, since widget 8's left changes, and sets the board and
		// piece button commands anew.
		assertNotEquals(centreLeft, GameState.widgets[8].left);
		assertEquals(9999, GameState.widgets[30].command);
		assertEquals(8, GameState.widgets[21].command);

		device.press(KeyEvent.KEYCODE_MENU, 0);
		tap(GameState.widgets[15]);
		device.press(KeyEvent.KEYCODE_DPAD_UP, 0);
		// UP moves off the default, so confirming quits to the title; byte 400 stays 0, leaving no
		// suspended play.
		device.key(KeyEvent.KEYCODE_DPAD_CENTER);
		device.frameUntil(1, 10);
		assertEquals(0, GameState.saveBuffer[400]);
	}
}
