/*
 * Holds device readings in static fields. BatteryReceiver writes the battery values;
 * updateDeviceStatus refreshes storage sizes and connectivity, and the renderer calls it each time
 * it applies the viewport.
 */
package jp.syvelor.android.logic1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.StatFs;

public final class DeviceStatus
{
	public static int batteryStatus;
	public static int batteryLevel;
	public static int batteryScale;
	public static int batteryStatusCode = 0;
	public static boolean networkConnected = false;
	public static int storageTotalMb = 0;
	public static int storageFreeMb = 0;
	public static BroadcastReceiver batteryReceiver = new BatteryReceiver();
	
	public static void updateDeviceStatus()
	{
		String sdcs = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(sdcs);

	    // Both factors are widened to long before multiplying, so large volumes do not overflow
	    // int. Dividing by 0x100000 gives MiB: 4096-byte blocks × 262144 give 1024.
	    long total = (long)stat.getBlockSize() * (long)stat.getBlockCount();
	    storageTotalMb =  (int)(total / 0x100000L);

	    long free = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	    storageFreeMb = (int)(free / 0x100000L);
		
	    // Only whether an active network exists is checked; its connected state is not read.
	    networkConnected = 
			((ConnectivityManager)GameState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
	}
}
