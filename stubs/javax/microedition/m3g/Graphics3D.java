// Stand-in for the JSR-184 class of the same name (part of the M3G stand-in in stubs/, draws nothing).
package javax.microedition.m3g;

public class Graphics3D {

    private static final Graphics3D INSTANCE = new Graphics3D();

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public void bindTarget(Object target) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
