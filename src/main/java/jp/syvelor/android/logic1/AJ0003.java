/*
 * Runs the game as a portrait, full-screen activity. onCreate publishes the activity, resources
 * and loop thread in GameState's static fields, records missing permissions, registers the battery
 * receiver and starts two interstitial ads. It then attaches a GLSurfaceView with the renderer and
 * starts the loop thread. The key handlers turn Android key codes into bits of GameState.rawKeys,
 * with hitId naming the newest fresh press. paused is set on every press and cleared only when all
 * bits are released. onPause and onResume stop and restart the loop thread and sound, and
 * onDestroy releases everything and ends the process.
 */
package jp.syvelor.android.logic1;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class AJ0003 extends Activity 
{
	private GameRenderer renderer;
	private GameLoopThread updateThread;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only presses are intercepted. Releases, including Back's, fall through to super and
		// reach onKeyUp, which clears the 0x20 bit set here.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch(event.getKeyCode())
			{
				// Back presses are consumed here, so they never reach onKeyDown or the default
				// Back handling, and the activity is not finished; they still set the same 0x20
				// bit onKeyDown uses for Back.
				case KeyEvent.KEYCODE_BACK:
					GameState.hitId = KeyEvent.KEYCODE_BACK;
					GameState.paused = true;
					GameState.rawKeys |= 0x20;
					return true;
					
				// Power and camera presses are swallowed so the default handling never sees them.
				case KeyEvent.KEYCODE_POWER:
				case KeyEvent.KEYCODE_CAMERA:
					return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}

	@Override  
	public void onConfigurationChanged(Configuration newConfig) 
	{  
		super.onConfigurationChanged(newConfig); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Battery-changed is a sticky broadcast, so the receiver gets the current state soon after
		// registering, not only on the next change. onDestroy unregisters the same static
		// receiver.
		registerReceiver(DeviceStatus.batteryReceiver, iFilter);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must come before setContentView, which runs at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		GameState.gameActivity = this;
		GameState.appContext = this;
		GameState.resources = getResources();
		GameState.packageName = getPackageName();
		
		// The loop thread is created and published before GameState.init runs, but it is started
		// only at the end of onCreate.
		this.updateThread = new GameLoopThread();
		GameState.gameThread = this.updateThread;
		
		GameState.manufacturer = android.os.Build.MANUFACTURER;
		GameState.model = android.os.Build.MODEL;
		// missingPermissions is a bitmask: 1 internet, 2 external storage write, 4 network
		// state. With all three missing it is 7.
		GameState.missingPermissions = 0;
		PackageManager pm = getApplicationContext().getPackageManager();
		int perm;
		perm = pm.checkPermission(Manifest.permission.INTERNET, GameState.packageName);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			GameState.missingPermissions |= 1;
		}
		perm = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, GameState.packageName);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			GameState.missingPermissions |= 2;
		}
		perm = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, GameState.packageName);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			GameState.missingPermissions |= 4;
		}
		
		// Runs after the context, resources and package name are stored, so init can rely on
		// them.
		GameState.init();
		
		String adKey;
		adKey = "YOUR_AD_APP_ID";
		// Both ads are kept in GameState and started with this activity; onDestroy closes them.
		GameState.exitAd = jp.selmefen.InterstitialAd.newExitAd(adKey, jp.selmefen.Orientation.Auto);
		GameState.exitAd.start(this);
		
		adKey = "YOUR_AD_APP_ID";
		GameState.optionalAd = jp.selmefen.InterstitialAd.newOptionalAd(adKey, jp.selmefen.Orientation.Auto);
		GameState.optionalAd.start(this);

		this.renderer = new GameRenderer();
		GameView view = new GameView(this);
		view.setRenderer(this.renderer);
		setContentView(view);
		// Started last, so the loop thread runs only once the view and its renderer exist.
		updateThread.start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Teardown order: ads closed, music stopped, effects released, loop thread paused then
		// halted, receiver unregistered, overlays reset. System.exit then ends the process, so no
		// GameState static carries over to a later launch. GameRenderer also calls this method
		// directly when gameState is -1.
		System.gc();
		
		GameState.exitAd.close();
		GameState.optionalAd.close();
		SoundPlayer.stopMusic();
		SoundPlayer.releaseEffects();
		updateThread.pause();
		updateThread.halt();
		this.unregisterReceiver(DeviceStatus.batteryReceiver);
		GameState.resetOverlays();
		updateThread = null;
		System.gc();
		System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// map alternative keys onto the game's keys
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_SOFT_LEFT: 
			keyCode = KeyEvent.KEYCODE_A; 
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT: 
			keyCode = KeyEvent.KEYCODE_S;
			break;
		case KeyEvent.KEYCODE_D: 
			keyCode = KeyEvent.KEYCODE_BUTTON_R1; 
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT: 
		case KeyEvent.KEYCODE_SHIFT_RIGHT: 
		case KeyEvent.KEYCODE_DEL: 
			keyCode = KeyEvent.KEYCODE_BACK; 
			break;
		case KeyEvent.KEYCODE_SPACE: 
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER; 
			break;
		case KeyEvent.KEYCODE_ENTER: 
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER; 
			break;
		case KeyEvent.KEYCODE_BUTTON_X: 
			keyCode = KeyEvent.KEYCODE_S; 
			break;
		case KeyEvent.KEYCODE_BUTTON_Y: 
			keyCode = KeyEvent.KEYCODE_A; 
			break;
		}
		
		// Every press sets paused, even a key with no bit. Only onKeyUp clears it, once rawKeys is
		// back to zero.
		GameState.paused = true;
		int keyBit = 0;
		// Each game key owns one bit of rawKeys: DPAD_UP is 1 and DPAD_LEFT is 4, so holding both
		// gives 5. Keys not listed keep keyBit 0 and change nothing.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK: 
				keyBit = 32;
				break;
			case KeyEvent.KEYCODE_DPAD_UP: 
				keyBit = 1; 
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN: 
				keyBit = 2; 
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT: 
				keyBit = 4; 
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: 
				keyBit = 8; 
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER: 
				keyBit = 16; 
				break;
			case KeyEvent.KEYCODE_A: 
				keyBit = 64; 
				break;
			case KeyEvent.KEYCODE_S: 
				keyBit = 128; 
				break;
			case KeyEvent.KEYCODE_MENU: 
				keyBit = 4096; 
				break;
			case KeyEvent.KEYCODE_BUTTON_X: 
				keyBit = 512; 
				break;
			case KeyEvent.KEYCODE_BUTTON_Y: 
				keyBit = 256; 
				break;
			case KeyEvent.KEYCODE_BUTTON_L1: 
				keyBit = 1024;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1: 
				keyBit = 2048; 
				break;
		}
		// hitId changes only on a fresh press: auto-repeat of a held key finds its bit already
		// set. An unmapped key has keyBit 0, so the test always passes and it becomes hitId.
		if ((GameState.rawKeys & keyBit) == 0) {
			GameState.hitId = keyCode;
		}
		GameState.rawKeys |= keyBit;
		
		// The default handling gets the key as pressed: a key remapped to Back must not finish
		// the activity.
		return super.onKeyDown(event.getKeyCode(), event);  
	}
	        
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)  	        
	{  
		// Same remapping as onKeyDown, so a release clears the bit its press set. For example,
		// releasing Space clears 0x10, the bit set for DPAD_CENTER.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_SOFT_LEFT: keyCode = KeyEvent.KEYCODE_A; break;
			case KeyEvent.KEYCODE_SOFT_RIGHT: keyCode = KeyEvent.KEYCODE_S; break;
			case KeyEvent.KEYCODE_BACK: keyCode = KeyEvent.KEYCODE_BACK; break;
			case KeyEvent.KEYCODE_D: keyCode = KeyEvent.KEYCODE_BUTTON_R1; break;
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
			case KeyEvent.KEYCODE_DEL: keyCode = KeyEvent.KEYCODE_BACK; break;
			case KeyEvent.KEYCODE_SPACE: keyCode = KeyEvent.KEYCODE_DPAD_CENTER; break;
			case KeyEvent.KEYCODE_ENTER: keyCode = KeyEvent.KEYCODE_DPAD_CENTER; break;
			case KeyEvent.KEYCODE_BUTTON_X: keyCode = KeyEvent.KEYCODE_S; break;
			case KeyEvent.KEYCODE_BUTTON_Y: keyCode = KeyEvent.KEYCODE_A; break;
		}
		
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK: GameState.rawKeys &= ~0x20; break;
			case KeyEvent.KEYCODE_DPAD_UP: GameState.rawKeys &= ~1; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: GameState.rawKeys &= ~2; break;
			case KeyEvent.KEYCODE_DPAD_LEFT: GameState.rawKeys &= ~4; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: GameState.rawKeys &= ~8; break;
			case KeyEvent.KEYCODE_DPAD_CENTER: GameState.rawKeys &= ~0x10; break;
			case KeyEvent.KEYCODE_A: GameState.rawKeys &= ~0x40; break;
			case KeyEvent.KEYCODE_S: GameState.rawKeys &= ~0x80; break;
			case KeyEvent.KEYCODE_MENU: GameState.rawKeys &= ~0x1000; break;
			case KeyEvent.KEYCODE_BUTTON_X: GameState.rawKeys &= ~0x200; break;
			case KeyEvent.KEYCODE_BUTTON_Y: GameState.rawKeys &= ~0x100; break;
			case KeyEvent.KEYCODE_BUTTON_L1: GameState.rawKeys &= ~0x400; break;
			case KeyEvent.KEYCODE_BUTTON_R1: GameState.rawKeys &= ~0x800; break;
		}
		
		// With two keys held, releasing one leaves a bit set and keeps the game paused.
		if (GameState.rawKeys == 0) {
			GameState.paused = false;
		}
		
		return super.onKeyUp(keyCode, event);  
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Textures and effect players are dropped while paused. onResume reloads the effects and
		// sets changed so the renderer reloads the textures.
		SpriteRenderer.releaseAllTextures();
		this.updateThread.pause();
		SoundPlayer.pauseMusic();
		SoundPlayer.releaseEffects();
		System.gc();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
	}
 
	@Override
	public void onResume()
	{
		super.onResume();
		this.updateThread.unpause();
		SoundPlayer.resumeMusic();
		SoundPlayer.loadEffects();
		// changed makes the next onDrawFrame rerun applyViewport with the stored surface size,
		// which reloads resources and clears key state.
		GameState.changed = true;
		GameState.dirty = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
