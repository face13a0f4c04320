/*
 * Handles clicks from the exit ad dialog: closing retries a failed load before calling the owner's
 * close listener, links are ignored, and cancel forwards to the owner's click listener or, with
 * none set, finishes the activity.
 */
package jp.selmefen;

import android.app.Activity;
import android.view.View;

// Exit広告用のリスナー
final class ExitListener implements AdClickListener
{
    final InterstitialAd owner;
    private final Activity activity;

    ExitListener(InterstitialAd adMng, Activity a)
    {
        owner = adMng;
        activity = a;
    }

    // 閉じるクリック
    @Override
    public void onCloseClick(View v)
    {
        owner.retryLoadIfFailed();
        if(owner.closeListener != null) owner.closeListener.onClick(v);
    }

    // リンククリック
    @Override
    public void onLinkClick(String link)
    { // Exitアドではリンクはない はず
    }

    // キャンセルクリック
    @Override
    public void onCancelClick(View v)
    {
        if(owner.clickListener != null) owner.clickListener.onClick(v);
        else activity.finish();
    }
}
