// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    int blending;
    float alphaThreshold;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }
}
