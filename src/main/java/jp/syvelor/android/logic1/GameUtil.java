/*
 * Helpers shared by the game: random numbers, fixed-width number formatting, posting ads to the UI
 * thread, held-direction polling with auto-repeat, and reading and writing the 512-byte save file
 * SAMPLEGAMES/LOGIC1.save under external storage. The save functions move GameState.saveBuffer to
 * and from that file. pollHeldKey reads the hit id and keyState that the loop thread sets.
 */
package jp.syvelor.android.logic1;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

//--------------------------------------------------------------------------------------------------------------------
final class GameUtil {
//--------------------------------------------------------------------------------------------------------------------
public static final int SAVE_FILE_SIZE = 512;

// Random number generator
private static Random random = new Random();

private static int holdCount = 0;
private static short[] shortBuffer = new short[2];

//--------------------------------------------------------------------------------------------------------------------
public static int nextRandom() {
	// Returns a value from 0 to 16777215, which is 24 bits.
	return( random.nextInt(0x1000000) ); // 16777216
}

private static final String[] hexDigits = {
	"0", "1", "2", "3", "4", "5", "6", "7",
	"8", "9", "A", "B", "C", "D", "E", "F" };

public static String formatThreeDigits(int n) { // With zero-padding
	// Pads to three digits: 7 gives 007, 42 gives 042, and 100 or more is returned unchanged.
	return (n >= 100 ? "" + n : n >= 10 ? "0" + n : "00" + n);
}

public static String toHexString(int n) { // 4-digit hexadecimal
	// Only the low 16 bits are shown: 0x1A3F gives 1A3F, and any higher bits are dropped.
	String str = hexDigits[(n & 0xF000) >> 12] +
		hexDigits[(n & 0x0F00) >> 8] +
		hexDigits[(n & 0x00F0) >> 4] +
		hexDigits[n & 0x000F];
	return( str );
}

private static long startTime;

public static void showExitAd() {
	// The ad is shown from the activity's UI thread rather than the caller's.
	GameState.gameActivity.runOnUiThread( new ExitAdTask() );
}

public static void showOptionalAd() {
	GameState.gameActivity.runOnUiThread( new OptionalAdTask() );
}

// Mark the current time
public static void markTime() {
	startTime = System.currentTimeMillis();
}

// Returns the direction command (19-22) that was hit, repeating while the key is held; 0 if none
public static int pollHeldKey() {
	int iRetVal;

	// Directions are checked in the order 19, 20, 21, 22, and one holdCount is shared by all four.
	// A fresh hit resets the count. A held bit first repeats on the 21st call (20 or more and
	// divisible by 3), then on every third call. A pending hit for a later direction is not
	// consumed while an earlier bit is held.
	if (GameState.consumeHit(19)) {
		iRetVal = 19;
		holdCount = 0;
	} else if ((GameState.keyState & 1) != 0) {
		// Auto-repeat every 3 calls once held for 20 calls
		holdCount++;
		if (holdCount >= 20) {
			if ((holdCount % 3) == 0) {
				iRetVal = 19;
			} else {
				iRetVal = 0;
			}
		} else {
			iRetVal = 0;
		}
	} else if (GameState.consumeHit(20)) {
		holdCount = 0;
		iRetVal = 20;
	} else if ((GameState.keyState & 2) != 0) {
		holdCount++;
		if (holdCount >= 20) {
			if ((holdCount % 3) == 0) {
				iRetVal = 20;
			} else {
				iRetVal = 0;
			}
		} else {
			iRetVal = 0;
		}
	} else if (GameState.consumeHit(21)) {
		holdCount = 0;
		iRetVal = 21;
	} else if ((GameState.keyState & 4) != 0) {
		holdCount++;
		if (holdCount >= 20) {
			if ((holdCount % 3) == 0) {
				iRetVal = 21;
			} else {
				iRetVal = 0;
			}
		} else {
			iRetVal = 0;
		}
	} else if (GameState.consumeHit(22)) {
		holdCount = 0;
		iRetVal = 22;
	} else if ((GameState.keyState & 8) != 0) {
		holdCount++;
		if (holdCount >= 20) {
			if ((holdCount % 3) == 0) {
				iRetVal = 22;
			} else {
				iRetVal = 0;
			}
		} else {
			iRetVal = 0;
		}
	} else {
		iRetVal = 0;
		holdCount = 0;
	}

	return iRetVal;
}

// Reads the save file into saveBuffer[]
// 1:Old-format data 0:Read success -1:File is missing or broken
public static int readSaveState() {
	int iRetVal;
	int iDataSize;

	iDataSize = SAVE_FILE_SIZE;
	String strFileName = Environment.getExternalStorageDirectory() + "/SAMPLEGAMES/LOGIC1.save";
	try {
		File flWork = new File( strFileName );
		// File.length gives 0 for a missing file, so that case becomes -1; a length of 341 bytes
		// marks old-format data.
		if (flWork.length() == iDataSize) {
			iRetVal = 0;
		} else if (flWork.length() == 341) {
			iRetVal = 1;
		} else {
			iRetVal = -1;
		}
	} catch(Exception e) {
		iRetVal = -1;
	}

	if (iRetVal != -1) {
		FileInputStream fisInner = null;
		try {
			fisInner = new FileInputStream(strFileName);
			// A single read call: a 341-byte file fills only that many bytes, leaving the rest of
			// the first 512 as they were.
			fisInner.read(GameState.saveBuffer, 0, iDataSize);
			fisInner.close();
		} catch(Exception ex) {
			// File is broken
			iRetVal = -1;
			if (fisInner != null) {
				try { fisInner.close(); } catch(Exception e) {}
			}
		}
	}

	// A first byte of 100 marks old-format data
	if (iRetVal >= 0 && GameState.saveBuffer[0] == 100) {
		iRetVal = 1;
	}

	return( iRetVal );
}

public static boolean writeSaveState() {
	int iWriteLength;
	boolean bIoSuccess = false;

	iWriteLength = SAVE_FILE_SIZE;
	String strDirectoryName = Environment.getExternalStorageDirectory() + "/SAMPLEGAMES/";
	String strFileName = strDirectoryName + "LOGIC1.save";
	try {
		File fDirectory = new File( strDirectoryName );
		// A failure to create the directory is ignored; the write below then reports it.
		fDirectory.mkdir();
	} catch(Exception ex) {
	}

	bIoSuccess = true;
	FileOutputStream fosInner = null;
	try {
		fosInner = new FileOutputStream(strFileName);
		// Writes the first 512 of the buffer's 1024 bytes.
		fosInner.write(GameState.saveBuffer, 0, iWriteLength);
		fosInner.close();
	} catch(Exception ex) {
		// Failed to save
		bIoSuccess = false;
		if (fosInner != null) {
			try { fosInner.close(); } catch(Exception e) {}
		}
	}

	return( bIoSuccess );
}
}
