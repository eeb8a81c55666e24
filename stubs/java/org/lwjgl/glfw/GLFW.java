// Stand-in for LWJGL's GLFW bindings: only what PvPCore and the stand-in game call.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers key and mouse button queries from state the stand-in client sets from typed input,
 * where the real library reads a live window's devices. The window handle is not checked.
 */
public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_MIDDLE = 2;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;

    private static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> BUTTONS_DOWN = ConcurrentHashMap.newKeySet();

    private GLFW() {
    }

    public static int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /**
     * Stand-in only: the stand-in client holds or releases a key.
     */
    public static void setKey(int key, boolean down) {
        if (down) {
            KEYS_DOWN.add(key);
        } else {
            KEYS_DOWN.remove(key);
        }
    }

    /**
     * Stand-in only: the stand-in client holds or releases a mouse button.
     */
    public static void setMouseButton(int button, boolean down) {
        if (down) {
            BUTTONS_DOWN.add(button);
        } else {
            BUTTONS_DOWN.remove(button);
        }
    }
}
