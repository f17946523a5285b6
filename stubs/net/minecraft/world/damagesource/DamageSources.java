/* Plain stand-in for Minecraft's DamageSources: only the members this mod calls. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    /**
     * Each call builds a new source; Minecraft returns one cached instance.
     */
    public DamageSource fall() { return new DamageSource(DamageTypes.FALL, null, null); }
    public DamageSource magic() { return new DamageSource(DamageTypes.MAGIC, null, null); }
    public DamageSource wither() { return new DamageSource(DamageTypes.WITHER, null, null); }
    public DamageSource genericKill() { return new DamageSource(DamageTypes.GENERIC_KILL, null, null); }
    public DamageSource playerAttack(Entity player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource thorns(Entity from) { return new DamageSource(DamageTypes.THORNS, from, from); }
}
