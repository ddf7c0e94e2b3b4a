// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface HasResult {}

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {}

    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) if (c.isAnnotationPresent(Cancelable.class)) return true;
        return false;
    }

    public boolean isCanceled() { return canceled; }

    /**
     * No check here; Forge throws UnsupportedOperationException when the event is not cancelable.
     */
    public void setCanceled(boolean cancel) { canceled = cancel; }

    public boolean hasResult() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) if (c.isAnnotationPresent(HasResult.class)) return true;
        return false;
    }

    public Result getResult() { return result; }

    public void setResult(Result value) { result = value; }
}
