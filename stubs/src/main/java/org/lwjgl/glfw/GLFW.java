// Stand-in for the device (LWJGL GLFW): constants at their real values; key and mouse queries answer from the keys the launcher holds down.
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Key and mouse queries ignore the window handle and read the launcher's held-key state.
 */
public class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1, GLFW_REPEAT = 2, GLFW_KEY_UNKNOWN = -1,
            GLFW_KEY_SPACE = 32, GLFW_KEY_0 = 48, GLFW_KEY_1 = 49, GLFW_KEY_2 = 50, GLFW_KEY_3 = 51, GLFW_KEY_4 = 52, GLFW_KEY_5 = 53,
            GLFW_KEY_6 = 54, GLFW_KEY_7 = 55, GLFW_KEY_8 = 56, GLFW_KEY_9 = 57,
            GLFW_KEY_A = 65, GLFW_KEY_B = 66, GLFW_KEY_C = 67, GLFW_KEY_D = 68, GLFW_KEY_E = 69, GLFW_KEY_F = 70, GLFW_KEY_G = 71,
            GLFW_KEY_H = 72, GLFW_KEY_I = 73, GLFW_KEY_J = 74, GLFW_KEY_K = 75, GLFW_KEY_L = 76, GLFW_KEY_M = 77, GLFW_KEY_N = 78,
            GLFW_KEY_O = 79, GLFW_KEY_P = 80, GLFW_KEY_Q = 81, GLFW_KEY_R = 82, GLFW_KEY_S = 83, GLFW_KEY_T = 84, GLFW_KEY_U = 85,
            GLFW_KEY_V = 86, GLFW_KEY_W = 87, GLFW_KEY_X = 88, GLFW_KEY_Y = 89, GLFW_KEY_Z = 90,
            GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257, GLFW_KEY_TAB = 258, GLFW_KEY_BACKSPACE = 259, GLFW_KEY_DELETE = 261,
            GLFW_KEY_RIGHT = 262, GLFW_KEY_LEFT = 263, GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265, GLFW_KEY_HOME = 268, GLFW_KEY_END = 269,
            GLFW_KEY_F1 = 290, GLFW_KEY_F8 = 297, GLFW_KEY_KP_ENTER = 335, GLFW_KEY_LEFT_SHIFT = 340, GLFW_KEY_LEFT_CONTROL = 341,
            GLFW_KEY_LEFT_ALT = 342, GLFW_KEY_RIGHT_SHIFT = 344, GLFW_KEY_RIGHT_CONTROL = 345, GLFW_KEY_RIGHT_ALT = 346,
            GLFW_MOUSE_BUTTON_LEFT = 0, GLFW_MOUSE_BUTTON_RIGHT = 1, GLFW_MOUSE_BUTTON_MIDDLE = 2,
            GLFW_MOD_SHIFT = 1, GLFW_MOD_CONTROL = 2, GLFW_MOD_ALT = 4;

    public static int glfwGetKey(long window, int key) { return InputConstants.isHeld(key) ? GLFW_PRESS : GLFW_RELEASE; }
    public static int glfwGetMouseButton(long window, int button) { return InputConstants.isButtonHeld(button) ? GLFW_PRESS : GLFW_RELEASE; }
    /**
     * Counts from System.nanoTime's arbitrary origin, not from GLFW initialisation as the real
     * call does.
     */
    public static double glfwGetTime() { return System.nanoTime() / 1.0E9; }
}
