// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public abstract class Object3D {

    int userID;

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] refs = references();
        for (int i = 0; i < refs.length; i++) {
            Object3D found = refs[i] == null ? null : refs[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The objects this one refers to, searched by find.
    Object3D[] references() {
        return new Object3D[0];
    }
}
