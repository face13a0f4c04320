/*
 * Runnable that shows the exit interstitial ad over the game activity; GameUtil.showExitAd posts
 * it to the UI thread.
 */
package jp.syvelor.android.logic1;

//--------------------------------------------------------------------------------------------------------------------
final class ExitAdTask implements Runnable {
//--------------------------------------------------------------------------------------------------------------------
@Override
public final void run() {
	GameState.exitAd.show( GameState.gameActivity );
}
}
