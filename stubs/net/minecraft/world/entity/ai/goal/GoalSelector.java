/* Plain stand-in for Minecraft's GoalSelector: only the members this mod calls; it keeps the goals by priority and runs them on the mob's tick. */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    public record WrappedGoal(int priority, Goal goal) {}

    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Set<WrappedGoal> running = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::priority));
    }

    /**
     * One tick: the running goals that can't go on stop; then, most urgent first, a goal starts when each of its
     * flags is free or held by a less urgent goal (which stops) and it can be used; then the running goals tick.
     */
    public void tick() {
        running.removeIf(g -> {
            if (g.goal().canContinueToUse()) return false;
            g.goal().stop();
            return true;
        });
        for (WrappedGoal g : goals) {
            if (running.contains(g)) continue;
            List<WrappedGoal> holders = running.stream().filter(r -> !Collections.disjoint(r.goal().getFlags(), g.goal().getFlags())).toList();
            if (holders.stream().anyMatch(r -> r.priority() <= g.priority()) || !g.goal().canUse()) continue;
            for (WrappedGoal r : holders) {
                r.goal().stop();
                running.remove(r);
            }
            running.add(g);
            g.goal().start();
        }
        for (WrappedGoal g : List.copyOf(running)) g.goal().tick();
    }
}
