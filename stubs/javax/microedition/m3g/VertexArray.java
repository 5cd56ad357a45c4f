// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }
}
