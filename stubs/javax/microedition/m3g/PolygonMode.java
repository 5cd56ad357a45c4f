// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    int culling;

    public void setCulling(int mode) {
        culling = mode;
    }
}
