/*
 * Stores an ad key's show count as an int in private shared preferences, committed synchronously.
 */
package jp.selmefen;

import android.content.Context;

// 広告キーごとの表示回数の保存
final class ShowCounter
{
	static void save(Context context, String adKey, int count)
	{
		context.getSharedPreferences("jp.beyond.bead", Context.MODE_PRIVATE).edit().putInt(adKey, count).commit();
	}
}
