/*
 * One build step per dialog type, filling an AdDialog during its setup.
 */
package jp.selmefen;

import android.app.Activity;
import android.graphics.Bitmap;

// 広告ダイアログの種類ごとの組み立て
interface DialogCallback
{
	void build(AdDialog dialog, Activity activity, AdData data, Bitmap image);
}
