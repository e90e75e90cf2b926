package com.nttdocomo.opt.ui.j3d;

/**
 * Stand-in for the phone's 3D transform: a 3x4 matrix (rotation and scale in m00..m22, the
 * translation in m03, m13, m23) in fixed point, where 4096 is 1.0. Angles also count 4096 to a
 * full turn.
 */
public class AffineTrans {

    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public void setIdentity() {
        set(new int[] { 4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0 });
    }

    /** A rotation about the X axis; the translation is cleared. */
    public void setRotateX(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        set(new int[] { 4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0 });
    }

    /** A rotation about the Y axis; the translation is cleared. */
    public void setRotateY(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        set(new int[] { c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0 });
    }

    /** this = this x t. */
    public void mul(AffineTrans t) {
        mul(this, t);
    }

    /** this = a x b: b is applied first. */
    public void mul(AffineTrans a, AffineTrans b) {
        int[] x = a.get();
        int[] y = b.get();
        int[] r = new int[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                long sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += (long) x[row * 4 + k] * y[k * 4 + col];
                }
                r[row * 4 + col] = (int) (sum >> 12) + (col == 3 ? x[row * 4 + 3] : 0);
            }
        }
        set(r);
    }

    private static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    private static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }

    private int[] get() {
        return new int[] { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23 };
    }

    private void set(int[] v) {
        m00 = v[0]; m01 = v[1]; m02 = v[2]; m03 = v[3];
        m10 = v[4]; m11 = v[5]; m12 = v[6]; m13 = v[7];
        m20 = v[8]; m21 = v[9]; m22 = v[10]; m23 = v[11];
    }
}
