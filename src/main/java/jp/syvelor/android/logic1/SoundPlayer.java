/*
 * Plays music and sound effects with MediaPlayer, all in static state. musicPlayers[0] holds the
 * current track, built from raw resource "z" plus id. The first seven effectPlayers slots hold
 * effects matched through seIds. Volumes are steps 0 to 7 into volumeTable, set by setVolumes:
 * index 0 is music, 1 is effects. Every MediaPlayer call sits in a catch-all, so a missing
 * resource or a player in the wrong state is ignored. The activity calls loadEffects on resume and
 * releaseEffects on pause.
 */
package jp.syvelor.android.logic1;

import android.media.MediaPlayer;

final class SoundPlayer
{
	private static MediaPlayer[] musicPlayers = new MediaPlayer[2];
	private static MediaPlayer[] effectPlayers = new MediaPlayer[16];
	private static boolean musicPrepared = false;
	public static int currentMusicId = -1;
	public static boolean musicPlaying = false;
	public static boolean musicPaused = false;
	private static int[] volumes = new int[2];
	public static boolean initialized = false;

	/**
	 * Maps a volume step to a percent: step 4 gives 50, so setVolume gets 0.5.
	 */
	public static final int[] volumeTable = { 0, 8, 21, 39, 50, 66, 83, 100 };
	public static byte[] seIds;

	static 
	{
		seIds = new byte[] { 1, 2, 3, 4, 5, 6, 7, 6 };
	}

	public static void loadEffects()
	{
		if (!initialized)
		{
			for (int i = 0; i < 7; i++)
			{
				try {
					// Effect i loads from raw resource "se" plus seIds[i] formatted by
					// GameUtil.formatThreeDigits. An exception leaves that slot as it was.
					int resId = GameState.resources.getIdentifier(
						"se" + GameUtil.formatThreeDigits(seIds[i]), "raw", GameState.packageName);
					effectPlayers[i] = MediaPlayer.create(GameState.appContext, resId);
				} catch (Exception ex) {}
			}
			// Guards against loading twice; releaseEffects clears it so the next resume reloads.
			initialized = true;
		}
	}
	
	public static void playEffect(int id)
	{
		// Effects play only when loaded and when the effect step is not 0. id is matched against
		// seIds, so it is the sound number, not the slot: id 3 plays slot 2.
		if (volumeTable[volumes[1]] != 0 && initialized) {  
			int index = -1;
			for (int i = 0; i < 7; i++) {
				if (seIds[i] == id) {
					index = i;
					break;
				}
			}

			if (index != -1) {
				try {
					effectPlayers[index].setVolume(
						volumeTable[volumes[1]] / 100.0F, 
						volumeTable[volumes[1]] / 100.0F);
					effectPlayers[index].setLooping(false);
					// Rewinding means replaying an effect that is already sounding restarts it on
					// the same player.
					effectPlayers[index].seekTo(0);
					effectPlayers[index].start();
				} catch (Exception ex) {}
			}
		}
	}

	public static void releaseEffects()
	{
		if (initialized) {
			initialized = false;
			for (int i = 0; i < 7; i++) {
				try {
					// pause throws for a player that was never started; it is released all the same.
					try { effectPlayers[i].pause(); } catch (Exception ex) {}
					effectPlayers[i].release();
					effectPlayers[i] = null;
				} catch (Exception ex) {}
			}
		}
	}

	public static void playMusic(int id) {
		
		int volume = volumeTable[volumes[0]];
		
		// Any prepared track is stopped and released before a new one is made, so at most one
		// music player exists.
		if (musicPrepared) {
			stopMusic();
		}
		prepareMusic(id);
		
		try 
		{
		    musicPlayers[0].setVolume(volume / 100.0F, volume / 100.0F);
			musicPlayers[0].setLooping(true);
			musicPlayers[0].seekTo(0);
			musicPlayers[0].start();	
			
		    currentMusicId = id;
		    musicPlaying = true;
		    musicPaused = false;
	    } 
	    catch (Exception ex) 
	    {
	    	currentMusicId = -1;
		    musicPlaying = false;
	    }
	}

	public static void playMusicFrom(int id, int time)
	{
		if (musicPrepared) {
			stopMusic();
		}
		prepareMusic(id);
		
		try 
		{
		    // Starts muted at time milliseconds; setMusicVolume or restartMusic must raise the
		    // volume.
		    musicPlayers[0].setVolume(0.0F, 0.0F);
			musicPlayers[0].setLooping(true);
			musicPlayers[0].seekTo(time);
			musicPlayers[0].start();	
			
		    currentMusicId = id;
		    musicPlaying = true;
		    musicPaused = false;
	    } 
	    catch (Exception ex) 
	    {
	    	currentMusicId = -1;
		    musicPlaying = false;
	    }
	}
	
	public static void playMusicOnce(int id) 
	{  
		int volume = volumeTable[volumes[0]];
		
		if (musicPrepared) 
		{
			stopMusic();
		}
		prepareMusic(id);
		
		try 
		{
		    musicPlayers[0].setVolume(volume / 100.0F, volume / 100.0F);

			musicPlayers[0].setLooping(false);
			musicPlayers[0].seekTo(0);
			musicPlayers[0].start();	
			
		    currentMusicId = id;
		    // musicPlaying stays false, so pauseMusic and resumeMusic leave a one-shot track
		    // alone.
		    musicPlaying = false;
		    musicPaused = false;	    
	    } 
	    catch (Exception ex) 
	    {
	    	currentMusicId = -1;
		    musicPlaying = false;
	    }
	}
	
	public static void stopMusic() {  
		try {
	        musicPlayers[0].pause();
	        musicPlayers[0].release();
	        musicPlayers[0] = null;
        } catch (Exception ex) {}

        musicPrepared = false;
        musicPaused = false;
        currentMusicId = -1;
	}

	public static void pauseMusic() {  
		// Only a looping track that is playing gets paused; resumeMusic acts only after this set
		// musicPaused.
		if ((currentMusicId != -1) && musicPlaying) 
		{
			try {
				musicPaused = true;
                musicPlayers[0].pause(); 
            } catch (Exception ex) {}
		}
	}

	public static void resumeMusic() {
		if ((currentMusicId != -1) && musicPlaying && (musicPaused)) 
		{
			musicPaused = false;
			try {
				musicPlayers[0].start();
			} catch (Exception ex) {}
		}
	}  
	
	public static void restartMusic(int volume) {  
		// Stores the new music step and applies it by pausing, setting the volume and starting,
		// which also starts a paused track.
		volumes[0] = volume;
		int v = volumeTable[volumes[0]];
		
		try 
		{
			musicPlayers[0].pause();
			musicPlayers[0].setVolume(v / 100.0F, v / 100.0F);
					
			musicPlayers[0].start();	
		    
	    }
		catch (Exception ex) {}
	}
	
	public static void setMusicVolume(int percent) {  
		// percent scales the stored step's volume: step 4 (50) at 60 percent gives 30, so
		// setVolume(0.3).
		int volume = volumeTable[volumes[0]] * percent / 100;
		
		try 
		{
		    musicPlayers[0].setVolume(volume / 100.0F, volume / 100.0F);
	    } 
	    catch (Exception ex) 
	    {
	    }
	}

	public static void setVolumes(int bgmVol, int seVol)
	{
		volumes[0] = bgmVol;
		volumes[1] = seVol;
	}
	
	private static void prepareMusic(int id)
	{
		try 
		{
			int resId = GameState.resources.getIdentifier("z" + id, "raw", GameState.packageName);
			musicPlayers[0] = MediaPlayer.create(GameState.appContext, resId);
        } catch (Exception ex) {}
		
		// Set even when creation failed, so the next play still calls stopMusic first.
		musicPrepared = true;
	}	
}
