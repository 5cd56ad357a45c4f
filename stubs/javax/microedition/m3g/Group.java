// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    Vector children = new Vector();

    public void addChild(Node child) {
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[children.size()];
        children.copyInto(refs);
        return refs;
    }
}
