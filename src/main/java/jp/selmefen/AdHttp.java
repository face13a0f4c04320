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
	private static String userAgent = null;

	public static long parseExpiry(Map map) {
		String str = (String) map.get("expiry");
		long timeInMillis = 0;
		if (!(str == null || "".equals(str))) {
			try {
				timeInMillis = Long.parseLong(str);
			} catch (NumberFormatException e) {
				Log.i(InterstitialAd.logTag, "parse error");
			} finally {
				map.remove("expiry");
			}
		}
		return timeInMillis;
	}

	public static Map readCookies() {
		String cookie;
		String[] split;
		try {
			cookie = CookieManager.getInstance().getCookie(".sample-network.example");
		} catch (Exception e) {
			Log.i(InterstitialAd.logTag, "cookie error");
			cookie = null;
		}
		if (cookie != null) {
			split = cookie.split("[;,]");
		} else {
			split = null;
		}
		Map hashMap = null;
		if (split != null) {
			hashMap = new HashMap();
			for (String str : split) {
				String[] split2 = str.trim().split("=");
				if (split2.length >= 2) {
					hashMap.put(split2[0], split2[1]);
				}
			}
		}
		return hashMap;
	}

	static void setUserAgent(String str) {
		userAgent = str;
	}

	public static Bitmap downloadBitmap(String str) {
		Bitmap bitmap = null;
		if (!(str == null || "".equals(str))) {
			HttpURLConnection httpURLConnection = null;
			try {
				HttpURLConnection httpURLConnection2 = (HttpURLConnection) new URL(
						str).openConnection();
				try {
					httpURLConnection2.setDoInput(true);
					httpURLConnection2.connect();
					InputStream inputStream = httpURLConnection2
							.getInputStream();
					if (inputStream != null) {
						bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
					}
					if (httpURLConnection2 != null) {
						httpURLConnection2.disconnect();
					}
				} catch (MalformedURLException e) {
					httpURLConnection = httpURLConnection2;
					bitmap = null;
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}
					return bitmap;
				} catch (IOException e2) {
					httpURLConnection = httpURLConnection2;
					bitmap = null;
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}
					return bitmap;
				} catch (Throwable th) {
					if (httpURLConnection2 != null) {
						httpURLConnection2.disconnect();
					}
					throw th;
				}
			} catch (MalformedURLException e3) {
				bitmap = null;
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
				return bitmap;
			} catch (IOException e4) {
				bitmap = null;
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
				return bitmap;
			} catch (Throwable th2) {
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
				throw th2;
			}
		}
		return bitmap;
	}

	static String readBody(HttpResponse httpResponse) {
		String str = "";
		HttpEntity entity = httpResponse.getEntity();
		try {
			str = EntityUtils.toString(entity);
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
		return str;
	}

	public final String fetchContent(String str, CookieCallback cookieCallback) {
		String obj = null;
		if (str != null && !"".equals(str)) {
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(str);
			if (cookieCallback != null) {
				cookieCallback.restoreCookies(defaultHttpClient);
			}
			if (userAgent != null) {
				defaultHttpClient.getParams().setParameter("http.useragent",
						userAgent);
			}
			HttpConnectionParams.setConnectionTimeout(httpGet.getParams(),
					100000);
			HttpConnectionParams.setSoTimeout(httpGet.getParams(), 100000);
			try {
				obj = (String) defaultHttpClient.execute(httpGet,
						new StatusBodyHandler(this));
				if (cookieCallback != null) {
					cookieCallback.saveCookies(defaultHttpClient);
				}
			} catch (ClientProtocolException e) {
				Log.i(InterstitialAd.logTag, "request error");
			} catch (IOException e2) {
				Log.i(InterstitialAd.logTag, "request error");
			} finally {
				defaultHttpClient.getConnectionManager().shutdown();
			}
		}
		return obj;
	}
}
