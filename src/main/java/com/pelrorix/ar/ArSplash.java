/*
 * Draws an OpenGL splash screen: a full-viewport colored background, an optional bitmap logo, and
 * a progress indicator rendered from an inflated Android view into a texture. The constructor
 * builds the quads and textures from the configuration, and setup places them for a viewport.
 * render is called each frame and returns false once the fade-out that stop starts has finished
 * and the textures are deleted. While not stopped, each frame that draws the progress posts at
 * most one pending redraw to a Handler, which rotates the image view and redraws the view texture.
 * The public methods and that redraw all lock on the splash instance.
 */
package com.pelrorix.ar;

import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import com.pelrorix.opengl.GLUtilities;
import com.pelrorix.opengl.renderable.GLQuad;
import com.pelrorix.opengl.texture.GLBitmapTexture;
import com.pelrorix.opengl.texture.GLTexturableView;
import com.pelrorix.opengl.texture.GLTexturableViewInflater;
import com.pelrorix.opengl.texture.GLTextureManager;
import com.pelrorix.opengl.texture.GLViewTexture;
import com.pelrorix.view.RotatingImageView;

import javax.microedition.khronos.opengles.GL10;

public class ArSplash {
    private static final String LOG_TAG = "ArSplash";

    private static final float PROGRESS_OPACITY = 0.9f;
    private static final long FADE_OUT_TIME = 250L;
    /**
     * Equals 2/(1+√5) ≈ 0.618, the reciprocal of the golden ratio; setup places the logo at that
     * fraction of the free vertical space and the progress at half of it.
     */
    private static final float PART = (float) (2 / (1 + Math.sqrt(5)));
    
    private RotatingImageView mProgressImageView;
    private TextView mProgressTextView;
    private GLQuad mBackground;

    private GLBitmapTexture mLogoTexture;
    private GLQuad mLogo;
    
    private GLViewTexture mProgressTexture;
    private GLQuad mProgress;
    
    /**
     * The background color as four floats from argbToFloats; render multiplies the fourth entry by
     * the fade opacity.
     */
    private float[] mColor;

    /**
     * Zero until stop is first called, then the wall-clock milliseconds of that call; any nonzero
     * value means the splash is fading out.
     */
    private long mStop;

    private Handler mHandler;
    /**
     * True from the moment render posts mUpdateProgress until that runnable has redrawn, so frames
     * never queue more than one redraw.
     */
    private boolean mUpdatingProgress;
    private Runnable mUpdateProgress;
    
    private int mLoadLobsStringId; 
    
    public ArSplash(Resources resources, ArSplashConfiguration configuration) {
        // With no configuration the background color comes from argbToFloats(0) and no logo is
        // created.
        int argb = 0; 
        if (configuration != null) {
            argb = configuration.getColor();
            if (configuration.hasLogo()) {
                mLogo = new GLQuad();
                mLogoTexture = new GLBitmapTexture();
                mLogoTexture.setResource(resources, configuration.getLogoId());
            }
        }
        
        float[] color = new float[4];
        GLUtilities.argbToFloats(argb, color);
        mColor = color;
        
        mBackground = new GLQuad();
        
        mProgress = new GLQuad();
        mProgress.setColor(1.0f , 1.0f, 1.0f, PROGRESS_OPACITY);
        
        // Without a configuration there is no progress layout: mProgressTexture stays null and
        // only the background is drawn.
        if (configuration != null) {
            GLTexturableView view = GLTexturableViewInflater.inflate(configuration.getProgressLayout());
            mProgressImageView = (RotatingImageView) view.findViewById(android.R.id.progress);
            mProgressTextView = (TextView) view.findViewById(android.R.id.message);
            // The texture is laid out and drawn once here so the first frame has content; later
            // redraws come from mUpdateProgress and positioningDone.
            GLViewTexture texture = new GLViewTexture(view, argb, true);
            texture.layout();
            texture.draw();
            mProgressTexture = texture;
            mLoadLobsStringId = configuration.getProgressLoadingTextId();
        }

        // The Handler binds to the looper of the thread that builds the splash, so mUpdateProgress
        // runs there rather than on the GL thread calling render.
        mHandler = new Handler();
        mUpdateProgress = new Runnable() {
            @Override
            public void run() {
                // Under the splash's lock, so a redraw never meets a render, stop or delete.
                synchronized (ArSplash.this) {
                    GLViewTexture texture = mProgressTexture;
                    // The redraw is skipped once stopped or after render deleted the texture;
                    // mUpdatingProgress then stays true, and render no longer posts after stop
                    // anyway.
                    if (texture != null && mStop == 0) {
                        mProgressImageView.rotate();
                        texture.draw();
                        mUpdatingProgress = false;
                    }
                }
            }
        };
    }

    /**
     * Reads the viewport as {left, bottom, right, top} and centers the logo and progress
     * horizontally. Example with a height of 800 and a logo and progress each 100 high: the logo's
     * y is round(700 × 0.618) = 433 and the progress's y is round(216.3 − 50) = 166.
     */
    public synchronized void setup(int[] viewport) {
        int left = viewport[0]; 
        int right = viewport[2];
        
        int bottom = viewport[1];
        int top = viewport[3];
        
        mBackground.applyXYVector(left, bottom, right, top, 0);
            
        GLBitmapTexture logo = mLogoTexture;
        if (logo != null) {
            float width = logo.getWidth();
            float height = logo.getHeight();
            
            float x = Math.round((right - left - width) / 2.0f);
            // The logo's bottom edge sits at the golden fraction of the space left above and below
            // it.
            float y = Math.round((top - bottom - height) * PART);
            
            mLogo.applyXYVector(x, y, x + width, y + height, 0);
        }
        
        GLViewTexture progress = mProgressTexture;
        if (progress != null) {
            float width = progress.getWidth();
            float height = progress.getHeight();
            
            float x = Math.round((right - left - width) / 2.0f);
            // This centers the progress vertically on half of the logo's offset, placing it below
            // the logo.
            float y = Math.round((top - bottom - height) * PART / 2.0f - height / 2.0f);
            
            mProgress.applyXYVector(x, y, x + width, y + height, 0);
        }
    }

    public synchronized void stop() {
        if (mStop == 0) {
          // Only the first call records the time, so repeated stops do not restart the fade.
          mStop = System.currentTimeMillis();
        }
    }

    public synchronized boolean render(GL10 gl) {
        final long stop = mStop;
        
        float opacity = 1.0f;
        if (stop > 0) {
            // Opacity falls linearly over FADE_OUT_TIME; 100 ms after stop it is 1 − 100/250 =
            // 0.6, and it reaches 0 at 250 ms.
            opacity = 1.0f - (System.currentTimeMillis() - stop) / (float) FADE_OUT_TIME;
            // When the splash is fully faded, both textures are deleted and nulled so later calls
            // skip them, and false tells the caller the splash is finished.
            if (opacity <= 0.0f) {
                
                GLBitmapTexture logoTexture = mLogoTexture;
                if (logoTexture != null) {
                    logoTexture.delete();
                    mLogoTexture = null;
                }
                
                GLViewTexture progressTexture = mProgressTexture;
                if (progressTexture != null) {
                    progressTexture.delete();
                    mProgressTexture = null;
                }
                
                return false;
            }
        }

        // Draw background
        GLUtilities.disableBlend(gl);
        GLUtilities.disableTextures(gl);
        float[] color = mColor;
        // The background is the only layer whose own alpha is scaled by the fade; the logo uses
        // white with the fade opacity alone.
        gl.glColor4f(color[0], color[1], color[2], color[3] * opacity);
        mBackground.render(gl, false);

        GLUtilities.enableTextures(gl);
        GLTextureManager.setAllowedLoads(2);

        // Draw logo
        GLBitmapTexture logo = mLogoTexture;
        // The logo is drawn only on frames where its texture reports it is ready to render.
        if (logo != null && logo.prepareForRender(gl)) {
            gl.glColor4f(1, 1, 1, opacity);    
            mLogo.render(gl, false);
        }
        
        // The progress indicator is hidden for the whole fade-out, so it is never redrawn after
        // stop.
        if (stop == 0) {
            GLViewTexture progress = mProgressTexture; 
            if (progress != null && progress.prepareForRender(gl)) {
                // Draw progress bar
                mProgress.render(gl);
                
                // Update bar
                if (!mUpdatingProgress) {
                    // The flag is set before posting; the runnable clears it after drawing, which
                    // lets the next frame schedule the next rotation step.
                    mUpdatingProgress = true;
                    mHandler.post(mUpdateProgress);
                }
            }
        }
        
        return true;
    }
    
    /**
     * Swaps the message text to the configured loading string and redraws the view texture at
     * once; it does nothing after stop or when there is no progress layout.
     */
    public synchronized void positioningDone() {
        GLViewTexture progress = mProgressTexture;
        if (progress != null && mStop == 0) {
            mProgressTextView.setText(mLoadLobsStringId);
            progress.draw();   
        }
    }

}
