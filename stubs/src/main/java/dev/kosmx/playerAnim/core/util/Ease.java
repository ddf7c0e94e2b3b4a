// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    LINEAR, CONSTANT, INSINE, OUTSINE, INOUTSINE, INQUAD, OUTQUAD, INOUTQUAD, INCUBIC, OUTCUBIC, INOUTCUBIC;

    public float invoke(float t) {
        return switch (this) {
            case CONSTANT -> 0;
            case INSINE -> 1 - (float) Math.cos(t * Math.PI / 2);
            case OUTSINE -> (float) Math.sin(t * Math.PI / 2);
            case INOUTSINE -> (float) (-(Math.cos(Math.PI * t) - 1) / 2);
            // Quad and cubic eases stay linear here, unlike playerAnimator.
            default -> t;
        };
    }
}
