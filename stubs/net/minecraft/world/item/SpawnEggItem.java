/* Plain stand-in for Minecraft's SpawnEggItem: only the members this mod calls; used on a block, it hatches its mob beside it. */
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(Properties properties) { super(properties); type = properties.spawnEgg; }

    /** On the server: its mob stands on the face used, set up for its spawn, and one egg is used up (not by a creative player). */
    @Override public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Entity mob = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (mob == null) return InteractionResult.FAIL;
        mob.snapTo(Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace())));
        if (mob instanceof Mob m) m.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.SPAWN_ITEM_USE, null);
        level.addFreshEntity(mob);
        if (!context.getPlayer().hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
