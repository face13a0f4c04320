package jp.syvelor.android.logic1;

//--------------------------------------------------------------------------------------------------------------------
final class ResultPanelTask implements Runnable {
//--------------------------------------------------------------------------------------------------------------------
@Override
public final void run() {
	// Runs on the UI thread, because it is posted through runOnUiThread.
	GameState.resultPanel.show( GameState.gameActivity );
}
}
