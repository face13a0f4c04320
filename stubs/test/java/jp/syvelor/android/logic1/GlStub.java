/*
 * Stand-in for a device's OpenGL ES 1.1 driver (not rebuilt here): a GL10 that hands out texture
 * ids, answers glGetString with a 1.1 version and does nothing else. It lets the start and the
 * tests drive GameRenderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame.
 */
package jp.syvelor.android.logic1;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class GlStub
{
	private static int nextTextureId = 1;

	public static GL10 create()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "glGenTextures":
					int[] ids = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						ids[(Integer) args[2] + i] = nextTextureId++;
					}
					return null;
				case "glGetString":
					return "OpenGL ES-CM 1.1";
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				case "toString":
					return "GlStub";
			}
			Class<?> type = method.getReturnType();
			if (type == boolean.class) {
				return false;
			}
			if (type == int.class) {
				return 0;
			}
			return null;
		});
	}
}
