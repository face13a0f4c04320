package jp.selmefen;

// 広告ダイアログの向き (Autoは端末の向きに合わせる)
public enum Orientation
{
	Auto, Portrait, Landscape
}
