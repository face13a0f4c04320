/*
 * Handles clicks from the ad dialog: closing reloads the ad through the owning InterstitialAd's
 * loader and then forwards to its close listener, a link opens through a VIEW intent, and cancel
 * forwards to the owner's click listener or, with none set, finishes the activity.
 */
package jp.selmefen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

// 広告ダイアログ用リスナー
final class AdListener implements AdClickListener
{
    final InterstitialAd owner;
    private final Activity activity;

    AdListener(InterstitialAd adMng, Activity a)
    {
        owner = adMng;
        activity = a;
    }

    // 閉じるクリック
    @Override
    public void onCloseClick(View v)
    {
        // 広告を再ロードし、閉じるリスナーを呼ぶ
    	if(owner.loader != null) owner.loader.load();
        if(owner.closeListener != null) owner.closeListener.onClick(v);
    }

    // リンククリック
    @Override
    public void onLinkClick(String link)
    {
        // If no installed activity can handle the URI, the click is only logged.
        try { activity.startActivity(new Intent("android.intent.action.VIEW",Uri.parse(link))); }
        catch (ActivityNotFoundException e) { Log.i(InterstitialAd.logTag,"error url"); }
    }

    // キャンセルクリック
    @Override
    public void onCancelClick(View v)
    {
        if(owner.clickListener != null) owner.clickListener.onClick(v);
        else activity.finish();
    }
}
