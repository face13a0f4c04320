/*
 * Loads one ad for its AdLoader in the background. fetchAd builds a JSON request URL from the
 * owner's slot key, orientation and received count and this task's id, then asks the owner for the
 * ad data and then its image. It writes both to private cache files named by the owner. The
 * owner's state moves to Connecting when work starts, then to Received or Failed in onPostExecute,
 * or to Failed in onCancelled; receivedCount rises only on success and feeds the next request's
 * count parameter.
 */
package jp.selmefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

final class AdLoadTask extends AsyncTask {
	final AdLoader owner;
	private String adId = "";

	public AdLoadTask(AdLoader outer, String id) {
		this.owner = outer;
		this.adId = id;
	}

	private Boolean fetchAd() {
		AdData data;
		Bitmap bitmap;
		Log.i(InterstitialAd.logTag, "start");
		this.owner.state = AdState.Connecting;
		String orientation = this.owner.orientationName(this.owner.context);
		String slotKey = this.owner.slotKey;
		int count = this.owner.receivedCount;
		// Request URL stays empty when no slot key is set
		String jsonUrl = "";
		// With slot key k, count 2, and no orientation or id, the query is sid=k&app=1&count=2;
		// orientation and aid are added only when they are non-empty.
		if (slotKey != null && !"".equals(slotKey)) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("http");
			builder.authority("d.sample-network.example");
			builder.path("/ad/json/");
			builder.appendQueryParameter("sid", slotKey);
			if (orientation != null && !"".equals(orientation)) {
				builder.appendQueryParameter("orientation", orientation);
			}
			builder.appendQueryParameter("app", Integer.toString(1));
			builder.appendQueryParameter("count", Integer.toString(count));
			if (!"".equals(this.adId)) {
				builder.appendQueryParameter("aid", this.adId);
			}
			jsonUrl = builder.build().toString();
		}
		// Returning false at either null leaves both cache files untouched and lets onPostExecute
		// mark the owner Failed.
		data = this.owner.requestAd(jsonUrl);
		if (data == null) {
			return false;
		}
		bitmap = this.owner.requestImage(data.getImageUrl());
		if (bitmap == null) {
			return false;
		}
		Context context = this.owner.context;
		String dataCacheName = this.owner.dataCacheName();
		if (data != null) {
			FileOutputStream outputStream = null;
			ObjectOutputStream objectOutputStream = null;
			try {
				// Mode 0 is MODE_PRIVATE, so each load replaces the previous cache file.
				outputStream = context.openFileOutput(
						dataCacheName, 0);
				objectOutputStream = new ObjectOutputStream(outputStream);
				objectOutputStream.writeObject(data);
				// Flushed here, as the file stream below is closed before the object stream.
				objectOutputStream.flush();
			} catch (FileNotFoundException e) {
				Log.i(InterstitialAd.logTag, "file not found");
			} catch (IOException e) {
				Log.i(InterstitialAd.logTag, "save error");
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e2) {
						Log.i(InterstitialAd.logTag, "save error");
					}
				}
				if (objectOutputStream != null) {
					try {
						objectOutputStream.close();
					} catch (Exception e) {
						Log.i(InterstitialAd.logTag, "save error");
					}
				}
			}
		}
		String imageCacheName = this.owner.imageCacheName();
		FileOutputStream imageStream = null;
		if (bitmap != null) {
			try {
				imageStream = context.openFileOutput(
						imageCacheName, 0);
				// PNG is lossless, so the quality of 100 has no effect; the bitmap is recycled
				// right after, and only the file copy remains.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
				bitmap.recycle();
			} catch (FileNotFoundException e3) {
				Log.i(InterstitialAd.logTag, "file not found");
			} finally {
				if (imageStream != null) {
					try {
						imageStream.close();
					} catch (IOException e4) {
						Log.i(InterstitialAd.logTag, "save error");
					}
				}
			}
		}
		// Runs even when a cache write failed, since those errors are only logged.
		this.owner.addShownId(data.getId());
		Log.i(InterstitialAd.logTag, "receive ad");
		return true;
	}

	protected final Object doInBackground(Object... params) {
		return fetchAd();
	}

	protected final void onCancelled() {
		super.onCancelled();
		Log.i(InterstitialAd.logTag, "cancel request");
		this.owner.clearCache();
		this.owner.state = AdState.Failed;
	}

	protected final void onPostExecute(Object result) {
		Boolean received = (Boolean) result;
		super.onPostExecute(received);
		if (received) {
			this.owner.state = AdState.Received;
			// E.g. a count of 2 becomes 3 and is sent as count=3 on the next load.
			this.owner.receivedCount++;
			return;
		}
		this.owner.state = AdState.Failed;
	}
}
