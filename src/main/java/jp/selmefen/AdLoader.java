/*
 * Loads ad content for one slot: load() clears the slot's cache files, joins the IDs of ads
 * already shown into a pipe-separated string and starts an AdLoadTask with it, while state marks
 * progress. requestAd and requestImage fetch and parse the ad body and its image over HTTP. The
 * cache file names are built from the slot key, so each slot keeps its own files.
 */
package jp.selmefen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

final class AdLoader
{
    int receivedCount = 0;

    // 表示IDたち
    List shownIds = new ArrayList();

    // 広告コンテントのロード
    void load()
    {
    	state = AdState.Waiting;

        if (context != null)
        {
        	// Old cached files are removed first, so nothing from a previous ad remains while the
        	// new one loads.
        	clearCache();

        	try
        	{
        		// ID列挙文字列の作成
        		StringBuilder builder = new StringBuilder();
        		Iterator iter = shownIds.iterator();
        		boolean first = true;

        		while(iter.hasNext())
        		{
        			Integer integer = (Integer)iter.next();
        			// The separator goes before every ID but the first; for IDs 3, 7 and 12 the
        			// string is "3|7|12", and with no IDs it is empty.
        			if(!first) builder.append("|");
        			builder.append(integer);
        			first = false;
        		}

        		String ids = builder.toString();

        		// 通信スタート
        		new AdLoadTask(this, ids).execute();
        	}
        	catch(RejectedExecutionException e)
        	{
                // If the executor rejects the task, state becomes Failed, which show() and
                // retryLoadIfFailed check to start another load.
                Log.i(InterstitialAd.logTag, "request failed");
                state = AdState.Failed;
        	}
        }
    }

    // 広告データの取得
    AdData requestAd(String url)
    {
        AdData data = null;
        String body = client.fetchContent(url, new CookieSyncer());

        // A null body means the fetch failed and an empty one means no ad; both, like a body the
        // parser rejects, return null.
        if(body == null)
        {
            Log.i(InterstitialAd.logTag, "fail receive ad");
        }
        else if("".equals(body))
        {
            Log.i(InterstitialAd.logTag, "empty ad");
        }
        else
        {
            data = AdParser.parse(body);
            if(data == null) Log.i(InterstitialAd.logTag, "empty ad");
        }

        return data;
    }

    // 表示済みIDの追加
    void addShownId(int id)
    {
        // contains autoboxes the id, so each ID is stored at most once.
        if(!shownIds.contains(id)) shownIds.add(Integer.valueOf(id));
    }

    // 画像の取得
    Bitmap requestImage(String url)
    {
        return AdHttp.downloadBitmap(url);
    }

    // ロード状態
    volatile AdState state = AdState.Waiting;
    public final AdState getState()
    {
    	return state;
    }

    // ダイアログの向き
    private Orientation orientation = Orientation.Auto;
    public final String orientationName(Context context)
    {
        String result = "";

        Orientation orient = orientation;

        // Auto resolves to the device's current configuration: landscape, or portrait for anything
        // else.
        if(Orientation.Auto == orient)
        {
            if(Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation)
            { // ランドスケープ
                orient = Orientation.Landscape;
            }
            else
            { // ポートレイト等
                orient = Orientation.Portrait;
            }
        }

        if(Orientation.Landscape == orient) result = "landscape";
        else result = "portrait";

        return result;
    }

	/**
     * コンストラクタ
     */
	public AdLoader(Context context, String adKey, Orientation orientation){
		this.context = context;
        this.slotKey = adKey;
        this.orientation = orientation;
    }

    // ファイル操作などに使う
    Context context = null;

    // キャッシュファイル名に使う
    String slotKey = "";

    // 通信オブジェクト
    AdHttp client = new AdHttp();
    
    // ファイル名のゲッター
    public final String dataCacheName()
    {
    	return "__bead_opt_data__" + slotKey;
    }
    public final String imageCacheName()
    {
    	return "__bead_opt_image__" + slotKey;
    }
    
    // ファイルのクリア
    public final void clearCache()
    {
        if (context != null)
        {
            context.deleteFile(dataCacheName());
            context.deleteFile(imageCacheName());
        }
    }
}
