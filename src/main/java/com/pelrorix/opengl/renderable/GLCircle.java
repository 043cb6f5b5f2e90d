/*
 * Builds a filled disc's vertices in formXY, writing them into a direct native-order buffer that
 * render hands to GL with the stored colour. formXY has to run before render draws a shape; until
 * then the buffer holds only zeros.
 */
package com.pelrorix.opengl.renderable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A filled disc drawn as a triangle fan.
 */
public class GLCircle {

	private static final int SEGMENTS = 32;
	/**
	 * The centre plus SEGMENTS + 1 points on the rim, the last repeating the first so the fan
	 * closes.
	 */
	private static final int VERTICES = SEGMENTS + 2;

	/**
	 * 34 vertices of 3 floats of 4 bytes make 408 bytes.
	 */
	private final FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(VERTICES * 3 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final float[] mColor = new float[] { 1f, 1f, 1f, 1f };

	/**
	 * A disc of the radius around (x, y), flat at height z.
	 */
	public void formXY(float x, float y, float z, float radius) {
		FloatBuffer buffer = mVertexBuffer;
		buffer.position(0);
		buffer.put(x).put(y).put(z);
		for (int i = 0; i <= SEGMENTS; i++) {
			double angle = 2 * Math.PI * i / SEGMENTS;
			buffer.put(x + radius * (float) Math.cos(angle)).put(y + radius * (float) Math.sin(angle)).put(z);
		}
		// Rewound so that GL reads from the centre vertex.
		buffer.position(0);
	}

	public void setColor(float red, float green, float blue, float alpha) {
		mColor[0] = red;
		mColor[1] = green;
		mColor[2] = blue;
		mColor[3] = alpha;
	}

	public void render(GL10 gl) {
		gl.glColor4f(mColor[0], mColor[1], mColor[2], mColor[3]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, VERTICES);
	}
}
