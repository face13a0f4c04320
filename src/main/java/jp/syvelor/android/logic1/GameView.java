/*
 * Full-screen GL view. Its touch handler records each event's raw screen position in pixels in
 * GameState and tracks whether a finger is down; a new press also clears hitLatched. Every touch
 * event is consumed.
 */
package jp.syvelor.android.logic1;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public final class GameView extends GLSurfaceView
{
	public GameView(Context context)
	{
		super(context);
		this.setFocusable(true);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		int type = event.getAction();

		GameState.touchX = (int)event.getRawX();
		GameState.touchY = (int)event.getRawY();

		if (type == MotionEvent.ACTION_DOWN)
		{
			GameState.touching = true;
			GameState.hitLatched = false;
		}
		else if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_CANCEL)
		{
			GameState.touching = false;
		}

		return true;
	}
}
