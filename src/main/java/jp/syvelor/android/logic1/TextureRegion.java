/*
 * Integer source rectangle in a texture: x, y, width and height. The float constructor truncates
 * each value toward zero, so 12.9 becomes 12.
 */
package jp.syvelor.android.logic1;

public final class TextureRegion 
{
	public int srcX;
	public int srcY;
	public int srcWidth;
	public int srcHeight;

	TextureRegion(float x, float y, float w, float h) {
		this.srcX = (int)x;
		this.srcY = (int)y;
		this.srcWidth = (int)w;
		this.srcHeight = (int)h;
	}
	TextureRegion(int x, int y, int w, int h) {
		this.srcX = x;
		this.srcY = y;
		this.srcWidth = w;
		this.srcHeight = h;
	}
}
