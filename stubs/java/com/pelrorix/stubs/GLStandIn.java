package com.pelrorix.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the GL driver and the GL thread, which a GLSurfaceView never gets under
 * Robolectric: a GL10 that takes every call, hands out texture names and keeps a record of the
 * calls, and the thread's part of calling the renderer that the program set on its GL view.
 */
public class GLStandIn implements InvocationHandler {

	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}
	}

	private final List<Call> mCalls = new ArrayList<Call>();
	private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	private final GLSurfaceView.Renderer mRenderer;
	private int mLastName;

	public GLStandIn(GLSurfaceView view) throws ReflectiveOperationException {
		Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
		renderer.setAccessible(true);
		mRenderer = (GLSurfaceView.Renderer) renderer.get(view);
	}

	public GL10 gl() {
		return mGl;
	}

	public GLSurfaceView.Renderer getRenderer() {
		return mRenderer;
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class)
			return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "GL10";
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++)
				names[(Integer) args[2] + i] = ++mLastName;
		}
		mCalls.add(new Call(method.getName(), args == null ? new Object[0] : args.clone()));
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}

	public void surfaceCreated() {
		mRenderer.onSurfaceCreated(mGl, null);
	}

	public void surfaceChanged(int width, int height) {
		mRenderer.onSurfaceChanged(mGl, width, height);
	}

	public void drawFrame() {
		mRenderer.onDrawFrame(mGl);
	}

	/**
	 * The recorded calls of that name, oldest first.
	 */
	public synchronized List<Call> calls(String name) {
		List<Call> calls = new ArrayList<Call>();
		for (Call call : mCalls) {
			if (call.name.equals(name))
				calls.add(call);
		}
		return calls;
	}

	public synchronized void clear() {
		mCalls.clear();
	}
}
