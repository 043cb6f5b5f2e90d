package com.pelrorix.opengl.renderable;

import android.view.MotionEvent;

import com.pelrorix.opengl.GLProjection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad drawn as a triangle strip: bottom left, bottom right, top left, top right. The
 * texture's first row is at the top.
 */
public class GLQuad {

	private static final FloatBuffer sTexCoords = createBuffer(8).put(new float[] {
		0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f }).position(0);

	/**
	 * The corners in order around the edge.
	 */
	private static final int[] EDGE = new int[] { 0, 1, 3, 2 };

	private final float[] mVertices = new float[12];
	private final FloatBuffer mVertexBuffer = createBuffer(12);
	private final float[] mColor = new float[] { 1f, 1f, 1f, 1f };
	private final float[] mTouch = new float[8];

	private float mLeft;
	private float mBottom;
	private float mRight;
	private float mTop;

	private boolean mPlaced;
	private float mOffsetX;
	private float mOffsetY;
	private float mRotation;

	private static FloatBuffer createBuffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * A flat quad from (x0, y0) to (x1, y1) at height z.
	 */
	public void applyXYVector(float x0, float y0, float x1, float y1, float z) {
		synchronized (this) {
			mLeft = x0;
			mBottom = y0;
			mRight = x1;
			mTop = y1;
		}
		setVertices(x0, y0, z, x1, y0, z, x0, y1, z, x1, y1, z);
	}

	/**
	 * An upright quad standing on (x, y, z), reaching side to either side and height up; with side
	 * at right angles to (x, y) it faces the origin.
	 */
	public void applyZVector(float x, float y, float z, float sideX, float sideY, float height) {
		setVertices(x - sideX, y - sideY, z, x + sideX, y + sideY, z,
				x - sideX, y - sideY, z + height, x + sideX, y + sideY, z + height);
	}

	private synchronized void setVertices(float... vertices) {
		System.arraycopy(vertices, 0, mVertices, 0, 12);
		mVertexBuffer.put(vertices).position(0);
	}

	public synchronized void setColor(float red, float green, float blue, float alpha) {
		mColor[0] = red;
		mColor[1] = green;
		mColor[2] = blue;
		mColor[3] = alpha;
	}

	public void render(GL10 gl) {
		render(gl, true);
	}

	/**
	 * With applyColor false the caller has set the GL colour.
	 */
	public synchronized void render(GL10 gl, boolean applyColor) {
		if (applyColor)
			gl.glColor4f(mColor[0], mColor[1], mColor[2], mColor[3]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sTexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Draws the quad moved by the offset and turned by rotation degrees, and keeps that placing for
	 * onTouchOrtho.
	 */
	public synchronized void render(GL10 gl, boolean applyColor, float offsetX, float offsetY, float rotation) {
		mPlaced = true;
		mOffsetX = offsetX;
		mOffsetY = offsetY;
		mRotation = rotation;
		gl.glPushMatrix();
		gl.glTranslatef(offsetX, offsetY, 0f);
		gl.glRotatef(rotation, 0f, 0f, 1f);
		render(gl, applyColor);
		gl.glPopMatrix();
	}

	/**
	 * Whether the screen point lies inside the quad as the projection's 3D pass shows it.
	 */
	public synchronized boolean isHit(float x, float y, GLProjection projection) {
		float[] vertices = mVertices;
		float[] touch = mTouch;
		for (int i = 0; i < 4; i++) {
			if (!projection.project(vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2], touch, 2 * i))
				return false;
		}
		float sign = 0f;
		for (int i = 0; i < 4; i++) {
			int a = 2 * EDGE[i];
			int b = 2 * EDGE[(i + 1) % 4];
			float cross = (touch[b] - touch[a]) * (y - touch[a + 1]) - (touch[b + 1] - touch[a + 1]) * (x - touch[a]);
			if (cross * sign < 0)
				return false;
			if (cross != 0)
				sign = cross;
		}
		return true;
	}

	/**
	 * Tests a touch against the quad as last placed in the flat pass. On a hit the event is moved
	 * to the point of the quad's view that was touched (x from its left, y from its top).
	 */
	public synchronized boolean onTouchOrtho(MotionEvent event, GLProjection projection) {
		if (!mPlaced)
			return false;
		double angle = Math.toRadians(-mRotation);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float dx = event.getX() - mOffsetX;
		float dy = projection.toOrthoY(event.getY()) - mOffsetY;
		float x = dx * cos - dy * sin;
		float y = dx * sin + dy * cos;
		if (x < mLeft || x > mRight || y < mBottom || y > mTop)
			return false;
		event.setLocation(x - mLeft, mTop - y);
		return true;
	}
}
