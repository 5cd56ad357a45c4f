// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Material extends Object3D {

    // Ambient (1024), diffuse (2048), emissive (4096) and specular (8192) colours.
    int[] colors = new int[4];

    public void setColor(int target, int argb) {
        for (int i = 0; i < 4; i++) {
            if ((target & 1024 << i) != 0) {
                colors[i] = argb;
            }
        }
    }
}
