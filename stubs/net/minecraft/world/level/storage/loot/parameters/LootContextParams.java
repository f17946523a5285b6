/* Plain stand-in for Minecraft's LootContextParams: only the members this mod calls. */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Four loot parameter keys, each named by a default-namespace id, that
 * LootContext.getOptionalParameter looks values up by.
 */
public final class LootContextParams {
    private LootContextParams() {}

    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>(Identifier.withDefaultNamespace("this_entity"));
    public static final LootContextParam<Player> LAST_DAMAGE_PLAYER = new LootContextParam<>(Identifier.withDefaultNamespace("last_damage_player"));
    public static final LootContextParam<Entity> ATTACKING_ENTITY = new LootContextParam<>(Identifier.withDefaultNamespace("attacking_entity"));
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>(Identifier.withDefaultNamespace("origin"));
}
