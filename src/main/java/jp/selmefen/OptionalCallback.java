/*
 * Fills the optional dialog with the linked ad image and only Close, since exit is false here.
 */
package jp.selmefen;

import android.app.Activity;
import android.graphics.Bitmap;

// オプショナル広告: 広告画像と閉じるボタン
final class OptionalCallback implements DialogCallback
{
	@Override
	public void build(AdDialog dialog, Activity activity, AdData data, Bitmap image)
	{
		dialog.addImage(activity, image, data.getLink());
		dialog.addButtons(activity, false);
	}
}
