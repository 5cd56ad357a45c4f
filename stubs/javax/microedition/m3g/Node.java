// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Group parent;
    boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }
}
