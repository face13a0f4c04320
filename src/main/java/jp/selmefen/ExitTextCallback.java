/*
 * Fills the Exit dialog with a fixed question plus Quit and Close; the ad data and image go
 * unused.
 */
package jp.selmefen;

import android.app.Activity;
import android.graphics.Bitmap;

// Exit広告 (キャッシュなし): 文字と、閉じる・終了ボタン
final class ExitTextCallback implements DialogCallback
{
	@Override
	public void build(AdDialog dialog, Activity activity, AdData data, Bitmap image)
	{
		dialog.addText(activity, "Quit the app?");
		dialog.addButtons(activity, true);
	}
}
