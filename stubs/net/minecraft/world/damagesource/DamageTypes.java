/* Plain stand-in for Minecraft's DamageTypes: only the keys this mod calls (and those the stand-in damage sources use). */
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DamageTypes {
    public static final ResourceKey<DamageType> DROWN = key("drown"), FALL = key("fall"), FREEZE = key("freeze"), LAVA = key("lava"),
            MAGIC = key("magic"), PLAYER_ATTACK = key("player_attack"), THORNS = key("thorns"),
            WITHER = key("wither"), GENERIC_KILL = key("generic_kill");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name)); }
}
