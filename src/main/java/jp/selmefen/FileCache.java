/*
 * Reads cached ad data from the app's private files: one method deserializes an object, the other
 * decodes a bitmap. Both return null when the file is missing or cannot be read, and close their
 * streams in finally.
 */
package jp.selmefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

final class FileCache
{
	public static Object loadObject(Context context, String name)
	{
        Object result = null;

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try
        {
        	fis = context.openFileInput(name);
        	ois = new ObjectInputStream(fis);
        	// The stored object is returned as is; callers cast it, so a file holding another type
        	// fails at their cast.
        	result = ois.readObject();
        }
        catch(java.io.FileNotFoundException ex)
        {
            // ファイルがない場合は出さない
        }
        catch(java.io.IOException ex)
        {
            Log.i(InterstitialAd.logTag, "load error");
        }
        catch(java.lang.ClassNotFoundException ex)
        {
            Log.i(InterstitialAd.logTag, "load error");
        }
        finally
        {
            // The object stream is closed before the file stream it wraps; a close failure is only
            // logged and does not change the result.
            if(ois != null) try{ ois.close(); }	catch(IOException ex) { Log.i(InterstitialAd.logTag, "load error"); }
            if(fis != null) try{ fis.close(); }	catch(IOException ex) { Log.i(InterstitialAd.logTag, "load error"); }
        }

        return result;
	}

	public static Bitmap loadBitmap(Context context, String name)
	{
        Bitmap result = null;

        FileInputStream fis = null;

        try
        {
        	fis = context.openFileInput(name);
            result = BitmapFactory.decodeStream(fis);
        }
        catch(java.io.FileNotFoundException ex)
        {
            // ファイルがない場合は出さない
        }
        finally
        {
            if(fis != null) try{ fis.close(); }	catch(IOException ex) { Log.i(InterstitialAd.logTag, "load error"); }
        }

        return result;
	}
}
