// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Appearance extends Object3D {

    Material material;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Texture2D[] textures = new Texture2D[1];

    public Material getMaterial() {
        return material;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    Object3D[] references() {
        return new Object3D[] {material, compositingMode, polygonMode, textures[0]};
    }
}
