/* Plain stand-in for Minecraft's DamageSource: only the members this mod calls; it keeps its type and the entities behind it. */
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final @Nullable Entity direct, causing;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) { this.type = type; this.direct = direct; this.causing = causing; }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }
    public boolean is(TagKey<DamageType> tag) { return false; }
    public @Nullable Entity getEntity() { return causing; }
    public @Nullable Entity getDirectEntity() { return direct; }
    public @Nullable ItemStack getWeaponItem() { return direct == null ? null : direct.getWeaponItem(); }
}
