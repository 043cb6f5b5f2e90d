/*
 * Draws a text texture: the parent's background and optional drawable first, then the parameters'
 * text on top.
 */
package com.pelrorix.opengl.texture;

import android.graphics.Canvas;
import android.util.Log;

public class GLTextTexture extends GLParameterTexture {
    private static final String LOG_TAG = "GLTextTexture";
    

    public GLTextTexture(GLTextTextureParameters params) {
        super(params);
    }

    @Override
    protected void onDraw(Canvas canvas, GLTextureParameters params) {
        super.onDraw(canvas, params);
        // The cast holds because the constructor and update() both take GLTextTextureParameters.
        GLTextTextureParameters textParams = (GLTextTextureParameters) params;
        // The x is the left padding; the y is the text baseline, not its top.
        canvas.drawText(textParams.getText(), textParams.getPaddingLeft(), textParams.getBaseLine(), textParams.getPaint());
        Log.d(LOG_TAG, "onDraw: "+textParams.getText());
    }

}
