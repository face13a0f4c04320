/*
 * Fetches ad content over HTTP and moves cookies between the WebView cookie store and Apache
 * HttpClient. readCookies and parseExpiry turn the WebView cookie string for one fixed domain into
 * a name-to-value map and take out its expiry entry. fetchContent runs a GET on a fresh client,
 * restoring cookies before the request and saving them after it through an optional
 * CookieCallback. The user agent is static, so one setUserAgent call applies to every later
 * fetchContent on any instance.
 */
package jp.selmefen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

final class AdHttp {
	/**
	 * Null until setUserAgent is called; while it is null, fetchContent leaves the client's
	 * default user agent in place.
	 */
	private static String userAgent = null;

	/**
	 * Takes the "expiry" entry out of the map so it is not later sent as a cookie, and returns it
	 * as a long, or 0 when it is missing, empty or not a number. E.g. "5000" gives 5000 and "abc"
	 * gives 0, and the finally removes both, while an empty value stays in the map.
	 */
	public static long parseExpiry(Map map) {
		String value = (String) map.get("expiry");
		long expiry = 0;
		if (!(value == null || "".equals(value))) {
			try {
				expiry = Long.parseLong(value);
			} catch (NumberFormatException e) {
				Log.i(InterstitialAd.logTag, "parse error");
			} finally {
				map.remove("expiry");
			}
		}
		return expiry;
	}

	public static Map readCookies() {
		String cookie;
		String[] pairs;
		try {
			cookie = CookieManager.getInstance().getCookie(".sample-network.example");
		} catch (Exception e) {
			Log.i(InterstitialAd.logTag, "cookie error");
			cookie = null;
		}
		if (cookie != null) {
			// Splits on both ; and , so "a=1; b=2, c" gives "a=1", " b=2" and " c"; the piece
			// without = is skipped below, and for "k=v=w" only "v" is kept. A later duplicate name
			// overwrites an earlier one, and with no cookie the method returns null, not an empty
			// map.
			pairs = cookie.split("[;,]");
		} else {
			pairs = null;
		}
		Map cookies = null;
		if (pairs != null) {
			cookies = new HashMap();
			for (String pair : pairs) {
				String[] nameValue = pair.trim().split("=");
				if (nameValue.length >= 2) {
					cookies.put(nameValue[0], nameValue[1]);
				}
			}
		}
		return cookies;
	}

	static void setUserAgent(String agent) {
		userAgent = agent;
	}

	/**
	 * Returns null for a null or empty URL, for an I/O failure, or for data BitmapFactory cannot
	 * decode; the connection is disconnected on each path, and errors other than I/O are rethrown
	 * after that.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		if (!(url == null || "".equals(url))) {
			HttpURLConnection connectionToClose = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(
						url).openConnection();
				try {
					connection.setDoInput(true);
					connection.connect();
					InputStream inputStream = connection
							.getInputStream();
					if (inputStream != null) {
						bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				} catch (MalformedURLException e) {
					connectionToClose = connection;
					bitmap = null;
					if (connectionToClose != null) {
						connectionToClose.disconnect();
					}
					return bitmap;
				} catch (IOException e2) {
					connectionToClose = connection;
					bitmap = null;
					if (connectionToClose != null) {
						connectionToClose.disconnect();
					}
					return bitmap;
				} catch (Throwable th) {
					if (connection != null) {
						connection.disconnect();
					}
					throw th;
				}
			} catch (MalformedURLException e3) {
				bitmap = null;
				if (connectionToClose != null) {
					connectionToClose.disconnect();
				}
				return bitmap;
			} catch (IOException e4) {
				bitmap = null;
				if (connectionToClose != null) {
					connectionToClose.disconnect();
				}
				return bitmap;
			} catch (Throwable th2) {
				if (connectionToClose != null) {
					connectionToClose.disconnect();
				}
				throw th2;
			}
		}
		return bitmap;
	}

	/**
	 * Returns "" if reading fails; consumeContent runs on every path so the entity's stream is
	 * released even when reading throws.
	 */
	static String readBody(HttpResponse httpResponse) {
		String body = "";
		HttpEntity entity = httpResponse.getEntity();
		try {
			body = EntityUtils.toString(entity);
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Log.i(InterstitialAd.logTag, "response error");
			}
		} catch (IOException e2) {
			Log.i(InterstitialAd.logTag, "response error");
			try {
				entity.consumeContent();
			} catch (IOException e3) {
				Log.i(InterstitialAd.logTag, "response error");
			}
		} catch (ParseException e4) {
			Log.i(InterstitialAd.logTag, "response error");
			try {
				entity.consumeContent();
			} catch (IOException e5) {
				Log.i(InterstitialAd.logTag, "response error");
			}
		} catch (Throwable th) {
			try {
				entity.consumeContent();
			} catch (IOException e6) {
				Log.i(InterstitialAd.logTag, "response error");
			}
			throw th;
		}
		return body;
	}

	public final String fetchContent(String url, CookieCallback cookieCallback) {
		String body = null;
		if (url != null && !"".equals(url)) {
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			if (cookieCallback != null) {
				cookieCallback.restoreCookies(defaultHttpClient);
			}
			if (userAgent != null) {
				defaultHttpClient.getParams().setParameter("http.useragent",
						userAgent);
			}
			// The connect and read timeouts are both 100000 ms, which is 100 seconds.
			HttpConnectionParams.setConnectionTimeout(httpGet.getParams(),
					100000);
			HttpConnectionParams.setSoTimeout(httpGet.getParams(), 100000);
			try {
				// The handler turns the response into the returned string; cookies are saved back
				// only when execute returns, and a failed request leaves body null.
				body = (String) defaultHttpClient.execute(httpGet,
						new StatusBodyHandler(this));
				if (cookieCallback != null) {
					cookieCallback.saveCookies(defaultHttpClient);
				}
			} catch (ClientProtocolException e) {
				Log.i(InterstitialAd.logTag, "request error");
			} catch (IOException e2) {
				Log.i(InterstitialAd.logTag, "request error");
			} finally {
				// Each call owns its client, so its connection manager is shut down here whether
				// or not the request succeeded.
				defaultHttpClient.getConnectionManager().shutdown();
			}
		}
		return body;
	}
}
