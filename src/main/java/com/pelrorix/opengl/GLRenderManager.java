package com.pelrorix.opengl;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;

import com.pelrorix.opengl.texture.GLTextureManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that sets depth and clear state from the GLRenderContext's needs and forwards the GL
 * callbacks to it and to GLTextureManager.
 */
public class GLRenderManager implements GLView.Renderer {

    /*
     * Indicates if the Context needs to use a depth buffer
     */
    private boolean mDepth;
    /*
     * Indicates if the Context needs a translucent surface
     */
    private boolean mTranslucent;
    /*
     * Holds the OpenGL Context
     */
    private GLRenderContext mContext;
    /*
     * Holds a Handler to the MainThread
     */
    private Handler mMainThread = new Handler();
    /*
     * ClearMask for Clearing the buffer before drawning
     */
    private int mClearMask;
    /*
     * Holds the current ViewPort originX, originY, width, height
     */
    private int[] mViewPort;
    /*
     * Debug frame rate
     */
    private long mLastTime;
    private int mDebugCounter;

    /**
     * Constructor
     * 
     * @param context
     *            The GLContext to render
     */
    public GLRenderManager(GLRenderContext context) {
        mContext = context;
        /*
         * Check if the Context needs a DepthBuffer and/or a translucent surface
         */
        mDepth = context.needsDepth();
        mTranslucent = context.needsTranslucent();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // GLTextureManager gets each frame before the buffer is cleared and before the context
        // draws.
        GLTextureManager.onDrawFrame(gl);
        // mClearMask is set in onSurfaceCreated and includes the depth bit only when depth was
        // requested.
        gl.glClear(mClearMask);
        mContext.onDrawFrame(gl);

        // Blocks the render thread for about 1 ms after every frame; an interruption is only
        // logged.
        synchronized (this) {
            try {
                wait(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /*
         * Log the frame rate every 256 frames
         */
        mDebugCounter++;
        // True every 256th frame, when the low 8 bits are zero. 256 frames times 1000 ms gives
        // 256000, so 256 frames in 4000 ms logs 64 fps.
        if ((mDebugCounter & 0xff) == 0) {
            long currentTime = System.currentTimeMillis();
            long timeDelta = currentTime - mLastTime;
            Log.d("GLRenderManager.onDrawFrame()", (256000.0f / timeDelta) + " fps");
            mLastTime = currentTime;
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        // A new array is handed to the context on every size change rather than updating the old
        // one.
        mViewPort = new int[] { 0, 0, width, height };
        mContext.onViewPortChanged(gl, mViewPort);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        /*
         * Disable dithering
         */
        gl.glDisable(GL10.GL_DITHER);

        /*
         * Some one-time OpenGL initialization. Including settings which do not
         * need to be reset every time the from is rendered.
         */
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_SMOOTH);

        if (mDepth) {
            /*
             * Enable depth testing and clear the depth buffer on every frame
             */
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            // Depth clears to the far plane; with GL_LEQUAL, fragments at equal depth still pass.
            gl.glClearDepthf(1.0f);
            mClearMask = GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT;
        } else {
            gl.glDisable(GL10.GL_DEPTH_TEST);
            mClearMask = GL10.GL_COLOR_BUFFER_BIT;
        }

        mContext.onSurfaceCreated(gl);

        /*
         * Notify TextureManager, it may need to recreate the TextureHandles
         */
        GLTextureManager.onSurfaceCreated(gl);

        // The GL callback runs on the render thread, so texture loss is reported through the
        // Handler on the thread that built this manager.
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                /*
                 * Notify the (Textures) need to be reloaded
                 */
                mContext.onTexturesLost();
            }
        });
    }

    public void onPause() {
        mContext.onPause();
    }

    public void onResume() {
        mContext.onResume();
    }

    /**
     * Sets the GLView for the GLRenderManager.
     * 
     * @param view
     *            The View to render to
     */
    public void setView(GLView view) {
        // 8 bits per RGBA channel, a 16-bit depth buffer only when depth is needed, and no
        // stencil.
        view.setEGLConfigChooser(8, 8, 8, 8, mDepth ? 16 : 0, 0);
        if (mTranslucent) {
            /*
             * Set the view format to translucent
             */
            view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        /*
         * Set the renderer for the view
         */
        view.setRenderer(this);

        /*
         * Notify the GLContext that it can prepare for the the view
         */
        mContext.prepareView(view);

    }

    public GLRenderContext getRenderContext() {
        return mContext;
    }

}
