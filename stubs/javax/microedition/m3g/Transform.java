// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

// A 4x4 matrix, row-major like M3G's get(float[]).
public class Transform {

    float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0f : 0.0f;
        }
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    // Angle in degrees about the axis (ax, ay, az).
    public void postRotate(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / length, y = ay / length, z = az / length;
        float c = (float) Math.cos(angle * Math.PI / 180), s = (float) Math.sin(angle * Math.PI / 180), t = 1 - c;
        multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    private void multiply(float[] b) {
        float[] result = new float[16];
        for (int i = 0; i < 16; i++) {
            for (int k = 0; k < 4; k++) {
                result[i] += m[i / 4 * 4 + k] * b[k * 4 + i % 4];
            }
        }
        m = result;
    }
}
