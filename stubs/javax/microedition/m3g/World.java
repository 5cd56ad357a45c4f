// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class World extends Group {

    Camera activeCamera;
    Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
