// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.core.data;

public enum AnimationFormat {
    JSON_EMOTECRAFT, JSON_MC_ANIM, QUARK, BINARY, UNKNOWN
}
