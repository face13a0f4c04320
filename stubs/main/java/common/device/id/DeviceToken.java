// Stand-in for common.device.id.DeviceToken, an outside device-id library that the project does
// not ship: obtain() makes a stable token, the SHA-256 (in hex) of the device's ANDROID_ID and the
// user agent; value() gives it.
package common.device.id;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceToken
{
	private final String value;

	private DeviceToken(String value)
	{
		this.value = value;
	}

	public static DeviceToken obtain(Context context, String agent)
	{
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((deviceId + "\n" + agent).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) hex.append(String.format("%02x", b));
			return new DeviceToken(hex.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String value()
	{
		return value;
	}
}
