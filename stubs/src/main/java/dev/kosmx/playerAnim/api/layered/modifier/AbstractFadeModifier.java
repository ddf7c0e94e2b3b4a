// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

public abstract class AbstractFadeModifier {
    protected final int length;

    protected AbstractFadeModifier(int length) { this.length = length; }

    public int getLength() { return length; }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        // The ease is ignored in this stub, unlike playerAnimator's.
        return new AbstractFadeModifier(length) {};
    }
}
