/*
 * Walks an ownership chain from source, up to five steps, and returns the first element that
 * passes the living test, or null.
 */
package com.obsadex.jujutsuslop.projection;

import java.util.function.Function;
import java.util.function.Predicate;

public final class ProjectionAttackOwner {
    private ProjectionAttackOwner() {
    }

    public static <T> T resolve(T source, Predicate<T> living, Function<T, T> owner) {
        for (int depth = 0; source != null && depth < 5; depth++) {
            if (living.test(source)) {
                return source;
            }

            T next = owner.apply(source);
            // An element that owns itself ends the walk with null.
            if (next == source) {
                return null;
            }
            source = next;
        }

        return null;
    }
}
