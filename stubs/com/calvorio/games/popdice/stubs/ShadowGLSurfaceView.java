/*
 * STAND-IN for the device's GL thread and GL context (not part of the app). Under Robolectric a
 * GLSurfaceView never calls its renderer; this shadow keeps the renderer from setRenderer and, from
 * onResume to onPause, runs a thread that calls onSurfaceCreated, onSurfaceChanged and then
 * onDrawFrame about every 16 ms, with a GL that draws nothing and answers 0 / false / null.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.calvorio.games.popdice.stubs;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

	private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return false;
				}
				if (type.isPrimitive() && type != void.class) {
					return type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : (Object) 0L;
				}
				return null;
			});

	@RealObject
	private GLSurfaceView realView;
	private GLSurfaceView.Renderer renderer;
	private Thread glThread;
	private volatile boolean running;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected synchronized void onResume() {
		if (renderer == null || glThread != null) {
			return;
		}
		running = true;
		glThread = new Thread(() -> {
			DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
			int width = realView.getWidth() > 0 ? realView.getWidth() : metrics.widthPixels;
			int height = realView.getHeight() > 0 ? realView.getHeight() : metrics.heightPixels;
			renderer.onSurfaceCreated(NO_GL, null);
			renderer.onSurfaceChanged(NO_GL, width, height);
			while (running) {
				renderer.onDrawFrame(NO_GL);
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "GLThread stand-in");
		glThread.setDaemon(true);
		glThread.start();
	}

	@Implementation
	protected synchronized void onPause() {
		running = false;
		if (glThread != null) {
			try {
				glThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			glThread = null;
		}
	}
}
