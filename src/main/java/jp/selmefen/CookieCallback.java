/*
 * Hooks called with the request's DefaultHttpClient so cookies persist across ad loads.
 */
package jp.selmefen;

import org.apache.http.impl.client.DefaultHttpClient;

// リクエストの前後でCookieを受け渡す
interface CookieCallback
{
	void restoreCookies(DefaultHttpClient httpClient);

	void saveCookies(DefaultHttpClient httpClient);
}
