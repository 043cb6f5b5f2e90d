/*
 * Renders a texture bitmap from a GLTextureParameters object. onDraw() makes a bitmap of the
 * texture size, fills it with the background color and binds it to a shared Canvas. The overload
 * then draws the optional drawable, scaled down to fit with its aspect ratio kept and placed by
 * gravity. update() swaps in new parameters and marks the texture unloaded.
 */
package com.pelrorix.opengl.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;

public class GLParameterTexture extends GLTexture {
    private static final String LOG_TAG = "GLParameterTexture";
    /**
     * One Canvas and two Rects are shared by every instance and reused on each draw instead of
     * being allocated per call.
     */
    private static final Canvas sCanvas = new Canvas();
    private static final Rect sBounds = new Rect();
    private static final Rect sRect = new Rect();
    private GLTextureParameters mParams;

    public GLParameterTexture(GLTextureParameters params) {
        mParams = params;
    }
    
    public void update(GLTextTextureParameters params) {
        mParams = params;
        setUnloaded();
    }

    @Override
    protected Bitmap onDraw() {
        final GLTextureParameters params = mParams;
        Bitmap image = createBitmap(params.getTextureWidth(), params.getTextureHeight());
        image.eraseColor(params.getBackgroundColor());
        final Canvas canvas = sCanvas;
        canvas.setBitmap(image);
        onDraw(canvas, params);
        return image;
    }

    /**
     * Draws nothing when the parameters carry no drawable; GLTextTexture calls this first and
     * paints its text over the result.
     */
    protected void onDraw(Canvas canvas, GLTextureParameters params) {
        Drawable drawable = params.getDrawable();
        if (drawable != null) {
            int maxWidth = params.getTextureWidth();
            int maxHeight = params.getTextureHeight();

            Rect bounds = sBounds;
            bounds.set(0, 0, maxWidth, maxHeight);

            int iWidth = drawable.getIntrinsicWidth();
            int iHeight = drawable.getIntrinsicHeight();

            /*
             * Scale the drawable down to fit the texture, keeping its aspect
             * ratio
             */
            float aspectX = 1.0f;
            float aspectY = 1.0f;
            if (iHeight > maxHeight) {
                aspectY = (float) maxHeight / iHeight;
            }
            if (iWidth > maxWidth) {
                aspectX = (float) maxWidth / iWidth;
            }

            // The smaller factor wins so both sides fit: a 256x64 drawable in a 128x64 texture
            // gives aspectX 0.5 and aspectY 1, so it is drawn 128x32.
            float aspect = (aspectX < aspectY) ? aspectX : aspectY;
            if (aspect < 1.0f) {
                iWidth = (int) (iWidth * aspect);
                iHeight = (int) (iHeight * aspect);
            }

            Rect rect = sRect;
            // Places the scaled size inside the full texture bounds by the requested gravity,
            // writing the result into the shared rect.
            Gravity.apply(params.getGravity(), iWidth, iHeight, bounds, rect);
            Log.d(LOG_TAG, "onDraw Bounds: " + rect.toShortString());

            drawable.setBounds(rect);
            drawable.draw(canvas);
        }
    }

}
