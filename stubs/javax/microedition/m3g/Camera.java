// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Camera extends Node {

    float[] perspective;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective = new float[] {fovy, aspectRatio, near, far};
    }
}
