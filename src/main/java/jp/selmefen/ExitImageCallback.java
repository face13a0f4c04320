/*
 * Fills the Exit dialog with the ad image, linked to the ad's URL, above Quit and Close buttons.
 */
package jp.selmefen;

import android.app.Activity;
import android.graphics.Bitmap;

// Exit広告: 広告画像と、閉じる・終了ボタン
final class ExitImageCallback implements DialogCallback
{
	@Override
	public void build(AdDialog dialog, Activity activity, AdData data, Bitmap image)
	{
		dialog.addImage(activity, image, data.getLink());
		dialog.addButtons(activity, true);
	}
}
