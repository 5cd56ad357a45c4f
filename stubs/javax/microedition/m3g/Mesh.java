// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Mesh extends Node {

    Appearance[] appearances;

    Mesh(Appearance[] appearances) {
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    // The copy shares the appearances, as M3G's duplicate shares referenced objects.
    public Object3D duplicate() {
        Mesh copy = new Mesh((Appearance[]) appearances.clone());
        copy.userID = userID;
        copy.renderingEnabled = renderingEnabled;
        copy.translation = translation;
        copy.scale = scale;
        orientation.get(copy.orientation.m);
        transform.get(copy.transform.m);
        return copy;
    }

    Object3D[] references() {
        return appearances;
    }
}
