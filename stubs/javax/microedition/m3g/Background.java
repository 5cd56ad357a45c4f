// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Background extends Object3D {

    boolean colorClearEnabled = true;

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }
}
