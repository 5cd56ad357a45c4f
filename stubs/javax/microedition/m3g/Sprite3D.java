// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Sprite3D extends Node {

    boolean scaled;
    Image2D image;
    Appearance appearance;
    int[] crop;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setCrop(int x, int y, int width, int height) {
        crop = new int[] {x, y, width, height};
    }

    Object3D[] references() {
        return new Object3D[] {image, appearance};
    }
}
