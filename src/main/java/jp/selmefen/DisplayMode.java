/*
 * Selects Optional or Exit behaviour for an interstitial ad.
 */
package jp.selmefen;

// 広告の種類
enum DisplayMode
{
	Optional, Exit
}
