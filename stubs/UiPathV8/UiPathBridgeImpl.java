// Stand-in for UiPathBridgeImpl of the UiPath robot's UiPathV8.jar, which can't be had here:
// it only shows that it was made, and by which class loader.
package UiPathV8;

public class UiPathBridgeImpl {

    public UiPathBridgeImpl() {
        System.err.println("UiPathV8.UiPathBridgeImpl created by " + getClass().getClassLoader());
    }
}
