// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE, VANILLA, THIRD_PERSON_MODEL, DISABLED;

    private static boolean firstPersonPass;

    public static boolean isFirstPersonPass() { return firstPersonPass; }

    public static void setFirstPersonPass(boolean value) { firstPersonPass = value; }
}
