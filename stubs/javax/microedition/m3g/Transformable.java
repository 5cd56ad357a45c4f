// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

// Keeps translation, orientation, scale and the generic matrix apart; the composite is T R S M.
public abstract class Transformable extends Object3D {

    // The setters replace these arrays rather than write into them, so a copy may share them.
    float[] translation = {0, 0, 0};
    float[] scale = {1, 1, 1};
    Transform orientation = new Transform();
    Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[] {tx, ty, tz};
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[] {sx, sy, sz};
    }

    public void getScale(float[] xyz) {
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        Transform rotation = new Transform();
        rotation.postRotate(angle, ax, ay, az);
        rotation.postMultiply(orientation);
        orientation = rotation;
    }

    public void setTransform(Transform transform) {
        transform.get(this.transform.m);
    }

    public void getTransform(Transform transform) {
        this.transform.get(transform.m);
    }

    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.postMultiply(orientation);
        transform.postScale(scale[0], scale[1], scale[2]);
        transform.postMultiply(this.transform);
    }
}
