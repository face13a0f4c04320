package jp.syvelor.android.logic1;

/**
 * One on-screen widget of GameState.widgets: GameLoopThread hit-tests it, GameRenderer draws it.
 * A new Sprite is already in its reset state.
 */
public final class Sprite
{
	public int kind;
	public boolean active;
	public int textureId;
	public int command;
	public int keyBits;

	/**
	 * Hit area. For the d-pad quadrants (kinds 1 to 4) width and height are the inner and outer
	 * radius around (left, top); for kind 30 the four are the button frame.
	 */
	public int left, top, width, height;
	/**
	 * Draw position and size; for kind 30 the size is the text scale in percent.
	 */
	public int posX, posY, drawWidth, drawHeight;
	/**
	 * Atlas frames: 0 inactive, 1 normal, 2 pressed, 3 overlay; -1 means absent. For kind 30,
	 * entries 0 and 1 are text and outline colours.
	 */
	public int[] frameU = new int[4];
	public int[] frameV = new int[4];
	public float[] color = new float[3];
	public String label;

	public boolean pressed, selected, activated, locked, enabled;
	public int touchOffsetX, touchOffsetY;

	public Sprite()
	{
		reset();
	}

	public final void reset()
	{
		kind = -1;
		active = false;
		textureId = -1;
		command = -1;
		keyBits = 0;
		setRect(0, 0, 0, 0, 0, 0, 0, 0);
		setTexture(-1, -1, -1, -1, -1, -1, -1, -1);
		label = "";
		pressed = selected = activated = locked = false;
		enabled = true;
		touchOffsetX = touchOffsetY = 0;
	}

	public final void setEvent(int kind, int active, int textureId, int command, int keyBits)
	{
		this.kind = kind;
		this.active = active != 0;
		this.textureId = textureId;
		this.command = command;
		this.keyBits = keyBits;
	}

	public final void setRect(int left, int top, int width, int height, int posX, int posY, int drawWidth, int drawHeight)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.posX = posX;
		this.posY = posY;
		this.drawWidth = drawWidth;
		this.drawHeight = drawHeight;
	}

	public final void setTexture(int u0, int v0, int u1, int v1, int u2, int v2, int u3, int v3)
	{
		frameU[0] = u0;
		frameV[0] = v0;
		frameU[1] = u1;
		frameV[1] = v1;
		frameU[2] = u2;
		frameV[2] = v2;
		frameU[3] = u3;
		frameV[3] = v3;
	}
}
