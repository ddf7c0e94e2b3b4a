/*
 * Accessors for an optional projection owner id, two frame flags, and a setter for one flag.
 */
package com.obsadex.jujutsuslop.projection;

import java.util.Optional;
import java.util.UUID;

public interface ProjectionOwner {
    Optional<UUID> jslop$projectionOwner();

    boolean jslop$hiddenAlternateFrame();

    boolean jslop$hologram();

    void jslop$setHiddenAlternateFrame(boolean hidden);
}
