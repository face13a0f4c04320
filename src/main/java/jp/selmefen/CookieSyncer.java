/*
 * Copies cookies for one fixed domain between the WebView cookie store and an HttpClient.
 * restoreCookies runs before a request and saveCookies after it, as fetchContent calls them. The
 * expiry travels as a separate "expiry" cookie holding milliseconds, which restoreCookies applies
 * to every cookie it restores.
 */
package jp.selmefen;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

final class CookieSyncer implements CookieCallback {
	public final void restoreCookies(DefaultHttpClient httpClient) {
		Date expires;
		Map cookies = AdHttp.readCookies();
		if (cookies != null) {
			long expiry = AdHttp.parseExpiry(cookies);
			// An expiry of 0 or less, including a missing one, leaves the restored cookies without
			// an expiry date.
			if (expiry > 0) {
				expires = new Date(expiry);
			} else {
				expires = null;
			}
			for (Map.Entry entry : (Set<Map.Entry>) cookies.entrySet()) {
				BasicClientCookie clientCookie = new BasicClientCookie(
						(String) entry.getKey(), (String) entry.getValue());
				clientCookie.setDomain(".sample-network.example");
				// httpclient 4.5 sends a cookie to the subdomains only when it has the domain attribute
				clientCookie.setAttribute(ClientCookie.DOMAIN_ATTR, ".sample-network.example");
				clientCookie.setPath("/");
				if (expires != null) {
					clientCookie.setExpiryDate(expires);
				}
				httpClient.getCookieStore().addCookie(clientCookie);
			}
		}
	}

	public final void saveCookies(DefaultHttpClient httpClient) {
		CookieStore cookieStore = httpClient.getCookieStore();
		if (cookieStore != null) {
			for (Cookie cookie : cookieStore.getCookies()) {
				try {
					String value = cookie.getName() + "=" + cookie.getValue();
					CookieManager.getInstance().setCookie(".sample-network.example",
							value);
					if (cookie.getExpiryDate() != null) {
						// Each cookie that has a date writes the same "expiry" name, so the last
						// such cookie in the store sets the value that restoreCookies later reads.
						value = "expiry=" + cookie.getExpiryDate().getTime();
						CookieManager.getInstance().setCookie(".sample-network.example",
								value);
					}
					CookieSyncManager.getInstance().sync();
				} catch (Exception e) {
					Log.i(InterstitialAd.logTag, "cookie error");
				}
			}
		}
	}
}
