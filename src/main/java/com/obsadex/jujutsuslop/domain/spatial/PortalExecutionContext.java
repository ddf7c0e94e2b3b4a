/*
 * Keeps a per-thread stack of PortalSpatialContext values; push adds one, and closing the returned
 * Scope removes it.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local stack of active portal spatial contexts; scopes must be closed in reverse push order.
 */
public final class PortalExecutionContext {
    private static final ThreadLocal<Deque<PortalSpatialContext>> STACK=ThreadLocal.withInitial(ArrayDeque::new);
    private PortalExecutionContext(){}
    @Nullable public static PortalSpatialContext current(){return STACK.get().peek();}
    public static Scope push(PortalSpatialContext context){STACK.get().push(context);return new Scope(context);}
    /**
     * close acts once; if the top is not this scope's context by identity, the whole stack is
     * cleared before throwing, and an emptied stack removes the ThreadLocal value so the thread
     * keeps no deque.
     */
    public static final class Scope implements AutoCloseable{private final PortalSpatialContext expected;private boolean closed;private Scope(PortalSpatialContext context){expected=context;}@Override public void close(){if(closed)return;closed=true;Deque<PortalSpatialContext>current=STACK.get();if(current.peek()!=expected){current.clear();throw new IllegalStateException("Portal spatial context closed out of order");}current.pop();if(current.isEmpty())STACK.remove();}}
}
