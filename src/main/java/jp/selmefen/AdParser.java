package jp.selmefen;

import org.json.JSONException;
import org.json.JSONObject;

// 広告JSONの解析
final class AdParser
{
	// {"id": 広告ID, "image": 画像URL, "link": リンクURL}
	// 広告がない場合はnull
	static AdData parse(String json)
	{
		try
		{
			JSONObject ad = new JSONObject(json);
			return new AdData(ad.getInt("id"), ad.getString("image"), ad.optString("link"));
		}
		catch (JSONException e)
		{
			return null;
		}
	}
}
