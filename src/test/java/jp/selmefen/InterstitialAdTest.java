/*
 * Drives InterstitialAd against a local stub server under Robolectric, checking requests, caching,
 * dialogs, show counts and retries. Background loads are held in a paused executor, so each test
 * decides when queued loads run and counts them through runLoads. Dialog contents are checked by
 * searching the latest dialog's view tree for a label or an image. Cache state is checked by
 * counting the two cache files.
 */
package jp.selmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// 広告ライブラリ: AJ0003と同じ作り方で、AdServerStubを相手に
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest
{
	private static final String KEY = "YOUR_AD_APP_ID";

	private final PausedExecutorService executor = new PausedExecutorService();
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		AdServerStub.start();
		// Installed before any ad starts, so loads queued by start, show or a click wait until
		// runLoads.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		AdServerStub.stop();
		executor.shutdownNow();
	}

	// 待っているロードを実行し、その数を返す
	private int runLoads()
	{
		// Runs every queued background task; the count shows how many loads were started since the
		// last call.
		int count = executor.runAll();
		// Idling the main looper delivers the results posted back to the UI thread, so states and
		// dialogs reflect the finished loads.
		shadowOf(Looper.getMainLooper()).idle();
		return count;
	}

	private InterstitialAd started(InterstitialAd ad)
	{
		ad.start(activity);
		runLoads();
		return ad;
	}

	// キャッシュファイルの数
	private int cached(AdLoader loader)
	{
		// Ranges from 0 to 2: one for the ad data file and one for the image file.
		return (activity.getFileStreamPath(loader.dataCacheName()).exists() ? 1 : 0)
				+ (activity.getFileStreamPath(loader.imageCacheName()).exists() ? 1 : 0);
	}

	// 最後のダイアログの中の、その文字のビュー (nullなら画像)
	private static View shown(String text)
	{
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	private static View find(View view, String text)
	{
		// A null text matches the first ImageView in depth-first order; otherwise it matches a
		// TextView, Buttons included, whose text equals it exactly.
		if (text == null ? view instanceof ImageView : view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		// For a view that is not a ViewGroup the loop ends at once, so an unmatched leaf returns
		// null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private Uri lastRequest()
	{
		return Uri.parse(AdServerStub.lastUri.toString());
	}

	@Test
	public void startLoadsAndCachesAdAndNextLoadSendsShownId()
	{
		InterstitialAd ad = InterstitialAd.newExitAd(KEY, Orientation.Auto);
		ad.start(activity);
		// start only queues the load, so the state stays Waiting until runLoads.
		assertEquals(AdState.Waiting, ad.loader.getState());
		runLoads();
		assertEquals(AdState.Received, ad.loader.getState());
		assertEquals(2, cached(ad.loader));
		assertEquals(KEY, lastRequest().getQueryParameter("sid"));
		// Auto is sent as the current device orientation, portrait here.
		assertEquals("portrait", lastRequest().getQueryParameter("orientation"));
		// No aid is sent yet; the next request sends the cached ad's id and a count of 1.
		assertNull(lastRequest().getQueryParameter("aid"));
		assertTrue(AdServerStub.lastCookie.contains("uid="));

		AdData first = (AdData) FileCache.loadObject(activity, ad.loader.dataCacheName());
		ad.loader.load();
		runLoads();
		assertEquals(Integer.toString(first.getId()), lastRequest().getQueryParameter("aid"));
		assertEquals("1", lastRequest().getQueryParameter("count"));
		// the server's cookie came back through CookieSyncer
		assertTrue(AdServerStub.lastCookie.contains("visits=1"));
	}

	@Test
	public void loadFailsWithoutCacheOnUnknownSidOrServerError()
	{
		// An unknown sid and a server error both leave the loader Failed, with neither cache file
		// written.
		InterstitialAd unknown = started(InterstitialAd.newExitAd("UNKNOWN_APP_ID", Orientation.Auto));
		assertEquals(AdState.Failed, unknown.loader.getState());
		assertEquals(0, cached(unknown.loader));

		AdServerStub.fail(true);
		InterstitialAd error = started(InterstitialAd.newExitAd(KEY, Orientation.Auto));
		assertEquals(AdState.Failed, error.loader.getState());
		assertEquals(0, cached(error.loader));
	}

	@Test
	public void exitAdShowsTextDialogWithoutCacheAndImageDialogWithItAndCancelFinishes()
	{
		AdServerStub.fail(true);
		InterstitialAd ad = started(InterstitialAd.newExitAd(KEY, Orientation.Auto));
		// With no cache the Exit ad still shows, falling back to the text dialog without an image.
		assertTrue(ad.show(activity));
		assertNotNull(shown("Quit the app?"));
		assertNull(shown(null));

		AdServerStub.fail(false);
		runLoads(); // show retried the failed load
		assertTrue(ad.show(activity));
		assertNotNull(shown(null));
		// Quit dismisses the dialog before the listener finishes the activity.
		shown("Quit").performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitTextDialogCloseRetriesOnlyFailedLoad()
	{
		AdServerStub.fail(true);
		InterstitialAd ad = started(InterstitialAd.newExitAd(KEY, Orientation.Auto));
		ad.show(activity);
		shown("Close").performClick(); // the retry of show is still waiting
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Close added no retry of its own, since the one from show is still queued, so exactly one
		// load runs.
		assertEquals(1, runLoads());

		ad.show(activity);
		runLoads(); // failed again while the dialog is open
		shown("Close").performClick();
		// Now nothing is queued, so Close on the failed loader queues one retry.
		assertEquals(1, runLoads());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void optionalAdCountsShowsOnlyWhenCachedOpensLinkAndReloadsOnClose()
	{
		SharedPreferences prefs = activity.getSharedPreferences("jp.beyond.bead", Context.MODE_PRIVATE);
		InterstitialAd ad = InterstitialAd.newOptionalAd(KEY, Orientation.Auto);
		ad.start(activity);
		assertFalse(ad.show(activity)); // nothing cached yet
		// A show that finds no cache still counts, so the stored count becomes 1; a successful
		// show later resets it to 0.
		assertEquals(1, prefs.getInt(KEY, 0));

		runLoads();
		assertTrue(ad.show(activity));
		assertEquals(0, prefs.getInt(KEY, -1));
		assertNull(shown("Quit"));
		AdData data = (AdData) FileCache.loadObject(activity, ad.loader.dataCacheName());
		// The image click starts an ACTION_VIEW intent for the ad link.
		shown(null).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(data.getLink()), intent.getData());

		// Close deletes both cache files, resets the loader to Waiting and queues exactly one
		// reload.
		shown("Close").performClick();
		assertEquals(AdState.Waiting, ad.loader.getState());
		assertEquals(0, cached(ad.loader));
		assertEquals(1, runLoads());

		activity.deleteFile(ad.loader.imageCacheName()); // data without image
		assertFalse(ad.show(activity));
	}

	@Test
	public void optionalAdAfterFailedLoadReloadsWithoutCounting()
	{
		AdServerStub.fail(true);
		InterstitialAd ad = started(InterstitialAd.newOptionalAd(KEY, Orientation.Auto));
		assertFalse(ad.show(activity));
		// After a failed load the show is not counted, and one reload is queued instead.
		assertEquals(0, activity.getSharedPreferences("jp.beyond.bead", Context.MODE_PRIVATE).getInt(KEY, 0));
		assertEquals(1, runLoads());
	}

	@Test
	public void closeDeletesCacheAndDismissesDialogAndExitAdStillShows()
	{
		InterstitialAd ad = started(InterstitialAd.newExitAd(KEY, Orientation.Auto));
		AdLoader loader = ad.loader;
		ad.show(activity);
		ad.close();
		assertEquals(0, cached(loader));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the Exit ad still shows its text dialog after close(), and its close click retries nothing
		assertTrue(ad.show(activity));
		assertNotNull(shown("Quit the app?"));
		shown("Close").performClick();
		// Unlike after a failed load, Close here queues no load.
		assertEquals(0, runLoads());
	}
}
