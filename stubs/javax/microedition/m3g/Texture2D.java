// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    Object3D[] references() {
        return new Object3D[] {image};
    }
}
