/*
 * Runnable that shows the optional interstitial ad on the game activity; GameUtil.showOptionalAd
 * posts it to the UI thread.
 */
package jp.syvelor.android.logic1;

//--------------------------------------------------------------------------------------------------------------------
final class OptionalAdTask implements Runnable {
//--------------------------------------------------------------------------------------------------------------------
@Override
public final void run() {
	GameState.optionalAd.show( GameState.gameActivity );
}
}
