/*
 * Helpers for 4x4 float matrices used with android.opengl.Matrix: building and resetting
 * identities, mirroring in place, and a projection times camera matrix. For a quad spanning -1..1,
 * that matrix shows the media at its own aspect ratio filling the view, cropping the overflowing
 * axis evenly.
 */
package app.net;

import android.opengl.Matrix;

public enum MatrixUtils {

    /**
     * An enum with no constants cannot be instantiated, so only the static methods are used.
     */
    ;

    /**
     * Mirrors the matrix horizontally and/or vertically
     */
    public static float[] flipMatrix(float[] m, boolean x, boolean y) {
        // Scales m in place by -1 on each chosen axis and leaves z unchanged; with neither axis
        // chosen, m is returned untouched.
        if (x || y) {
            Matrix.scaleM(m, 0, x ? -1 : 1, y ? -1 : 1, 1);
        }
        return m;
    }

    /** identity 4x4 matrix */
    public static float[] identityMatrix() {
        float mtx[] = new float[16];
        mtx[0] = 1.0f;
        mtx[5] = 1.0f;
        mtx[10] = 1.0f;
        mtx[15] = 1.0f;
        return mtx;
    }

    /** renderMatrix = orthoMatrix * lookMatrix
     */
    public static void fitToView(float[] renderMatrix,
        int mediaWidth, int mediaHeight, int viewWidth, int viewHeight) {

        // Any non-positive size leaves renderMatrix unchanged.
        if (mediaHeight <= 0 || mediaWidth <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float ratioWidth = (float) viewWidth / (float) viewHeight;
        float ratioHeight = (float) mediaWidth / (float) mediaHeight;
        float  orthoMatrix[] = new float[16];
        float  lookMatrix[] = new float[16];
        // Example: 16:9 media gives 1.78 and a square view gives 1, so x spans plus or minus
        // 0.5625. The visible part of the media is then 1.78 times 0.5625, which equals 1,
        // matching the view.
        if (ratioHeight > ratioWidth) {
            Matrix.orthoM(orthoMatrix, 0, -1 * (ratioWidth / ratioHeight), 1 * (ratioWidth / ratioHeight),
                    -1, 1, 1, 3);
        } else {
            Matrix.orthoM(orthoMatrix, 0, -1, 1, 1 * (-ratioHeight / ratioWidth),
                    1 * (ratioHeight / ratioWidth), 1, 3);
        }

        // Camera at z=1 looking at the origin with y up, so the z=0 plane sits at distance 1, the
        // near limit of the ortho range.
        Matrix.setLookAtM(lookMatrix, 0, 0.0f, 0.0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(renderMatrix, 0, orthoMatrix, 0, lookMatrix, 0);
    }

    /**
     * Needs at least 16 elements; any entries past 16 are zeroed as well.
     */
    public static float[] setIdentity(float[] matrix) {
        for (int i = 0; i < matrix.length; ++i) matrix[i] = 0;
        for (int i = 0; i < 4; ++i) matrix[i * 4 + i] = 1;
        return matrix;
    }
}
