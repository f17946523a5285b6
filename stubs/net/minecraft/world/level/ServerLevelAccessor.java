/* Plain stand-in for Minecraft's ServerLevelAccessor: only the members this mod calls. */
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
    default void addFreshEntityWithPassengers(Entity entity) { addFreshEntity(entity); }
}
