// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type t = getClass().getGenericSuperclass();
        if (t instanceof ParameterizedType p) {
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof Class<?> c) return c.getName().replace('.', '/');
            if (arg instanceof ParameterizedType pa) return ((Class<?>) pa.getRawType()).getName().replace('.', '/');
            return arg.getTypeName();
        }
        return getClass().getName();
    }
}
