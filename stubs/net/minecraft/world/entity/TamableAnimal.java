/* Plain stand-in for Minecraft's TamableAnimal: only the members this mod calls; it keeps its owner. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public abstract class TamableAnimal extends Animal {
    private @Nullable LivingEntity owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public void tame(LivingEntity owner) { this.owner = owner; }
    public boolean isOwnedBy(LivingEntity entity) { return owner == entity; }
}
