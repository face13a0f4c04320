/*
 * Immutable ad record of id, image URL and click link, Serializable so it can be written to a
 * cache file and read back.
 */
package jp.selmefen;

import java.io.Serializable;

// 広告データ (キャッシュファイルに保存される)
final class AdData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String imageUrl;
	private final String link;

	AdData(int id, String imageUrl, String link)
	{
		this.id = id;
		this.imageUrl = imageUrl;
		this.link = link;
	}

	// 広告ID
	int getId()
	{
		return id;
	}

	String getImageUrl()
	{
		return imageUrl;
	}

	// 画像クリックで開くURL
	String getLink()
	{
		return link;
	}
}
