// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    Image image;
    int width, height;

    public Image2D(int format, Object image) {
        this.image = (Image) image;
        width = this.image.getWidth();
        height = this.image.getHeight();
    }
}
