/*
 * The start (the host's part, not a test): builds the game with Robolectric on the device
 * stand-in, starts the ad network's stand-in, reaches the title screen, then presses the keys
 * given in -Dkeys (KeyEvent names without KEYCODE_, e.g. "DPAD_CENTER DPAD_DOWN") and prints one
 * line of what a player would see after each. Run it as the README says.
 */
package jp.syvelor.android.logic1;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.selmefen.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	@Test
	public void run() throws Exception
	{
		AdServerStub.start();
		try {
			DeviceHost device = new DeviceHost();
			device.frameUntil(1, 10);
			System.out.println("start -> " + device.describe());
			for (String name : System.getProperty("keys", "").trim().split("\\s+")) {
				if (name.isEmpty()) {
					continue;
				}
				int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name);
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					throw new IllegalArgumentException("unknown key: " + name);
				}
				device.key(keyCode);
				System.out.println(name + " -> " + device.describe());
			}
			device.halt();
		} finally {
			AdServerStub.stop();
		}
	}
}
