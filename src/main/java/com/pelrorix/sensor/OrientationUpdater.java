package com.pelrorix.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Class for providing the user with Accelerometer and Compass updates
 * 
 */
public class OrientationUpdater extends AbstractUpdater implements SensorEventListener {
    /*
     * Conversion numbers
     */
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0f);
    private static final float RADIANS_TO_DEGREES = (float) (180.0f / Math.PI);
    private static final String LOG_TAG = "OrientationUpdater";

    /*
     * Screen Orientation defines
     */
    public static final int UP = 0;
    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    public static final int DOWN = 3;

    /**
     * getOrientation returns radians, so the ±45° pitch window is converted once here.
     */
    private static final float MIN_LANDSCAPE_PITCH = -45 * DEGREES_TO_RADIANS;
    private static final float MAX_LANDSCAPE_PITCH = 45 * DEGREES_TO_RADIANS;

    protected ArrayList<OrientationUpdateListener> mListeners = new ArrayList<OrientationUpdateListener>();
    private SensorManager mSensorManager;
    private boolean mLandscape;
    private RotationMatrixFilter mRotationMatrixFilter = new RotationMatrixFilter();

    /*
     * Temp matrixes/vectors for the calculations
     */
    private float[] mRMatrixA = new float[16];
    private float[] mRMatrixB = new float[16];
    private float[] mMags = new float[3];
    private float[] mAccels = new float[3];

    private float[] mVector1 = new float[4];
    private float[] mVector2 = new float[4];
    private float[] mValues = new float[3];

    private int mLogCounter;

    public OrientationUpdater(boolean enableLandscape) {
        mLandscape = enableLandscape;
    }

    /**
     * Adds a listener to the handler
     * 
     * @param listener
     */
    public final void addListener(OrientationUpdateListener listener) {
        this.mListeners.add(listener);
    }

    /**
     * Removes the listener
     * 
     * @param listener
     */
    public final void removeListener(OrientationUpdateListener listener) {
        int index = this.mListeners.indexOf(listener);
        if (index != -1) {
            this.mListeners.remove(index);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        int type = sensor.getType();
        /*
         * Retrieve references arrays to ensure always on "local" memory
         */
        final float[] mags = mMags;
        final float[] accels = mAccels;
        // Any event that is not magnetic is taken as accelerometer data; only these two sensors
        // are registered.
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mags, 0, 3);
        } else {
            System.arraycopy(event.values, 0, accels, 0, 3);
        }

        // 16-element arrays make getRotationMatrix write the 4x4 form.
        float[] rmatrixa = mRMatrixA;
        final float[] values = mValues;
        /*
         * This call combines the magnetic and the accelerometer values into a
         * rotation matrix
         */
        if (SensorManager.getRotationMatrix(rmatrixa, null, accels, mags)) {
            /*
             * For landscape the axes are remapped and the remapped matrix is
             * used as input of the filter
             */
            float[] worldRotation = mRMatrixB;
            // remapCoordinateSystem cannot write into its input, so it writes into the other
            // buffer. The swap then leaves the remapped matrix as the filter input and the free
            // buffer as the output.
            if (mLandscape) {
                SensorManager.remapCoordinateSystem(rmatrixa, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, worldRotation);
                float[] tmp = rmatrixa;
                rmatrixa = worldRotation;
                worldRotation = tmp;
            }

            /*
             * get the average rotation matrix from the sensor to make things
             * smoother
             */
            mRotationMatrixFilter.mean(rmatrixa, worldRotation);

            /*
             * Decode the azimuth, pitch and roll values:
             * 
             * azimuth == rotation around the Z axis
             * pitch == rotation around the X axis
             * roll == rotation around the Y axis
             * 
             */
            SensorManager.getOrientation(worldRotation, values);

            // values holds azimuth, pitch and roll in radians.
            float azimuth;
            float pitch = values[1];
            int screenUpSide;
            /*
             * Small pitch: the device is held sideways, the roll tells which
             * side is up
             */
            if (pitch > MIN_LANDSCAPE_PITCH && pitch < MAX_LANDSCAPE_PITCH) {
                // Negative roll means RIGHT, otherwise LEFT.
                if (values[2] < 0) {
                   screenUpSide = RIGHT;
                } else {
                    screenUpSide = LEFT;
                }
                // An azimuth of 1.0 rad gives about 57.3°.
                azimuth = values[0] * RADIANS_TO_DEGREES;
            } else {
                /*
                 * Otherwise the device is held upright or upside down, the
                 * roll is combined with the azimuth
                 */
                float angle;
                // Negative pitch means UP, and roll is subtracted from azimuth. For azimuth 0.5
                // and roll 0.2 that is 0.3 rad, about 17.2°.
                if (pitch < 0) {
                    screenUpSide = UP;
                    angle = values[0] - values[2];

                } else {
                    screenUpSide = DOWN;
                    angle = values[0] + values[2];
                }

                azimuth = angle * RADIANS_TO_DEGREES;
            }

            /*
             * Lets do notifications
             */
            final ArrayList<OrientationUpdateListener> listeners = mListeners;
            final int count = listeners.size();
            for (int i = 0; i < count; i++) {
                OrientationUpdateListener listener = listeners.get(i);
                // worldRotation is one of the reused buffers and is overwritten on the next event.
                listener.onOrientation(screenUpSide, worldRotation, azimuth);
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected String getServiceName() {
        return Context.SENSOR_SERVICE;
    }

    @Override
    protected void onServiceCreated(Object service) {
        this.mSensorManager = (SensorManager) service;
    }

    @Override
    protected void onStartService() throws UpdateServiceException {
        // Both sensors feed this one listener at the game rate; onStopService unregisters it from
        // both at once.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStopService() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * A filter to smoothen out the Rotation Matrix
     * Output = Output*INV_MEAN_FACTOR+Input*MEAN_FACTOR
     */
    private class RotationMatrixFilter {
        /**
         * Each event moves the output 5% toward the input. mLastMatrix starts at zero, so a
         * constant input x reaches x(1-0.95^n), about 64% of x after 20 events.
         */
        private final static float MEAN_FACTOR = 0.05f;
        private final static float INV_MEAN_FACTOR = 0.95f;

        float[] mLastMatrix = new float[16];

        /**
         * Blends the input into the last output and writes the result to output
         * 
         * @param input
         * @param output
         */
        public void mean(float[] input, float[] output) {
            final float[] lastMatrix = mLastMatrix;
            for (int i = 0; i < 16; i++) {
                // The result is stored in both arrays so the next call blends from it. Each of the
                // 16 elements is blended on its own.
                output[i] = lastMatrix[i] = lastMatrix[i] * INV_MEAN_FACTOR + input[i] * MEAN_FACTOR;
            }
        }
    }
}
