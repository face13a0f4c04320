/*
 * Handles battery-changed broadcasts. It copies the raw status, level and scale into DeviceStatus
 * and derives two compact values: a status code from 0 to 4, and a battery icon index from 0 to 9
 * for SpriteRenderer.
 */
package jp.syvelor.android.logic1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver
{	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// Each extra falls back to 0 when the intent lacks it.
			DeviceStatus.batteryStatus = intent.getIntExtra("status", 0);
			DeviceStatus.batteryLevel = intent.getIntExtra("level", 0);
			DeviceStatus.batteryScale = intent.getIntExtra("scale", 0);
			
			// A status value not listed leaves batteryStatusCode at its previous value.
			switch (DeviceStatus.batteryStatus) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					DeviceStatus.batteryStatusCode = 0;
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
					DeviceStatus.batteryStatusCode = 1;
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					DeviceStatus.batteryStatusCode = 2;
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					DeviceStatus.batteryStatusCode = 3;
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					DeviceStatus.batteryStatusCode = 4;
					break;
				default:
					break;
			}

			// battery level indicator
			if (DeviceStatus.batteryLevel >= 90) {
				SpriteRenderer.batteryIconIndex = 9;
			} else if (DeviceStatus.batteryLevel >= 80) {
				SpriteRenderer.batteryIconIndex = 8;
			} else if (DeviceStatus.batteryLevel >= 70) {
				SpriteRenderer.batteryIconIndex = 7;
			} else if (DeviceStatus.batteryLevel >= 61) {
				SpriteRenderer.batteryIconIndex = 6;
			} else if (DeviceStatus.batteryLevel >= 52) {
				SpriteRenderer.batteryIconIndex = 5;
			} else if (DeviceStatus.batteryLevel >= 43) {
				SpriteRenderer.batteryIconIndex = 4;
			} else if (DeviceStatus.batteryLevel >= 34) {
				SpriteRenderer.batteryIconIndex = 3;
			} else if (DeviceStatus.batteryLevel >= 25) {
				SpriteRenderer.batteryIconIndex = 2;
			} else if (DeviceStatus.batteryLevel >= 16) {
				SpriteRenderer.batteryIconIndex = 1;
			} else {
				SpriteRenderer.batteryIconIndex = 0;
			}
		}
	}
	
}
