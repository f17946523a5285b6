/* Plain stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only the members this mod calls. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speed;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this.mob = mob; this.speed = speed; }

    @Override public boolean canUse() { return !mob.isNoAi(); }
}
