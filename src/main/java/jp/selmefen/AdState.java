/*
 * Four states an ad load moves through, read via the loader's getState.
 */
package jp.selmefen;

// 広告のロード状態
enum AdState
{
	Waiting, Connecting, Received, Failed
}
