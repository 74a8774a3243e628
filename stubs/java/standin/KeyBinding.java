package standin;

/**
 * Stand-in for the game's key binding, shared by both of its namings (Fabric's class_304 and
 * Forge's KeyMapping): it counts the presses of its key and hands them out one at a time.
 */
public class KeyBinding {
    private final int keyCode;
    private int timesPressed;

    protected KeyBinding(int keyCode) {
        this.keyCode = keyCode;
    }

    /** A press of the GLFW key code {@code key}; counted when this binding is bound to it. */
    public void press(int key) {
        if (key == keyCode) {
            timesPressed++;
        }
    }

    protected boolean consumeClick() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }
}
