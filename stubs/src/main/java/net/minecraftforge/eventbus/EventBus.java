// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    public record Listener(Object owner, Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled, boolean lenient, Consumer<Event> action) {}

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) { this.name = name; }

    public List<Listener> getListeners() { return listeners; }

    private synchronized void add(Listener l) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority().ordinal() <= l.priority().ordinal()) i++;
        listeners.add(i, l);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Method m : cls.getMethods())
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) found.add(m);
        for (Method m : found) {
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            m.setAccessible(true);
            SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
            Class<?> type = m.getParameterTypes()[0];
            Type generic = null;
            if (GenericEvent.class.isAssignableFrom(type) && m.getGenericParameterTypes()[0] instanceof ParameterizedType p) {
                Type arg = p.getActualTypeArguments()[0];
                generic = arg instanceof ParameterizedType pa ? pa.getRawType() : arg;
            }
            Object receiver = statics ? null : target;
            add(new Listener(target, type, generic, a.priority(), a.receiveCanceled(), false, e -> invoke(m, receiver, e)));
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getCause();
            if (t instanceof RuntimeException r) throw r;
            if (t instanceof Error err) throw err;
            throw new RuntimeException(t);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Event> void addLambda(EventPriority priority, boolean receiveCanceled, Class<?> type, Type generic, Consumer<T> consumer) {
        // With no event type given, the listener is registered for every Event, and a
        // ClassCastException thrown in a lambda or bus frame is swallowed; Forge instead infers
        // the event type from the lambda and calls it only for matching events.
        add(new Listener(consumer, type == null ? Event.class : type, generic, priority, receiveCanceled, type == null, e -> consumer.accept((T) e)));
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) { addLambda(EventPriority.NORMAL, false, null, null, consumer); }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) { addLambda(priority, false, null, null, consumer); }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        addLambda(priority, receiveCancelled, eventType, null, consumer);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> filter, Consumer<T> consumer) {
        addLambda(EventPriority.NORMAL, false, GenericEvent.class, filter, consumer);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> filter, EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        addLambda(priority, receiveCancelled, eventType, filter, consumer);
    }

    @Override
    public void unregister(Object object) { listeners.removeIf(l -> l.owner() == object); }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type().isInstance(event)) continue;
            if (l.generic() != null && !(event instanceof GenericEvent<?> g && l.generic().equals(g.getGenericType()))) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (!l.lenient()) { l.action().accept(event); continue; }
            try {
                l.action().accept(event);
            } catch (ClassCastException ex) {
                StackTraceElement[] st = ex.getStackTrace();
                String c = st.length == 0 ? "" : st[0].getClassName();
                if (!c.contains("$$Lambda") && !c.equals(EventBus.class.getName())) throw ex;
            }
        }
        // Returns the cancel flag even for an event class not marked @Cancelable; Forge also
        // requires the event to be cancelable.
        return event.isCanceled();
    }

    @Override
    public void start() {}

    @Override
    public String toString() { return "EventBus[" + name + "]"; }
}
