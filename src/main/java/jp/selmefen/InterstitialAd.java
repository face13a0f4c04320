/*
 * Manages one interstitial ad slot: start() creates an AdLoader, on first use sets the HTTP user
 * agent and cookies, and begins loading; show() builds a dialog from the cached ad data and image
 * and displays it; close() clears the cache, dismisses the dialog and drops the loader. Exit ads
 * show a dialog on every call, using ExitListener and ExitTextCallback when data or image is
 * missing. Optional ads show only from complete cached content, and only once a count stored in
 * shared preferences reaches the interval. The listeners read clickListener, closeListener and
 * loader directly.
 */
package jp.selmefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import common.device.id.DeviceToken;

/**
 * 広告管理クラス
 */
public final class InterstitialAd
{

    /**
     * Log tag also used by the listeners, the loader and the file cache.
     */
    final static String logTag = InterstitialAd.class.getSimpleName();
    private Dialog dialog = null;

    // プロパティ
    private DisplayMode mode = DisplayMode.Optional;
    private String adKey = "";
    private Orientation orientation = Orientation.Auto;

    // エグジットアドの生成
    public static InterstitialAd newExitAd(String adKey, Orientation o)
    {
        var ad = new InterstitialAd(adKey, DisplayMode.Exit);
        ad.orientation = o;

        return ad;
    }
    
    // オプショナルアドの生成
    public static InterstitialAd newOptionalAd(String adKey, Orientation o)
    {
        var ad = new InterstitialAd(adKey, DisplayMode.Optional);
        // An interval of 1 makes an optional ad appear on every show() call that finds a complete
        // cache.
        ad.showInterval = 1;
        ad.orientation = o;

        return ad;
    }

    // 初期化
    // DeviceTokenのセットや、Cookieの操作
    private boolean initialized = false;

    // 広告のロード
    AdLoader loader = null;

    // 広告の表示回数
    private int showCount = 0;

    // 広告の表示間隔
    private int showInterval = 1;

    // クリックリスナー
    View.OnClickListener clickListener = null;

    // 閉じるボタンのリスナー
    View.OnClickListener closeListener = null;

    // コンストラクタ
    private InterstitialAd(String adKey, DisplayMode mode)
    {
        this.mode = mode;
        this.adKey = adKey;
    }

    // ロードで失敗してた場合に、再ロード
    final void retryLoadIfFailed()
    {
        // loader is null before start() and after close(); there is nothing to retry then.
        if (loader != null && loader.getState() == AdState.Failed) loader.load();
    }

    // キャッシュから広告ダイアログを作成
    private Dialog buildDialog(Activity activity)
    {
        AdData data;
        Bitmap image;
        AdDialog dialog = null;
        boolean loaded = true;

        // A missing cache file, or no loader before start() or after close(), yields null, so an
        // absent ad is reported through the loaded flag.
        data = loader == null ? null : (AdData) FileCache.loadObject(activity, loader.dataCacheName());

        if (data == null)
        {
            loaded = false;
            image = null;
        }
        else
        {
            image = FileCache.loadBitmap(activity, loader.imageCacheName());
            if (image == null) loaded = false;
        }

        // An optional ad needs both data and image; without them no dialog is built and show()
        // returns false.
        if (!loaded && mode == DisplayMode.Optional) return null;

        if (mode == DisplayMode.Exit)
        {
            if (loaded)
            {
                dialog = new AdDialog(activity, createListener(activity));
                dialog.setup(activity, data, image, new ExitImageCallback());
            }
            else
            {
                // Without a complete cache the exit dialog is still built, with data and image
                // possibly null, and its close handler retries a failed load.
                dialog = new AdDialog(activity, new ExitListener(this, activity));
                dialog.setup(activity, data, image, new ExitTextCallback());
            }
        }
        else
        { // mode == Optional なので必ずロードされているはず
            dialog = new AdDialog(activity, createListener(activity));
            dialog.setup(activity, data, image, new OptionalCallback());
        }

        return dialog;
    }

    //ダイアログのクリックリスナーを取得
    private AdClickListener createListener(Activity activity)
    {
        return new AdListener(this, activity);
    }

    /**
     * 広告の開放
     */
    public final void close()
    {
        // The cache is cleared through the loader before it is dropped, because the cache file
        // names come from the loader.
        if (loader != null) loader.clearCache();

        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        loader = null;

        try
        {
            CookieSyncManager.getInstance().stopSync();
        }
        catch (Exception e)
        {
            Log.i(logTag,"end ad error");
        }

        Log.i(logTag, "end");
    }

    /**
     * 広告の開始
     */
    public final void start(Context context)
    {
        // ロード用オブジェクト作成
        loader = new AdLoader(context, adKey, orientation);

        // 初回のみ初期化処理
        if (!initialized)
        {
            // The WebView's user agent is used both for HTTP requests and for deriving the device
            // token placed in the uid cookie.
            String agent = new WebView(context).getSettings().getUserAgentString();
            AdHttp.setUserAgent(agent);

            loader.clearCache();

            try
            {
                CookieSyncManager.createInstance(context);
                CookieSyncManager.getInstance().startSync();
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().removeExpiredCookie();
                CookieManager.getInstance().setCookie(
                        ".sample-network.example",
                        ("uid=" + DeviceToken.obtain(context, agent).value()));
                CookieSyncManager.getInstance().sync();

            }
            catch (Exception e)
            {
                // Cookie setup failures are only logged; initialized is still set, so setup is not
                // attempted again.
                Log.i(logTag,"init error");
            }

            initialized = true;
        }

        // コンテントロード
        loader.load();
    }

    /**
     * 広告の表示
     */
    public final boolean show(Activity activity)
    {
        // ダイアログの表示
        boolean result = false;

        if (mode == DisplayMode.Exit)
        { // エグジット広告の場合、必ず表示する

            // A failed earlier load is restarted, but the dialog below is built from whatever the
            // cache holds now.
            retryLoadIfFailed();

            dialog = buildDialog(activity);
            if (dialog != null)
            {
                dialog.show();
                result = true;
            }
        }
        else
        { // オプ広告の場合表示回数制御を行う なんらかのエラーの場合何も出ない

            // Nothing shows without a loader or while a request is in progress.
            if((loader == null) || (loader.getState() == AdState.Connecting)) return result;

            // ロードで失敗してる場合は再ロード
            if (loader.getState() == AdState.Failed)
            {
                // This call shows nothing and leaves the count unchanged, so the ad can appear on
                // a later call.
                loader.load();
                return result;
            }

            // 広告キーに対応した表示回数を読み込む
            int count = activity.getApplicationContext().
                    getSharedPreferences("jp.beyond.bead", Context.MODE_PRIVATE).
                    getInt(adKey, 0);

            // 表示回数をセット
            showCount = count + 1;
            // Each call that reaches here increments the persisted count, even if no dialog
            // follows.
            ShowCounter.save(activity.getApplicationContext(), adKey, showCount);

            // 表示回数がセットされているか確認
            // 0の場合1に修正
            if (showInterval <= 0)
            {
                showInterval = 1;
            }

            // イベントの回数が閾値に達している場合 ダイアログを出してクリア
            // 達していない場合何もしない
            if (showCount >= showInterval)
            {
                // Example with interval 3: stored counts 0 and 1 become 1 and 2 and nothing shows;
                // the third call reaches 3, shows the dialog and saves 0. If no dialog can be
                // built, the count keeps growing and the next call tries again.
                dialog = buildDialog(activity);
                if (dialog != null)
                {
                    dialog.show();
                    showCount = 0;
                    ShowCounter.save(activity.getApplicationContext(), adKey, showCount);
                    result = true;
                }
            }
        }

        return result;
    }
}
