// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Light extends Node {

    float intensity;
    int mode;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
