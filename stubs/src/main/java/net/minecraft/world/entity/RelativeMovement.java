// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT;
    public static final Set<RelativeMovement> f_263761_ = EnumSet.allOf(RelativeMovement.class);
    public static final Set<RelativeMovement> f_263706_ = EnumSet.of(X_ROT, Y_ROT);
}
