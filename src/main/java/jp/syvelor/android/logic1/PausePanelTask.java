package jp.syvelor.android.logic1;

//--------------------------------------------------------------------------------------------------------------------
final class PausePanelTask implements Runnable {
//--------------------------------------------------------------------------------------------------------------------
@Override
public final void run() {
	// Runs on the UI thread, because it is posted through runOnUiThread.
	GameState.pausePanel.show( GameState.gameActivity );
}
}
