// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Scene files are art that is not written: the named resource must exist, and load returns a
// World holding the objects the game looks up by user id, with blank 1 x 1 texture images.
public class Loader {

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        in.close();
        World world = new World();
        if (name.equals("/ball.m3g")) {
            Appearance first = appearance(15);
            first.compositingMode = (CompositingMode) id(new CompositingMode(), 5);
            first.textures[0] = texture(11);
            world.addChild((Mesh) id(new Mesh(new Appearance[] {first, appearance(0)}), 31));
        } else {
            Appearance table = appearance(0);
            table.textures[0] = texture(8);
            Group cue = (Group) id(new Group(), 32);
            cue.addChild((Mesh) id(new Mesh(new Appearance[] {appearance(0)}), 33));
            world.addChild((Group) id(new Group(), 28));
            world.addChild((Light) id(new Light(), 30));
            world.addChild((Light) id(new Light(), 31));
            world.addChild(cue);
            world.addChild((Group) id(new Group(), 34));
            world.addChild((Mesh) id(new Mesh(new Appearance[] {table}), 35));
        }
        return new Object3D[] {world};
    }

    private static Object3D id(Object3D object, int userID) {
        object.userID = userID;
        return object;
    }

    private static Appearance appearance(int userID) {
        Appearance appearance = (Appearance) id(new Appearance(), userID);
        appearance.material = new Material();
        appearance.polygonMode = new PolygonMode();
        return appearance;
    }

    private static Texture2D texture(int userID) {
        return (Texture2D) id(new Texture2D(new Image2D(99, Image.createImage(1, 1))), userID);
    }
}
