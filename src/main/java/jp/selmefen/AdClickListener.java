/*
 * Callbacks the ad dialog fires for its close, quit and image clicks.
 */
package jp.selmefen;

import android.view.View;

// 広告ダイアログのクリックを受けるリスナー
interface AdClickListener
{
	void onCloseClick(View v);

	void onLinkClick(String link);

	void onCancelClick(View v);
}
