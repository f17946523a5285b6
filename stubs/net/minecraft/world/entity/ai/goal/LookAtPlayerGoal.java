/* Plain stand-in for Minecraft's LookAtPlayerGoal: only the members this mod calls. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) { this.mob = mob; this.lookAtType = lookAtType; this.lookDistance = lookDistance; }

    /**
     * Always false in this stub, so the goal never starts; Minecraft's goal starts near a target.
     */
    @Override public boolean canUse() { return false; }
}
