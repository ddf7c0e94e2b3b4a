package com.obsadex.jujutsuslop.domain.spatial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/** The entity whose server tick is running, so a portal-crossing carrier can resolve its owner. */
public final class PortalCarrierExecution {
    /**
     * Each thread keeps its own stack. Every enter must be matched by one exit.
     */
    private static final ThreadLocal<List<Entity>> STACK = ThreadLocal.withInitial(ArrayList::new);

    public static void enter(Entity entity) { STACK.get().add(entity); }

    /**
     * Exit on an empty stack does nothing.
     */
    public static void exit() { List<Entity> s = STACK.get(); if (!s.isEmpty()) s.remove(s.size() - 1); }

    public static Entity current() { List<Entity> s = STACK.get(); return s.isEmpty() ? null : s.get(s.size() - 1); }

    private PortalCarrierExecution() {}
}
