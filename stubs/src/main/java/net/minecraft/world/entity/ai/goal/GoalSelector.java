// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    public GoalSelector(java.util.function.Supplier<?> profiler) {}
    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void addGoal(int priority, Goal goal) { m_25352_(priority, goal); }
    public void m_262460_(Predicate<Goal> filter) { availableGoals.removeIf(w -> { if (filter.test(w.m_26015_())) { if (w.m_7620_()) w.m_8041_(); return true; } return false; }); }
    public void removeAllGoals(Predicate<Goal> filter) { m_262460_(filter); }
    public void m_25363_(Goal goal) { m_262460_(g -> g == goal); }
    public void removeGoal(Goal goal) { m_25363_(goal); }
    public Set<WrappedGoal> m_148105_() { return availableGoals; }
    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public Stream<WrappedGoal> m_25386_() { return availableGoals.stream().filter(WrappedGoal::m_7620_); }
    /**
     * Minecraft's selector lets higher-priority goals block others sharing control flags; here
     * priority is never read, so any goal that can start does.
     */
    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_()) { if (!w.m_8045_()) w.m_8041_(); else w.m_8037_(); }
            else if (w.m_8036_()) w.m_8056_();
        }
    }
    public void tick() { m_25373_(); }
}
