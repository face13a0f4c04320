/*
 * Drives the game once per GL frame. The surface size sets a viewport scaled from a 480-unit
 * width. Each frame then clears the screen, updates the frame-time history, runs the update for
 * the current gameState, and draws the bottom panel and widget sprites. Setting GameState.changed
 * or loading makes the next frame rerun applyViewport with the stored size, which also reloads
 * resources and clears key state. onSurfaceCreated stores the GL handle and initialises
 * SpriteRenderer before any viewport or frame work.
 */
package jp.syvelor.android.logic1;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders on a virtual 480-wide portrait canvas and keeps a frame-rate estimate in
 * GameState.renderFps.
 */
public final class GameRenderer implements GLSurfaceView.Renderer
{
	private long lastFrameTime;
	private static final int FRAME_HISTORY_SIZE = 32;
	/**
	 * Ring buffer of the last 32 frame intervals in milliseconds, indexed by elapsedTicks mod 32.
	 */
	private int[] frameTimes = new int[FRAME_HISTORY_SIZE];
	private String label = new String();

	public GameRenderer()
	{
		GameState.elapsedTicks = 0;
		GameState.renderFps = 0;
		this.lastFrameTime = System.currentTimeMillis();
		GameUtil.markTime();
	}

	private static void applyViewport(GL10 gl, int width, int height)
	{
		GameState.surfaceWidth = width;
		GameState.surfaceHeight = height;
		
		SpriteRenderer.scale = width / 480.0f;
		// Height in 480-wide units, rounded up. For a 720×1280 surface, 614400 / 720 is 853
		// remainder 240, so it becomes 854.
		GameState.screenHeight = height * 480 / width;
		if ((height * 480) % width != 0) {
			GameState.screenHeight++;
		}
		SpriteRenderer.offsetX = 0;
		SpriteRenderer.offsetY = 0;
		// The same ratio as SpriteRenderer.scale, in thousandths: a width of 720 gives 1500.
		GameState.scale = width * 1000 / 480;

		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glViewport(0, 0, GameState.surfaceWidth, GameState.surfaceHeight);

		// Bottom set to the height and top to 0 put the origin at the top-left with y growing
		// downward, in surface pixels.
		gl.glOrthof(
			0.0f,
			(float)GameState.surfaceWidth,
			(float)GameState.surfaceHeight,
			0.0f,
			10.0f,
			-10.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		DeviceStatus.updateDeviceStatus();
		
		// The first viewport applied while gameState is still 0 resets GameFlow and enters state
		// 1. Later calls leave the state alone.
		if (GameState.gameState == 0)
		{
			GameFlow.resetState();
			GameState.gameState = 1;
		}
		
		if (GameState.changed)
		{
			GameState.changed = false;
			SpriteRenderer.reloadResources();
		}
		
		System.gc();
	}

	@Override
	public final void onDrawFrame(GL10 gl)
	{
		// changed forces loading, and loading reruns applyViewport with the last stored size.
		// applyViewport clears changed, so each request runs once.
		if (GameState.changed) {
			GameState.loading = true;
		}
		if (GameState.loading)
		{
			GameState.loading = false;
			applyViewport(gl, GameState.surfaceWidth, GameState.surfaceHeight);
			GameState.clearKeyState();
		}
		
		if (GameState.dirty)
		{
			GameState.dirty = false;
		}
		
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		int targetTime = 0 - (int)(System.currentTimeMillis() - this.lastFrameTime);
		if (targetTime > 10)
		{
			targetTime -= 4;
			long sleepTime = targetTime;
			try {
				Thread.sleep(sleepTime);
			}
			catch(InterruptedException iex) {
			}
		}
		while (System.currentTimeMillis() < this.lastFrameTime + 0L)
		{}

		// average frame time over the last frames
		int eachInterval = 0;
		for (int i = 0 ; i < FRAME_HISTORY_SIZE ; i++) {
			eachInterval += this.frameTimes[i];
		}
		int avgInterval = eachInterval / FRAME_HISTORY_SIZE;
		// renderFps is recomputed once every 32 frames, on ticks 31, 63 and so on. An average of
		// 16 ms gives 1000 / 16 = 62. Until the buffer fills, its zeros pull the average down.
		if ((GameState.elapsedTicks % FRAME_HISTORY_SIZE) == (FRAME_HISTORY_SIZE - 1)) {
			if (avgInterval > 0) {
				GameState.renderFps = 1000 / avgInterval;
			} else {
				GameState.renderFps = 0;
			}
		}
		// The slot is written after the average is taken, so this interval first counts in the
		// next frame's average.
		this.frameTimes[GameState.elapsedTicks % FRAME_HISTORY_SIZE] = (int)(System.currentTimeMillis() - this.lastFrameTime);
		this.lastFrameTime = System.currentTimeMillis();
		// Blend, alpha and colour go back to defaults before the update, so no state leaks in from
		// the last frame.
		SpriteRenderer.setDefaultBlend();
		SpriteRenderer.resetAlpha();
		SpriteRenderer.setColor(1.0f, 1.0f, 1.0f);

		// -1 tears down the activity, 1 runs GameFlow, and 2 and 3 run the stage and stage-clear
		// updates; any other value updates nothing.
		switch(GameState.gameState)
		{
			case -1:
			{
				GameState.gameActivity.onDestroy();
				return;
			}
			case 1:
			{
				GameFlow.update();
				break;
			}
			case 2:
			{
				StageScreen.updateStage();
				break;
			}
			case 3:
			{
				StageScreen.updateStageClear();
				break;
			}
		}

		if (GameState.gameState != -1)
		{
			// If the update set loading again, overlay drawing is skipped this frame and
			// applyViewport runs on the next one.
			if (GameState.loading)
			{}
			else
			{
				SpriteRenderer.setDefaultBlend();
				SpriteRenderer.resetAlpha();
				
				// The panel and widgets are drawn in every state except GameFlow state 0 within
				// game state 1.
				if (!(GameState.gameState == 1) || 
						!(GameFlow.state == 0)) {
					// A 480×184 panel from texture 3, anchored to the bottom: on an 854-unit
					// screen it starts at y 670.
					SpriteRenderer.drawTexturedRect(3, 0.0f, GameState.screenHeight - 184, 480.0f, 184.0f, 0.0f, 320.0f);

					// Assumes every entry of widgets is non-null.
					for (int i = 0 ; i < GameState.WIDGET_MAX ; i++)
					{
						Sprite s = GameState.widgets[i];
						int spriteFrame = s.pressed ? 2 : 1;
						// animFrame flips every 50 ms: GameState.now() % 100 below 50 gives 0,
						// otherwise 1.
						int animFrame = (int) ((GameState.now() % 100L) / 50);
						// Kinds -1, 20 and 21 are not drawn here. Kind 30 is drawn as a button
						// with cached text; other kinds are drawn as texture frames.
						if (!(s.kind == -1 || s.kind == 20 || s.kind == 21))
						{
							if (s.kind == 30)
							{
								if (s.selected) {
									SpriteRenderer.drawButton(s.left, s.top, s.width, s.height, animFrame == 0 ? 8 : 0x65, 0.95f);
									SpriteRenderer.drawCachedText(s.posX, s.posY, s.label, s.frameU[0], s.frameV[0], s.drawWidth, s.drawHeight);
								}
								else if (s.active) {
									SpriteRenderer.drawButton(s.left, s.top, s.width, s.height, 8, 0.95f);
									SpriteRenderer.drawCachedText(s.posX, s.posY, s.label, s.frameU[0], s.frameV[0], s.drawWidth, s.drawHeight);
								}
								else {
									SpriteRenderer.drawButton(s.left, s.top, s.width, s.height, 0x64, 0.95f);
									SpriteRenderer.drawCachedText(s.posX, s.posY, s.label, s.frameU[1], s.frameV[1], s.drawWidth, s.drawHeight);
								}
							}
							else if (!s.active) {
								// A -1 in frameU or frameV marks a missing frame, and a negative
								// textureId a missing texture; either one skips the draw.
								if ((s.frameU[0] != -1) && (s.frameV[0] != -1) && (s.textureId >= 0)) {
									SpriteRenderer.drawTexturedRect(s.textureId, s.posX, s.posY, s.drawWidth, s.drawHeight, s.frameU[0], s.frameV[0]);
								}
							}
							else {
								if (s.kind == 10) {
									if (s.selected) {
										spriteFrame = 2;
									}
									SpriteRenderer.setColor(s.color[0], s.color[1], s.color[2]);
									SpriteRenderer.setAlpha(1.0f);
									SpriteRenderer.fillRect(s.posX + 30, s.posY + 12, 18.0f, 18.0f);
									SpriteRenderer.setColor(1.0f, 1.0f, 1.0f);
								}
								if ((s.frameU[spriteFrame] != -1) && (s.frameV[spriteFrame] != -1) && (s.textureId >= 0)) {
									SpriteRenderer.drawTexturedRect(s.textureId, s.posX, s.posY, s.drawWidth, s.drawHeight, s.frameU[spriteFrame], s.frameV[spriteFrame]);
									// Frame 3, when present, is drawn over the base frame with the
									// same texture.
									if ((s.frameU[3] != -1) && (s.frameV[3] != -1)) {
										SpriteRenderer.drawTexturedRect(s.textureId, s.posX, s.posY, s.drawWidth, s.drawHeight, s.frameU[3], s.frameV[3]);
									}
									if ((s.kind == 10) && s.selected) {
										// Alpha is 0.65 + 0.25 × wobbleValues[1], for example
										// 0.775 when that value is 0.5.
										SpriteRenderer.setAlpha(0.65f + GameState.wobbleValues[1] * 0.25f);
										SpriteRenderer.drawTexturedRect(11, s.posX, s.posY, s.drawWidth, s.drawHeight, 60.0f, 120.0f);
										SpriteRenderer.setAlpha(1.0f);
									}
								}
							}
						}
					}

					// The queued sprite draws are submitted once, after all widgets.
					SpriteRenderer.flushDrawQueue();
				}
			}
			
			gl.glDisable(GL10.GL_BLEND);
			// elapsedTicks advances only for frames that do not end the activity, and it also
			// picks the frameTimes slot.
			GameState.elapsedTicks++;
			GameUtil.markTime();
		}
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Only portrait sizes are applied; a landscape size is ignored and the previous viewport
		// is kept.
		if (height > width) {
			applyViewport(gl, width, height);
		}
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GameState.gl = gl;
	
		String version = gl.glGetString(GL10.GL_VERSION);
		GameState.ready = false;
		if (version.contains("1.1")) {
			GameState.ready = true;
		}
		
		SpriteRenderer.init(gl);

		SpriteRenderer.loadDrawableTexture("number", 2);
	}
}
