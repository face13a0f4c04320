/*
 * Builds an untitled ad dialog whose vertical LinearLayout is filled by a DialogCallback during
 * setup, then forwards clicks to the AdClickListener given at construction. setup creates the
 * layout, lets the callback add views through addImage, addText and addButtons, and only then sets
 * the layout as content, so the add methods work only inside that callback. The image click
 * reports the link and leaves the dialog open, while each button dismisses first and then
 * notifies.
 */
package jp.selmefen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// 広告ダイアログ
// 中身はsetupに渡されたコールバックが組み立てる
final class AdDialog extends Dialog
{
	private final AdClickListener listener;
	private LinearLayout layout;

	AdDialog(Activity activity, AdClickListener l)
	{
		super(activity);
		listener = l;
	}

	// ダイアログの組み立て
	void setup(Activity activity, AdData data, Bitmap image, DialogCallback callback)
	{
		// Android requires window features to be requested before setContentView, so this has to
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		callback.build(this, activity, data, image);
		setContentView(layout);
	}

	// 広告画像 クリックでリンクを開く (ダイアログは閉じない)
	void addImage(Activity activity, Bitmap image, String link)
	{
		ImageView view = new ImageView(activity);
		view.setImageBitmap(image);
		view.setOnClickListener(v -> listener.onLinkClick(link));
		layout.addView(view);
	}

	// 文字だけの案内
	void addText(Activity activity, String text)
	{
		TextView view = new TextView(activity);
		view.setText(text);
		layout.addView(view);
	}

	// Exit広告では終了ボタン、それと閉じるボタン
	// どちらもダイアログを閉じてからリスナーに知らせる
	void addButtons(Activity activity, boolean exit)
	{
		LinearLayout row = new LinearLayout(activity);
		// In the default horizontal row, Quit is added before Close.
		if (exit) row.addView(button(activity, "Quit", v -> { dismiss(); listener.onCancelClick(v); }));
		row.addView(button(activity, "Close", v -> { dismiss(); listener.onCloseClick(v); }));
		layout.addView(row);
	}

	private static Button button(Activity activity, String label, View.OnClickListener click)
	{
		Button button = new Button(activity);
		button.setText(label);
		button.setOnClickListener(click);
		return button;
	}
}
