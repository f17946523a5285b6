/* Plain stand-in for Minecraft's LivingEntity: only the members this mod calls; it keeps health, absorption, the cooldown after a hurt and effects (counted down on its tick), attributes and equipment. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health, absorption, lastHurt;
    private @Nullable DamageSource lastDamageSource;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /**
     * A hurt, as Minecraft's cooldown allows: a hurt starts 20 ticks of invulnerability; in their first half
     * another hurt deals only what it exceeds the last by.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying()) return false;
        float last = lastHurt;
        if (invulnerableTime > 10) {
            if (amount <= last) return false;
            lastHurt = amount;
            amount -= last;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
        }
        lastDamageSource = source;
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        // Armor, enchantments and resistance don't reduce the damage here, and reaching zero
        // health runs no death handling, unlike Minecraft.
        setHealth(health - (amount - absorbed));
        return true;
    }
    /** On the server its effects count down and end; wither and poison hurt on their beat (poison never kills). */
    @Override public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (!(level() instanceof ServerLevel level)) return;
        for (MobEffectInstance effect : java.util.List.copyOf(effects.values())) {
            // Only wither and poison act in this stub; other effects, such as regeneration, just
            // count down, unlike Minecraft.
            boolean wither = effect.getEffect().value() == MobEffects.WITHER.value(), poison = effect.getEffect().value() == MobEffects.POISON.value();
            if ((wither || poison && health > 1) && effect.getDuration() % Math.max(1, (wither ? 40 : 25) >> effect.getAmplifier()) == 0)
                hurtServer(level, wither ? damageSources().wither() : damageSources().magic(), 1);
            if (!effect.tick()) effects.remove(effect.getEffect().value());
        }
    }
    public @Nullable DamageSource getLastDamageSource() { return lastDamageSource; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
    @Override public @Nullable ItemStack getWeaponItem() { return getMainHandItem(); }

    // Health.
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        // The 3 is fixed here, while Minecraft takes it from the safe fall distance attribute.
        int damage = (int) Math.ceil((distance - 3) * multiplier);
        return damage > 0 && level() instanceof ServerLevel sl && hurtServer(sl, source, damage);
    }

    // Attributes.
    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute.value(), a -> new AttributeInstance(attribute)); }
    /**
     * Any attribute is made at its default on first ask, so it is never null here, unlike
     * Minecraft, where an attribute missing from the type's supplier gives null.
     */
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    // Effects.
    public boolean addEffect(MobEffectInstance effect) { effects.put(effect.getEffect().value(), effect); return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect.value()); }
    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect.value()); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect.value()) != null; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    // Equipment.
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public @Nullable ItemStack getItemBlockingWith() { return null; }
    public void swing(InteractionHand hand) {}

    // Movement and sight.
    public boolean isFallFlying() { return false; }
    public boolean onClimbable() { return false; }
    /**
     * This stub checks only that both entities share a level; Minecraft also casts a ray for
     * blocks in between.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
}
