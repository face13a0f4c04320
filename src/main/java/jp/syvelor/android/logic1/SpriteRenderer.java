/*
 * Draws the game's 2D graphics through an OpenGL ES 1.x context: solid and gradient quads,
 * textured atlas regions, a rotated sprite, nine-patch buttons, sprite-font numbers and strings,
 * and cached anti-aliased text. Every quad goes through shared scratch arrays and direct buffers,
 * which are refilled per call. It is then drawn as a four-vertex triangle strip with client states
 * enabled only for that draw. Shared static state (scale, offsets, color, alpha, filter flag,
 * texture table) is read by all draw calls, so init must run before anything else. Text is
 * rasterized once into slots on two layer canvases, queued with its position, and drawn by
 * flushDrawQueue, which re-uploads the layers as textures 6 and 7 when new text was added.
 * releaseAllTextures marks the renderer for a rebuild that reloadResources carries out.
 */
package jp.syvelor.android.logic1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

// =============================================================================
// SpriteRenderer — OpenGL ES 1.x 2D drawing
// Colored and textured quads, cached text and UI widget drawing
// =============================================================================

public final class SpriteRenderer {
    /**
     * Set by init; every draw and texture method calls through it, so init must run before any of
     * them.
     */
    private static GL10 gl; // OpenGL ES 1.0 context

    // ---------- Quad rendering ----------
    private static Hashtable vertexArrays  = new Hashtable();
    /**
     * Scratch float arrays and direct buffers keyed by element count (8, 12, 16 or 24); one
     * instance per size is shared by all draws, so each draw overwrites what the previous one left
     * and must hand its data to GL before the next draw fills it.
     */
    private static Hashtable colorArrays   = new Hashtable();
    private static Hashtable uvArrays      = new Hashtable();
    private static Hashtable vertexBuffers = new Hashtable();
    private static Hashtable colorBuffers  = new Hashtable();
    private static Hashtable uvBuffers     = new Hashtable();

    // ---------- Button gradient colors ----------
    private static final float[][] gradientColors = {
        new float[] { 0.19f, 0.19f, 0.19f, 0.06f, 0.06f, 0.06f },
        new float[] { 0.06f, 0.06f, 0.5f,  0.0f,  0.0f,  0.1f  },
        new float[] { 0.28f, 0.16f, 0.08f, 0.08f, 0.05f, 0.02f },
        new float[] { 0.03f, 0.3f,  0.05f, 0.0f,  0.06f, 0.0f  },
        new float[] { 0.3f,  0.18f, 0.52f, 0.1f,  0.04f, 0.16f },
        new float[] { 0.48f, 0.24f, 0.08f, 0.14f, 0.07f, 0.02f },
        new float[] { 0.54f, 0.12f, 0.12f, 0.16f, 0.07f, 0.07f },
        new float[] { 0.56f, 0.32f, 0.37f, 0.14f, 0.03f, 0.09f },
        new float[] { 0.18f, 0.28f, 0.76f, 0.07f, 0.12f, 0.19f },
        new float[] { 0.04f, 0.04f, 0.36f, 0.0f,  0.0f,  0.08f },
        new float[] { 0.2f,  0.2f,  0.2f,  0.2f,  0.2f,  0.2f  },
        new float[] { 0.08f, 0.12f, 0.48f, 0.08f, 0.12f, 0.48f },
        new float[] { 0.02f, 0.26f, 0.05f, 0.02f, 0.26f, 0.05f },
        new float[] { 0.02f, 0.14f, 0.02f, 0.02f, 0.14f, 0.02f }
    };

    private static final float[][] palette = {
        { 0.0f, 0.0f, 0.0f }, { 0.172f, 0.247f, 0.176f },
        { 0.369f, 0.6f, 0.635f }, { 0.133f, 0.105f, 0.181f }
    };

    // ---------- Shared draw state ----------
    private static int[]   sourceRect;
    /**
     * Fixed-point copy of alpha with 65536 standing for 1.0, kept in step by setAlpha and
     * resetAlpha.
     */
    private static int     fixedAlpha = 65536;
    /**
     * Written into the alpha channel of every vertex by the colored and textured quad draws.
     */
    private static float   alpha = 1.0f;
    /**
     * Holds the current alpha while flushDrawQueue applies each queued item's own alpha.
     */
    private static float   savedAlpha = 1.0f;
    /**
     * Fixed-point tint, 65536 per channel meaning full intensity; resetTint is the white value
     * drawButton restores after its frame.
     */
    private static int[]   fixedTint  = { 65536, 65536, 65536 };
    private static int[]   resetTint  = { 65536, 65536, 65536 };
    /**
     * RGB copied into every vertex of the colored and textured quads; under GL's default texture
     * environment the texture color is multiplied by it.
     */
    private static float[] color = { 1.0f, 1.0f, 1.0f };
    private static float[] defaultColor = { 1.0f, 1.0f, 1.0f };
    /**
     * Scratch for the rotated sprite's pivot in screen units.
     */
    private static float[] center = new float[2];
    /**
     * Normalized texture coordinates of the most recent textured draw; each textured draw
     * overwrites them.
     */
    public  static float   uOffset, vOffset, uSize, vSize;

    /**
     * Logical coordinates map to screen as offset + coordinate * scale; with scale 1.5 and offsetX
     * 20, x = 100 lands at 170.
     */
    public  static float   scale;
    public  static int     offsetX, offsetY;
    private static int     blendMode;
    /**
     * Alpha from 0 to 255 stored with each queued text draw; 0 makes queueDraw drop the draw, and
     * clearTextCache sets it to 255.
     */
    public  static int     drawAlpha;

    // ---------- Texture management ----------
    public  static int[]   textureIds  = new int[320];
    /**
     * Pixel sizes per texture index, used as divisors when pixel regions are turned into texture
     * coordinates, so a region may only be drawn from an index that has been loaded; release sets
     * them back to 0.
     */
    public  static float[] textureWidths  = new float[320];
    public  static float[] textureHeights = new float[320];
    public  static int     batteryIconIndex = 9;
    public  static int     mode       = 0;

    /**
     * Created by init; measures text to choose a cache slot size and rasterizes text into the
     * layer canvases, and drawCachedText changes its color and alpha as it works.
     */
    public  static Paint   paint;

    // ---------- Text cache ----------
    private static int[][] textSlots = new int[84][3];
    /**
     * Per slot: textSlots holds a used flag, text color and outline color, and slotTexts the
     * string. Slots 0 to 39 are 128 px cells and 40 to 61 are 256 px cells on layer 0; 62 and up
     * are full rows on layer 1.
     */
    private static String[] slotTexts = new String[84];
    /**
     * Up to 128 pending text draws: [0] slot index or -1 when free, [1] and [2] position, [3] and
     * [4] offsets at queue time, [5] alpha, [6] and [7] scale in percent.
     */
    private static int[][] drawQueue = new int[128][8];
    /**
     * Set when text is rasterized into a layer canvas; flushDrawQueue then uploads both layers
     * once and clears it.
     */
    private static boolean dirty;

    /**
     * Set by releaseAllTextures and consumed by reloadResources, which reloads textures only while
     * it is true.
     */
    public  static boolean needsReset = false;

    public static boolean linearFilter = true;

    /**
     * Decode options shared by loadDrawableTexture.
     */
    private static final BitmapFactory.Options bitmapOptions;

    static {
        sourceRect   = new int[4];
        dirty        = false;
        needsReset   = false;
        linearFilter = true;
        bitmapOptions = new BitmapFactory.Options();
        // Without density scaling the decoded bitmap keeps the file's pixel size, so the pixel
        // coordinates used for atlas regions stay valid on every screen density.
        bitmapOptions.inScaled = false;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    // =========================================================================
    // Linear Filtering
    // =========================================================================
 
    // Textures are magnified with GL_LINEAR (smooth scaling)
    public static final void enableLinearFilter() {
        // Read by every textured draw, which sets GL_TEXTURE_MAG_FILTER on the bound texture right
        // before drawing; the min filter stays GL_LINEAR from load time.
        linearFilter = true;
    }

    // Textures are magnified with GL_NEAREST (pixel-perfect scaling)
    public static final void disableLinearFilter() {
        linearFilter = false;
    }

    // =========================================================================
    // Buffer / Array helpers
    // =========================================================================

    private static float[] obtainVertexArray(int size) {
        // Returns the one array cached for this length, creating it on first request; old values
        // remain, so callers overwrite every element.
        float[] vertexBuffer;
        if (vertexArrays.containsKey(size)) {
            vertexBuffer = (float[]) vertexArrays.get(size);
        } else {
            vertexBuffer = new float[size];
            vertexArrays.put(size, vertexBuffer);
        }
        return vertexBuffer;
    }
 
    private static float[] obtainColorArray(int size) {
        float[] colorBuffer;
        if (colorArrays.containsKey(size)) {
            colorBuffer = (float[]) colorArrays.get(size);
        } else {
            colorBuffer = new float[size];
            colorArrays.put(size, colorBuffer);
        }
        return colorBuffer;
    }
 
    /**
     * The UV array always holds four (u, v) pairs, one per quad corner, so a single size-8 entry
     * serves every textured draw.
     */
    private static float[] obtainUvArray() {
        int key = 8;
        float[] uvBuffer;
        if (uvArrays.containsKey(key)) {
            uvBuffer = (float[]) uvArrays.get(key);
        } else {
            uvBuffer = new float[key];
            uvArrays.put(key, uvBuffer);
        }
        return uvBuffer;
    }

    /**
     * GL reads vertex data from native memory, so the buffer is direct, in native byte order and 4
     * bytes per float; position 0 makes GL start at the first element.
     */
    private static FloatBuffer createFloatBuffer(float[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(data);
        floatBuffer.position(0);
        return floatBuffer;
    }

    /**
     * clear resets position and limit to the full capacity, which equals data.length for a buffer
     * cached under that length, so put always fits; position(0) rewinds it for GL.
     */
    private static FloatBuffer cachedVertexBuffer(float[] data) {
        FloatBuffer buffer;
        if (vertexBuffers.containsKey(data.length)) {
            buffer = (FloatBuffer) vertexBuffers.get(data.length);
            buffer.clear();
            buffer.put(data);
            buffer.position(0);
        } else {
            buffer = createFloatBuffer(data);
            vertexBuffers.put(data.length, buffer);
        }
        return buffer;
    }

    private static FloatBuffer cachedColorBuffer(float[] data) {
        FloatBuffer buffer;
        if (colorBuffers.containsKey(data.length)) {
            buffer = (FloatBuffer) colorBuffers.get(data.length);
            buffer.clear();
            buffer.put(data);
            buffer.position(0);
        } else {
            buffer = createFloatBuffer(data);
            colorBuffers.put(data.length, buffer);
        }
        return buffer;
    }

    private static FloatBuffer cachedUvBuffer(float[] data) {
        FloatBuffer buffer;
        if (uvBuffers.containsKey(data.length)) {
            buffer = (FloatBuffer) uvBuffers.get(data.length);
            buffer.clear();
            buffer.put(data);
            buffer.position(0);
        } else {
            buffer = createFloatBuffer(data);
            uvBuffers.put(data.length, buffer);
        }
        return buffer;
    }

    // =========================================================================
    // Drawing primitives
    // =========================================================================

    public static final void setColor(float r, float g, float b) {
        // Stays in effect for every later quad until changed; setTint also writes here.
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }
 
    // Fills a solid color rectangle
    public static final void fillRect(float x, float y, float w, float h) {
        // 8 floats hold four (x, y) corners; 16 floats hold four RGBA colors.
        float[] vertices = obtainVertexArray(8);
        float[] colors = obtainColorArray(16);
 
        // Quad vertices (Bottom-Left, Bottom-Right, Top-Left, Top-Right)
        vertices[0] = offsetX + scale * x;
        // Corner order is (x, y+h), (x+w, y+h), (x, y), (x+w, y); as a triangle strip this covers
        // the rectangle with two triangles.
        vertices[1] = offsetY + (y + h) * scale;
        vertices[2] = offsetX + (x + w) * scale;
        vertices[3] = offsetY + (y + h) * scale;
        vertices[4] = offsetX + scale * x;
        vertices[5] = offsetY + scale * y;
        vertices[6] = offsetX + (x + w) * scale;
        vertices[7] = offsetY + scale * y;
 
        // The three i++ in the body plus the loop's own i++ advance by four, so passes run at i =
        // 0, 4, 8 and 12 and each writes one vertex's RGBA.
        for (int i = 0; i < 16; i++) {
            colors[i++] = color[0];
            colors[i++] = color[1];
            colors[i++] = color[2];
            colors[i]   = alpha;
        }
 
        FloatBuffer vb = cachedVertexBuffer(vertices);
        FloatBuffer cb = cachedColorBuffer(colors);
 
        // The states are enabled only around this draw and disabled right after, so later draws
        // start without vertex or color arrays switched on.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
 
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
 
    // Fills a black rectangle with the given alpha
    public static final void fillShadowRect(float x, float y, float w, float h, float alphaVal) {
        // Same geometry as fillRect, but the color is black and alpha comes from the argument, so
        // the color and alpha fields are neither read nor changed.
        float[] vertices = obtainVertexArray(8);
        float[] colors = obtainColorArray(16);
 
        vertices[0] = offsetX + scale * x;
        vertices[1] = offsetY + (y + h) * scale;
        vertices[2] = offsetX + (x + w) * scale;
        vertices[3] = offsetY + (y + h) * scale;
        vertices[4] = offsetX + scale * x;
        vertices[5] = offsetY + scale * y;
        vertices[6] = offsetX + (x + w) * scale;
        vertices[7] = offsetY + scale * y;
 
        for (int i = 0; i < 16; i++) {
            colors[i++] = 0.0f;
            colors[i++] = 0.0f;
            colors[i++] = 0.0f;
            colors[i]   = alphaVal;
        }
 
        FloatBuffer vb = cachedVertexBuffer(vertices);
        FloatBuffer cb = cachedColorBuffer(colors);
 
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
 
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
 
    // Draws a UI button: a two-tone gradient background inside a nine-patch frame
    public static final void drawButton(float x, float y, float w, float h, int id, float alphaVal) {
        // The background uses alphaVal through the shared alpha field; the old value is put back
        // before the frame is drawn.
        float prevAlpha = alpha;
        
        // The id packs three values: for 1203, style = 1, type = 203, the frame atlas column
        // offsetU = 2 * 64 = 128, and the gradient row is 203 % 100 = 3.
        int style = id / 1000;
        int type = id % 1000;
        int offsetU = type / 100 * 64;
        
        alpha = alphaVal;
        
        // The gradient is inset 5 px on each side so it sits inside the frame's edges.
        float bgX = x + 5.0f;
        float bgY = y + 5.0f;
        float bgW = w - 10.0f;
        float bgH = h - 10.0f;
        
        // type % 100 must index one of the 14 gradient rows; the first three values color the
        // outer edges and the last three the middle line.
        float r1 = gradientColors[type % 100][0];
        float g1 = gradientColors[type % 100][1];
        float b1 = gradientColors[type % 100][2];
        float r2 = gradientColors[type % 100][3];
        float g2 = gradientColors[type % 100][4];
        float b2 = gradientColors[type % 100][5];
        
        // 12 floats give six vertices in three rows: bottom, middle and top of the inset area.
        float[] vertices = obtainVertexArray(12);
        float[] colors = obtainColorArray(24);
        
        // Background gradient (two stacked quads as one triangle strip)
        vertices[0] = offsetX + scale * bgX;
        // Rows lie at bgY + bgH, bgY + bgH / 2 and bgY; each row lists its left vertex before its
        // right one, as the strip needs.
        vertices[1] = offsetY + (bgY + bgH) * scale;
        vertices[2] = offsetX + (bgX + bgW) * scale;
        vertices[3] = offsetY + (bgY + bgH) * scale;
        vertices[4] = offsetX + scale * bgX;
        vertices[5] = offsetY + (bgY + bgH / 2.0f) * scale;
        vertices[6] = offsetX + (bgX + bgW) * scale;
        vertices[7] = offsetY + (bgY + bgH / 2.0f) * scale;
        vertices[8] = offsetX + scale * bgX;
        vertices[9] = offsetY + scale * bgY;
        vertices[10] = offsetX + (bgX + bgW) * scale;
        vertices[11] = offsetY + scale * bgY;
        
        // Bottom vertices
        colors[4] = colors[0] = r1;
        // Vertices 0 and 1 and vertices 4 and 5 take the first color, and 2 and 3 take the second,
        // so the shade runs from each edge toward the middle and back.
        colors[5] = colors[1] = g1;
        colors[6] = colors[2] = b1;
        colors[7] = colors[3] = alpha;
        // Middle vertices
        colors[12] = colors[8] = r2;
        colors[13] = colors[9] = g2;
        colors[14] = colors[10] = b2;
        colors[15] = colors[11] = alpha;
        // Top vertices
        colors[20] = colors[16] = r1;
        colors[21] = colors[17] = g1;
        colors[22] = colors[18] = b1;
        colors[23] = colors[19] = alpha;
        
        FloatBuffer vb = cachedVertexBuffer(vertices);
        FloatBuffer cb = cachedColorBuffer(colors);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // Six strip vertices make four triangles: two for the lower half and two for the upper
        // half.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 6);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        
        // The frame below is drawn with the caller's alpha, not alphaVal.
        alpha = prevAlpha;
        
        // Style 1 draws the frame at half intensity: 32768 / 65536 = 0.5 per channel.
        int colorVal = (style == 1) ? 32768 : 65536;
        setTint(colorVal, colorVal, colorVal);
        
        // Four corners (16x16 each)
        drawTexturedRect(3, (int) x, (int) y, 16.0f, 16.0f, offsetU, 0.0f);
        // Corners come from texture 3 at columns offsetU and offsetU + 32 and rows 0 and 32, each
        // 16 x 16; screen positions are truncated to whole units.
        drawTexturedRect(3, (int) (w - 16.0f + x), (int) y, 16.0f, 16.0f, offsetU + 32, 0.0f);
        drawTexturedRect(3, (int) x, (int) (h - 16.0f + y), 16.0f, 16.0f, offsetU, 32.0f);
        drawTexturedRect(3, (int) (w - 16.0f + x), (int) (h - 16.0f + y), 16.0f, 16.0f, offsetU + 32, 32.0f);
        
        // Stretched edges
        TextureRegion screenRegion;
        TextureRegion atlasRegion;
        
        // Top edge
        screenRegion = new TextureRegion(16.0f + x, y, w - 32.0f, 16.0f);
        // Each edge stretches the middle 16 px cell of its side to the button's length minus the
        // two 16 px corners.
        atlasRegion = new TextureRegion(offsetU + 16, 0, 16, 16);
        drawRegion(3, screenRegion, atlasRegion);
        
        // Bottom edge
        screenRegion = new TextureRegion(16.0f + x, h - 16.0f + y, w - 32.0f, 16.0f);
        atlasRegion = new TextureRegion(offsetU + 16, 32, 16, 16);
        drawRegion(3, screenRegion, atlasRegion);
        
        // Left edge
        screenRegion = new TextureRegion(x, 16.0f + y, 16.0f, h - 32.0f);
        atlasRegion = new TextureRegion(offsetU, 16, 16, 16);
        drawRegion(3, screenRegion, atlasRegion);
        
        // Right edge
        screenRegion = new TextureRegion(w - 16.0f + x, 16.0f + y, 16.0f, h - 32.0f);
        atlasRegion = new TextureRegion(offsetU + 32, 16, 16, 16);
        drawRegion(3, screenRegion, atlasRegion);
        
        // This leaves color at white, so a color set with setColor before drawButton no longer
        // applies afterwards.
        setTint(resetTint[0], resetTint[1], resetTint[2]);
    }
 
    // Draws the w x h region at (u, v) of a texture as a rectangle
    public static final void drawTexturedRect(int textureId, float x, float y, float w, float h, float u, float v) {
        // (u, v, w, h) is a pixel region of the texture; the same w and h also set the on-screen
        // size before scaling.
        float[] vertices = obtainVertexArray(8);
        float[] colors = obtainColorArray(16);
        float[] uvs = obtainUvArray();
 
        vertices[0] = offsetX + scale * x;
        vertices[1] = offsetY + (y + h) * scale;
        vertices[2] = offsetX + (x + w) * scale;
        vertices[3] = offsetY + (y + h) * scale;
        vertices[4] = offsetX + scale * x;
        vertices[5] = offsetY + scale * y;
        vertices[6] = offsetX + (x + w) * scale;
        vertices[7] = offsetY + scale * y;
 
        for (int i = 0; i < 16; i++) {
            colors[i++] = color[0];
            colors[i++] = color[1];
            colors[i++] = color[2];
            colors[i]   = alpha;
        }
 
        // Pixels become 0..1 coordinates: in a 256 px wide texture, u = 64 and w = 16 give uOffset
        // 0.25 and uSize 0.0625.
        uOffset = u / textureWidths[textureId];
        vOffset = v / textureHeights[textureId];
        uSize = w / textureWidths[textureId];
        vSize = h / textureHeights[textureId];
 
        // The UV corners follow the vertex order, so the corner at y + h takes v + vSize and the
        // image is not flipped.
        uvs[0] = uOffset;
        uvs[1] = vOffset + vSize;
        uvs[2] = uOffset + uSize;
        uvs[3] = vOffset + vSize;
        uvs[4] = uOffset;
        uvs[5] = vOffset;
        uvs[6] = uOffset + uSize;
        uvs[7] = vOffset;
 
        FloatBuffer vb = cachedVertexBuffer(vertices);
        FloatBuffer cb = cachedColorBuffer(colors);
        FloatBuffer uvb = cachedUvBuffer(uvs);
 
        // Texturing is switched on only for this draw and off at the end, so the untextured fills
        // are never textured.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureId]);
 
        if (linearFilter) {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        } else {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }
 
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
 
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
 
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvb);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
 
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
 
    // Draws the 15x15 sprite of texture 15 at (238, 190), rotated and scaled about its center
    public static final void drawRotatedScaledSprite(float angle, float scale) {
        // Draws a fixed 15 x 15 region at (0, 0) of texture 15, placed at logical (238, 190).
        int texId = 15;
        float w = 15.0f;
        float h = 15.0f;
        float startX = 238.0f;
        float startY = 190.0f;
 
        float[] vertices = obtainVertexArray(8);
        float[] colors = obtainColorArray(16);
        float[] uvs = obtainUvArray();
 
        // The parameter scale hides the field, so the field is named in full for layout and the
        // parameter is used only in glScalef.
        vertices[0] = offsetX + startX * SpriteRenderer.scale;
        vertices[1] = offsetY + (startY + h) * SpriteRenderer.scale;
        vertices[2] = offsetX + (startX + w) * SpriteRenderer.scale;
        vertices[3] = offsetY + (startY + h) * SpriteRenderer.scale;
        vertices[4] = offsetX + startX * SpriteRenderer.scale;
        vertices[5] = offsetY + startY * SpriteRenderer.scale;
        vertices[6] = offsetX + (startX + w) * SpriteRenderer.scale;
        vertices[7] = offsetY + startY * SpriteRenderer.scale;
 
        for (int i = 0; i < 16; i++) {
            colors[i++] = color[0];
            colors[i++] = color[1];
            colors[i++] = color[2];
            colors[i] = alpha;
        }
 
        // With both offsets 0 the region starts at the texture's corner; only the 15 px size needs
        // the texture dimensions.
        uOffset = 0.0f / textureWidths[texId];
        vOffset = 0.0f / textureHeights[texId];
        uSize = 15.0f / textureWidths[texId];
        vSize = 15.0f / textureHeights[texId];
 
        uvs[0] = uOffset;
        uvs[1] = vOffset + vSize;
        uvs[2] = uOffset + uSize;
        uvs[3] = vOffset + vSize;
        uvs[4] = uOffset;
        uvs[5] = vOffset;
        uvs[6] = uOffset + uSize;
        uvs[7] = vOffset;
 
        FloatBuffer vb = cachedVertexBuffer(vertices);
        FloatBuffer cb = cachedColorBuffer(colors);
        FloatBuffer uvb = cachedUvBuffer(uvs);
 
        // The pivot is the middle of the on-screen quad: with field scale 2 and zero offsets, x
        // runs 476..506 and y 380..410, giving (491, 395).
        center[0] = vertices[0] + (vertices[2] - vertices[0]) / 2.0f;
        center[1] = vertices[5] + (vertices[3] - vertices[5]) / 2.0f;
 
        // The matrix calls act on vertices in reverse order: move the pivot to the origin, scale,
        // rotate about z, then move back, so the sprite spins and grows in place.
        gl.glPushMatrix();
        gl.glTranslatef(center[0], center[1], 0.0f);
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        gl.glScalef(scale, scale, 1.0f);
        gl.glTranslatef(-center[0], -center[1], 0.0f);
 
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[texId]);
 
        if (linearFilter) {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        } else {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }
 
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
 
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
 
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvb);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
 
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
 
        // Restores the matrix pushed above, so later draws are untouched by the rotation and
        // scale.
        gl.glPopMatrix();
    }

    // =========================================================================
    // Transforms & Tint
    // =========================================================================

    private static void setTint(int r, int g, int b) {
        // Fixed-point channels become floats for the draws: 32768 becomes 0.5 and 65536 becomes
        // 1.0.
        fixedTint[0] = r;
        fixedTint[1] = g;
        fixedTint[2] = b;
        // The draws read color, so the tint goes there too.
        setColor(r / 65536.0f, g / 65536.0f, b / 65536.0f);
    }

    public static final void resetAlpha() {
        fixedAlpha = 65536;
        alpha = 1.0f;
    }

    public static final void setAlpha(float a) {
        alpha = a;
        // Keeps the fixed-point copy in step: a = 0.5 gives 32768.
        fixedAlpha = (int) (65536.0f * a);
    }

    /**
     * Standard alpha blending.
     */
    public static final void setDefaultBlend() {
        // This factor pair weights the incoming color by its alpha; it changes output only where
        // GL_BLEND is enabled.
        blendMode = 0;
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    // =========================================================================
    // Texture Management
    // =========================================================================

    public static final void loadTexture(int index, Bitmap bitmap) {
        // Any value other than -1 is treated as a live texture and deleted first, so reloading an
        // index does not leave the old texture behind.
        if (textureIds[index] != -1) {
            releaseTexture(index);
        }
 
        int[] textureId = new int[1];
        // Sizes are recorded before upload because every later UV calculation for this index
        // divides by them.
        textureWidths[index] = (float) bitmap.getWidth();
        textureHeights[index] = (float) bitmap.getHeight();
 
        gl.glGenTextures(1, textureId, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
        // GLUtils.texImage2D uploads the bitmap as mip level 0 with a format taken from the
        // bitmap; the bitmap stays with the caller, since flushDrawQueue uploads the same layer
        // bitmaps again whenever they change.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
 
        // Only level 0 exists, so a non-mipmap min filter is needed; with GL's default mipmapped
        // min filter the texture would not sample.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Unbinding leaves no texture bound for later calls.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
 
        // The GL name is stored last, after the texture is fully set up.
        textureIds[index] = textureId[0];
    }
 
    public static final void releaseTexture(int index) {
        if (textureIds[index] != -1) {
            int[] textureId = new int[1];
            textureId[0] = textureIds[index];
            gl.glDeleteTextures(1, textureId, 0);
            // -1 marks the index as empty and the zero sizes mark it unloaded for the loaders and
            // UV math.
            textureIds[index] = -1;
            textureWidths[index] = 0.0f;
            textureHeights[index] = 0.0f;
        }
    }
 
    // =========================================================================
    // Text Rendering
    // =========================================================================

    public static void drawLabel(String text) {
        // Fixed position (16, 120), no outline and 100% scale.
        drawCachedText(16, 120, text, 9474192, 0, 100, 100);
    }
 
    // Draws cached text at 100% scale
    public static void drawTextDefault(int x, int y, String text, int color, int outlineColor) {
        drawCachedText(x, y, text, color, outlineColor, 100, 100);
    }
 
    /**
     * Rasterizes text once into a slot of a layer canvas and queues it; the same string with the
     * same colors reuses its slot on later calls.
     */
    public static void drawCachedText(int x, int y, String text, int textColor, int outlineColor, int scaleX, int scaleY) {
        int slotLayer = 0;
        int cacheIndex = -1;
        
        // Reuse a cached slot with the same text and colors
        for (int i = 0; i < 84; i++) {
            // A slot matches only on text and both colors; position and scale are stored per
            // queued draw, so one slot can be drawn at many places.
            if (textSlots[i][0] != 0 && text.equals(slotTexts[i]) && textColor == textSlots[i][1] && outlineColor == textSlots[i][2]) {
                queueDraw(i, x, y, scaleX, scaleY);
                return;
            }
        }
        
        // Pick the slot size by text width
        int textWidth = (int) paint.measureText(text);
        // Measured with the current paint: under 127 px uses a 128 px cell, under 255 px a 256 px
        // cell, and wider text a 420 px row on layer 1; 200 px text goes to bucket 1.
        int widthBucket = 0;
        if (textWidth < 127) widthBucket = 0;
        else if (textWidth < 255) widthBucket = 1;
        else widthBucket = 2;
        
        int canvasX = 0;
        int canvasY = 0;
        
        if (widthBucket == 0) {
            // Small slots form a 4 x 10 grid of 128 x 24 cells at the top of layer 0: slot 13 sits
            // at (128, 72).
            for (int i = 0; i < 40; i++) {
                if (textSlots[i][0] == 0) {
                    cacheIndex = i;
                    canvasX = (i % 4) * 128;
                    canvasY = (i / 4) * 24;
                    break;
                }
            }
        }
        
        if (widthBucket == 1) {
            // Medium slots form a 2 x 11 grid of 256 x 24 cells starting at y = 240: slot 41 sits
            // at (256, 240).
            for (int i = 40; i < 62; i++) {
                if (textSlots[i][0] == 0) {
                    cacheIndex = i;
                    canvasX = (i % 2) * 256;
                    canvasY = ((i - 40) / 2) * 24 + 240;
                    break;
                }
            }
        }
        
        if (widthBucket == 2) {
            // Wide slots 62 to 82 are full rows on layer 1: slot 64 starts at y = 48.
            for (int i = 62; i < 83; i++) {
                if (textSlots[i][0] == 0) {
                    canvasX = 0;
                    cacheIndex = i;
                    canvasY = (i - 62) * 24;
                    slotLayer = 1;
                    break;
                }
            }
        }
        
        // With every slot of the bucket taken, cacheIndex stays -1 and the call draws nothing.
        if (cacheIndex != -1) {
            textSlots[cacheIndex][0] = 1;
            textSlots[cacheIndex][1] = textColor;
            textSlots[cacheIndex][2] = outlineColor;
            slotTexts[cacheIndex] = text;
            
            // Text is rasterized fully opaque, with 0xFF000000 forcing the alpha byte; visible
            // alpha comes later from the queued draw.
            paint.setAlpha(255);
            dirty = true;
            
            if (outlineColor != 0) {
                paint.setColor(outlineColor | 0xFF000000);
                // Nine passes at offsets 0 to 2 in x and y build the outline, and the text goes on
                // top at (1, 1), the center; the baseline at y + 20 keeps it inside the 24 px row.
                for (int i = 0; i < 9; i++) {
                    GameState.layerCanvases[slotLayer].drawText(text, canvasX + (i % 3), canvasY + 20 + (i / 3), paint);
                }
                paint.setColor(textColor | 0xFF000000);
                GameState.layerCanvases[slotLayer].drawText(text, canvasX + 1, canvasY + 21, paint);
            } else {
                // Black copies to the right, lower right and below form a drop shadow under the
                // text drawn at (0, 0).
                paint.setColor(0xFF000000);
                GameState.layerCanvases[slotLayer].drawText(text, canvasX + 1, canvasY + 20, paint);
                GameState.layerCanvases[slotLayer].drawText(text, canvasX + 1, canvasY + 21, paint);
                GameState.layerCanvases[slotLayer].drawText(text, canvasX, canvasY + 21, paint);
                paint.setColor(textColor | 0xFF000000);
                GameState.layerCanvases[slotLayer].drawText(text, canvasX, canvasY + 20, paint);
            }
            queueDraw(cacheIndex, x, y, scaleX, scaleY);
        }
    }
 
    // Queue text draw item
    private static void queueDraw(int index, int x, int y, int scaleX, int scaleY) {
        // The draw is skipped while drawAlpha is 0; when all 128 queue rows are in use it is
        // dropped.
        if (drawAlpha == 0) return;
        for (int i = 0; i < 128; i++) {
            if (drawQueue[i][0] == -1) {
                drawQueue[i][0] = index;
                drawQueue[i][1] = x;
                drawQueue[i][2] = y;
                // The offsets are captured now, so the text lands where offsetX and offsetY
                // pointed when it was queued, whatever they hold at flush time.
                drawQueue[i][3] = offsetX;
                drawQueue[i][4] = offsetY;
                drawQueue[i][5] = drawAlpha;
                drawQueue[i][6] = scaleX;
                drawQueue[i][7] = scaleY;
                return;
            }
        }
    }
 
    public static final int drawAsciiText(int x, int y, String text, int row, int size) {
        return drawAsciiString(x, y, text, row, size);
    }
 
    public static final int drawTextLine(int x, String text, int row) {
        // Fixed line at y = 212 and 100% size.
        return drawAsciiString(x, 212, text, row, 100);
    }

    // Draws text with the glyph sprites of texture 2; size is in percent. Returns the drawn width
    private static int drawAsciiString(int x, int y, String text, int row, int size) {
        byte[] bytes = text.getBytes();
        // Glyph cells are 16 units at 100%; size 150 gives 24.
        int glyphSize = size * 16 / 100;
        int penX = x;
        for (int i = 0; i < text.length(); i++) {
            int advance = 16;
            int glyph;
            // Digits map to 0 to 9 and capitals to 10 to 35; 'C' becomes 12.
            if (bytes[i] >= '0' && bytes[i] <= '9') {
                glyph = bytes[i] - '0';
            } else if (bytes[i] >= 'A' && bytes[i] <= 'Z') {
                glyph = bytes[i] - 'A' + 10;
            } else if (bytes[i] == '/') {
                glyph = 36;
            } else if (bytes[i] == '-') {
                glyph = 37;
            } else if (bytes[i] == '?') {
                glyph = 38;
            } else if (bytes[i] == '~') {
                glyph = 39;
            } else if (bytes[i] == '*') {
                glyph = 40;
            } else if (bytes[i] == '+') {
                glyph = 41;
            } else if (bytes[i] == '<') {
                glyph = 42;
            } else if (bytes[i] == '>') {
                glyph = 43;
            } else if (bytes[i] == '.') {
                glyph = 44;
                // The period advances only 8 units, so "1.5" at size 100 returns 16 + 8 + 16 = 40.
                advance = 8;
            } else if (bytes[i] == '%') {
                glyph = 45;
            } else if (bytes[i] == '(') {
                glyph = 46;
            } else if (bytes[i] == ')') {
                glyph = 47;
            } else if (bytes[i] == ':') {
                glyph = 48;
            } else if (bytes[i] == '^') {
                glyph = 49;
            } else if (bytes[i] == '!') {
                glyph = 50;
            } else if (bytes[i] == 'z') {
                glyph = 54;
            } else if (bytes[i] == 'a') {
                glyph = 53;
            } else if (bytes[i] == 'u') {
                glyph = 55;
            } else {
                // Characters without a glyph draw nothing and advance 12 units at 100%, except
                // 'd', which uses glyph 56.
                if (bytes[i] != 'd') {
                    // No glyph: leave a gap
                    penX += size * 12 / 100;
                    continue;
                }
                glyph = 56;
            }
            TextureRegion screenRegion = new TextureRegion(penX, y, glyphSize, glyphSize);
            // The atlas holds 25 glyphs per row on a 20 px grid, with each row block 60 px high:
            // 'Z' (35) reads (200, 20 + row * 60).
            TextureRegion atlasRegion = new TextureRegion(glyph % 25 * 20, glyph / 25 * 20 + row * 60, 16, 16);
            drawRegion(2, screenRegion, atlasRegion);
            // The advance scales with size: 16 at 100% and 24 at 150%.
            penX += advance * size / 100;
        }
        // The result is the total advance, so callers can place text after it.
        return penX - x;
    }
 
    // Uploads changed text layers and draws the queued text
    public static void flushDrawQueue() {
        // Queued items carry their own offsets, which are swapped in per item and restored at the
        // end.
        int prevOffsetX = offsetX;
        int prevOffsetY = offsetY;
        
        // New text since the last flush exists only in the canvases, so both layer bitmaps are
        // uploaded again before any queued draw samples them.
        if (dirty) {
            dirty = false;
            loadTexture(6, GameState.layerBitmaps[0]);
            loadTexture(7, GameState.layerBitmaps[1]);
        }
        
        for (int i = 0; i < 128; i++) {
            int cacheIdx = drawQueue[i][0];
            // The first pass draws layer 0 slots from texture 6; the second draws layer 1 slots
            // from texture 7, so wide text always ends up on top.
            if (cacheIdx != -1 && cacheIdx < 62) {
                savedAlpha = alpha;
                // Queued alpha 0 to 255 becomes 0 to 1: 128 gives about 0.50.
                setAlpha((drawQueue[i][5] == 0) ? 0.0f : (drawQueue[i][5] / 255.0f));
                
                if (cacheIdx < 40) {
                    // The source cell is worked out the same way drawCachedText placed it, so slot
                    // 13 reads (128, 72) with width 128.
                    sourceRect[0] = (cacheIdx % 4) * 128;
                    sourceRect[1] = (cacheIdx / 4) * 24;
                    sourceRect[2] = 128;
                    sourceRect[3] = -24;
                } else {
                    sourceRect[0] = (cacheIdx % 2) * 256;
                    sourceRect[1] = ((cacheIdx - 40) / 2) * 24 + 240;
                    sourceRect[2] = 256;
                    sourceRect[3] = -24;
                }
                
                // Scales are in percent: a 128 px slot at 150% draws 192 x 36.
                int targetWidth = sourceRect[2] * drawQueue[i][6] / 100;
                int targetHeight = drawQueue[i][7] * 24 / 100;
                
                // The offsets recorded when the item was queued place it.
                offsetX = drawQueue[i][3];
                offsetY = drawQueue[i][4];
                
                drawRegion(6, new TextureRegion(drawQueue[i][1], drawQueue[i][2], targetWidth, targetHeight),
                           new TextureRegion(sourceRect[0], sourceRect[1], sourceRect[2], 24));
                           
                // Marking the row free lets queueDraw reuse it in the next frame.
                drawQueue[i][0] = -1;
                // Only the float alpha is put back; the next textured draw uses it.
                alpha = savedAlpha;
            }
        }
        
        for (int i = 0; i < 128; i++) {
            int cacheIdx = drawQueue[i][0];
            // Wide layer 1 slots, each 420 px of its 24 px row.
            if (cacheIdx != -1 && cacheIdx >= 62) {
                savedAlpha = alpha;
                setAlpha((drawQueue[i][5] == 0) ? 0.0f : (drawQueue[i][5] / 255.0f));
                
                sourceRect[0] = 0;
                sourceRect[1] = (cacheIdx - 62) * 24;
                sourceRect[2] = 420;
                
                int targetWidth = sourceRect[2] * drawQueue[i][6] / 100;
                int targetHeight = drawQueue[i][7] * 24 / 100;
                
                offsetX = drawQueue[i][3];
                offsetY = drawQueue[i][4];
                
                drawRegion(7, new TextureRegion(drawQueue[i][1], drawQueue[i][2], targetWidth, targetHeight),
                           new TextureRegion(sourceRect[0], sourceRect[1], sourceRect[2], 24));
                           
                drawQueue[i][0] = -1;
                alpha = savedAlpha;
            }
        }
        
        // Later draws use the caller's offsets again.
        offsetX = prevOffsetX;
        offsetY = prevOffsetY;
    }

    // =========================================================================
    // Lifecycle Management
    // =========================================================================

    public static final void init(GL10 gl) {
        // Stores the context for all later calls and sets up the text paint.
        SpriteRenderer.gl = gl;
        paint = new Paint();
        paint.setAntiAlias(true);
        // Size 21 monospace text fits the 24 px slot rows with its baseline at y + 20.
        paint.setTextSize(21.0f);
        paint.setColor(0xFF000000);
        paint.setTypeface(Typeface.MONOSPACE);
    }
 
    public static void reloadResources() {
        // Does nothing unless needsReset is set; it clears the flag first, so the reload runs once
        // per release.
        if (needsReset) {
            needsReset = false;
            GameState.loading = true;
 
            // The sprite font shared by the number and string draws is reloaded before anything
            // else.
            loadDrawableTexture("number", 2);
            GameFlow.loadAssets();
            // Cached text lived in released textures 6 and 7, so all slots are emptied and rebuilt
            // as text is requested again.
            clearTextCache();
 
            // GameState.gameState decides which screen textures are rebuilt: 1 reloads texture 9
            // and, while GameFlow.state is 15, redraws the stage board; 2 and 3 rebuild their own
            // screens.
            if (GameState.gameState == 1) {
                loadDrawableTexture("title", 9);
                if (GameFlow.state == 15) {
                    GameFlow.drawStageBoard();
                }
            }
 
            if (GameState.gameState == 2) {
                PuzzleBoard.reloadBoardTextures();
            }
 
            if (GameState.gameState == 3) {
                StageScreen.buildThumbnail();
            }
        }
    }
 
    /**
     * Deletes every texture index and the text cache, then flags reloadResources to rebuild them.
     */
    public static void releaseAllTextures() {
        for (int i = 0; i < 320; i++) {
            releaseTexture(i);
        }
        clearTextCache();
        needsReset = true;
    }

    public static void clearTextCache() {
        // PorterDuff.Mode.CLEAR sets every pixel of both layers to fully transparent, so stale
        // text does not reappear on the next upload.
        GameState.layerCanvases[0].drawColor(0, PorterDuff.Mode.CLEAR);
        GameState.layerCanvases[1].drawColor(0, PorterDuff.Mode.CLEAR);
        // Textures 6 and 7 are uploaded again by the next flush that follows new text.
        releaseTexture(6);
        releaseTexture(7);
        dirty = false;
        // Text becomes visible again by default after a clear.
        drawAlpha = 255;
 
        // A used flag of 0 is what marks a slot free and unmatched; the empty string is a
        // placeholder only.
        for (int i = 0; i < 84; i++) {
            textSlots[i][0] = 0;
            slotTexts[i] = "";
        }
        // -1 marks every queue row free.
        for (int i = 0; i < 128; i++) {
            drawQueue[i][0] = -1;
        }
    }
 
    /**
     * Loads a drawable resource by name into a texture index, releasing what was there first.
     */
    public static final void loadDrawableTexture(String name, int index) {
        if (textureIds[index] != -1) {
            releaseTexture(index);
        }
 
        int[] textureId = new int[1];
        // The drawable is found by name in the package's resources and decoded with bitmapOptions.
        int resId = GameState.resources.getIdentifier(name, "drawable", GameState.packageName);
        Bitmap bitmap = BitmapFactory.decodeResource(GameState.resources, resId, bitmapOptions);
 
        // When decoding fails the index stays -1 with zero sizes, as release left it.
        if (bitmap == null) {
            textureIds[index] = -1;
        } else {
            textureWidths[index] = (float) bitmap.getWidth();
            textureHeights[index] = (float) bitmap.getHeight();
            gl.glGenTextures(1, textureId, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            // No mipmaps are built, so the min filter must be non-mipmap, as in loadTexture.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            // The pixels are in GL after upload, so the bitmap's memory is given back at once;
            // this differs from loadTexture, whose bitmaps stay with the caller.
            bitmap.recycle();
            textureIds[index] = textureId[0];
        }
    }

    // =========================================================================
    // UI Drawing helpers
    // =========================================================================

    public static final void drawRegion(int texId, TextureRegion screen, TextureRegion atlas) {
        // Draws the atlas region (pixels of texture texId) stretched to the screen region (logical
        // units); the text, number, sprite-font and button-edge draws all go through it.
        float[] vertices = obtainVertexArray(8);
        float[] colors = obtainColorArray(16);
        float[] uvs = obtainUvArray();
 
        vertices[0] = offsetX + screen.srcX * scale;
        vertices[1] = offsetY + (screen.srcY + screen.srcHeight) * scale;
        vertices[2] = offsetX + (screen.srcX + screen.srcWidth) * scale;
        vertices[3] = offsetY + (screen.srcY + screen.srcHeight) * scale;
        vertices[4] = offsetX + screen.srcX * scale;
        vertices[5] = offsetY + screen.srcY * scale;
        vertices[6] = offsetX + (screen.srcX + screen.srcWidth) * scale;
        vertices[7] = offsetY + screen.srcY * scale;
 
        for (int i = 0; i < 16; i++) {
            colors[i++] = color[0];
            colors[i++] = color[1];
            colors[i++] = color[2];
            colors[i] = alpha;
        }
 
        // Atlas pixels become 0..1 texture coordinates using the recorded texture size, so texId
        // must be loaded.
        uOffset = atlas.srcX / textureWidths[texId];
        vOffset = atlas.srcY / textureHeights[texId];
        uSize = atlas.srcWidth / textureWidths[texId];
        vSize = atlas.srcHeight / textureHeights[texId];
 
        uvs[0] = uOffset;
        uvs[1] = vOffset + vSize;
        uvs[2] = uOffset + uSize;
        uvs[3] = vOffset + vSize;
        uvs[4] = uOffset;
        uvs[5] = vOffset;
        uvs[6] = uOffset + uSize;
        uvs[7] = vOffset;
 
        FloatBuffer vb = cachedVertexBuffer(vertices);
        FloatBuffer cb = cachedColorBuffer(colors);
        FloatBuffer uvb = cachedUvBuffer(uvs);
 
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[texId]);
 
        if (linearFilter) {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        } else {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }
 
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
 
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
 
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvb);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
 
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    // Draws a number with the digit sprites of texture 2.
    // style: sprite row, +100 draws leading zeros from the dimmed row;
    // format: digit count, +10 keeps leading zeros, +20 adds a plus sign to positive numbers;
    // size: scale in percent
    public static final void drawNumber(int x, int y, int num, int style, int format, int size) {
        // 1 = minus pending, 2 = plus pending; after the first drawn digit i it holds i + 10 or i + 20
        int sign = 0;
        boolean dimLeading;
 
        // Styles 100 and up set dimLeading and keep style - 100 as the row.
        if (style >= 100) {
            dimLeading = true;
            style -= 100;
        } else {
            dimLeading = false;
        }
        // Each digit cell is 16 units at 100%; size 50 gives 8.
        int cellSize = size * 16 / 100;
        // Positive numbers with format above 20 get a pending plus; the 20 is removed in either
        // case.
        if (format > 20 && num > 0) {
            sign = 2;
            format -= 20;
        } else if (format > 20) {
            format -= 20;
        }
        // Negative numbers get a pending minus and are drawn as their absolute value.
        if (num < 0) {
            sign = 1;
            num *= -1;
        }
        // Format 3 hides leading zeros, 13 keeps them; the ones digit sets how many digits are
        // drawn.
        boolean skipLeading = format / 10 == 0;
        for (int i = 0; i < format % 10; i++) {
            int divisor = 1;
            // divisor is 10 to the power of the digits left after this one: for 3 digits, 100,
            // then 10, then 1.
            for (int j = 0; j < (format % 10) - i - 1; j++) {
                divisor *= 10;
            }
            // Taking the digit and keeping the remainder walks from the most significant digit
            // down: 42 in 3 digits gives 0, 4, 2.
            int digitVal = num / divisor;
            num %= divisor;
            
            // Dimming stops at the first nonzero digit and is never applied to the last digit, so
            // a zero value still shows a normal 0.
            if (digitVal != 0 && dimLeading) dimLeading = false;
            if (i == (format % 10) - 1 && dimLeading) dimLeading = false;
            
            // Hidden leading zeros leave an empty cell, so digits stay right-aligned: -42 in 3
            // digits draws 4 at x + 16 and 2 at x + 32.
            if (!skipLeading || digitVal != 0 || i == (format % 10) - 1) {
                TextureRegion screenRegion = new TextureRegion((i * cellSize) + x, y, cellSize, cellSize);
                // Digits sit 20 px apart in the sprite row; dimmed zeros come from the row at y =
                // 300.
                TextureRegion atlasRegion = new TextureRegion(digitVal * 20, dimLeading ? 300 : (style * 60), 16, 16);
                drawRegion(2, screenRegion, atlasRegion);
                
                // The first drawn digit turns a pending sign into its index plus 10 or 20, which
                // places the sign one cell to its left.
                if (sign == 1) {
                    sign = i + 10;
                } else if (sign == 2) {
                    sign = i + 20;
                }
                skipLeading = false;
            }
        }
        
        // For -42 sign ends at 11, so the minus goes at x + (11 - 11) * 16 = x, just left of the
        // 4; signs sit 1 unit higher and come from x = 320 (plus) or 240 (minus) in the style's
        // second glyph row.
        if (sign >= 20) {
            TextureRegion screenRegion = new TextureRegion(((sign - 21) * cellSize) + x, y - 1, cellSize, cellSize);
            TextureRegion atlasRegion = new TextureRegion(320, (style * 60) + 20, 16, 16);
            drawRegion(2, screenRegion, atlasRegion);
        } else if (sign >= 10) {
            TextureRegion screenRegion = new TextureRegion(((sign - 11) * cellSize) + x, y - 1, cellSize, cellSize);
            TextureRegion atlasRegion = new TextureRegion(240, (style * 60) + 20, 16, 16);
            drawRegion(2, screenRegion, atlasRegion);
        }
    }
 
}
