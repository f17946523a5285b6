/*
 * Gives three forged uniques their effects by hooking game events, and tells them apart by the
 * card name that cardOf reads off the equipped stack. A death with Skullclamp in the head slot
 * spawns orbs and dust. Each player's tick sets or clears an Embercleave attack speed modifier
 * based on nearby mobs. A successful Batterskull shield block grants absorption and may hurt the
 * attacker. The handlers only filter events and then call public static methods that do the work.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.crafting.Scriptorium;
import com.renbefen.mc.registry.ModDataComponents;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The effects of the three named forged uniques: Skullclamp, Embercleave and Batterskull. */
@EventBusSubscriber(modid = "renbefen")
public final class ForgedEffects {

    private ForgedEffects() {}

    /** The name of the card the stack was forged from, or "" for an empty or unforged stack. */
    public static String cardOf(ItemStack stack) {

        // Stacks without the FORGED_FROM component return before MTGBridge is asked. A card
        // MTGBridge does not know also gives "". The names are compared exactly, as case-sensitive
        // strings.
        if (stack.isEmpty() || !stack.has(ModDataComponents.FORGED_FROM.get())) return "";
        return MTGBridge.cardInfo(ForgedGear.card(stack)).map(CardInfo::name).orElse("");
    }

    /* === SKULLCLAMP === */

    /** What bursts from a Skullclamp wearer's death: experience orbs and a stack of common dust. */
    public static final int CLAMP_ORBS = 2;
    /**
     * Two orbs of 3 each, so a death releases 6 experience in total.
     */
    public static final int CLAMP_ORB_XP = 3;
    public static final int CLAMP_DUST = 2;

    /** LOWEST so the burst runs after every other death handler. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDeath(LivingDeathEvent e) {

        LivingEntity dead = e.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        // Only the head slot is checked, so a Skullclamp held or worn elsewhere does nothing.
        if (!cardOf(dead.getItemBySlot(EquipmentSlot.HEAD)).equals("Skullclamp")) return;
        burst(level, dead);
    }

    /** Spawns the clamp's orbs and dust at the dead entity. */
    public static void burst(ServerLevel level, LivingEntity dead) {

        double x = dead.getX();
        // The burst spawns half a block above the entity's feet.
        double y = dead.getY() + 0.5;
        double z = dead.getZ();
        for (int i = 0; i < CLAMP_ORBS; i++) level.addFreshEntity(new ExperienceOrb(level, x, y, z, CLAMP_ORB_XP));
        ItemEntity dust = new ItemEntity(level, x, y, z, new ItemStack(Scriptorium.dustItem("C"), CLAMP_DUST));
        // Gives the dust the usual item pickup delay, so it cannot be picked up at the moment it
        // spawns.
        dust.setDefaultPickUpDelay();
        level.addFreshEntity(dust);
    }

    /* === EMBERCLEAVE — attack speed grows with each mob nearby === */

    public static final double EMBER_REACH = 3.0;
    /** Attack speed added per nearby mob. */
    public static final double EMBER_SPEED = 0.2;
    /** The most mobs that count. */
    public static final int EMBER_MOST = 8;
    /**
     * One fixed id means each update replaces the same modifier instead of stacking a new one, and
     * removal can find it by id.
     */
    static final Identifier EMBER_ID = Identifier.fromNamespaceAndPath("renbefen", "embercleave");

    @SubscribeEvent
    static void onTick(PlayerTickEvent.Post e) {

        if (!(e.getEntity().level() instanceof ServerLevel)) return;
        /* The scan runs every five ticks only. */
        if (e.getEntity().tickCount % 5 != 0) return;
        // Because the scan runs every five ticks, the bonus can lag up to four ticks behind mobs
        // arriving or leaving.
        embercleave(e.getEntity());
    }

    /** Removes the modifier when no mob is near or the blade is not held, otherwise sets it by the mob count. */
    public static void embercleave(Player p) {

        AttributeInstance speed = p.getAttribute(Attributes.ATTACK_SPEED);
        // An entity without an attack speed attribute is skipped entirely.
        if (speed == null) return;

        int near = 0;
        if (cardOf(p.getMainHandItem()).equals("Embercleave")) {
            // The box is inflated by the reach and then filtered by distanceTo, so only living Mob
            // instances within 3 blocks count. Players and other non-Mob entities never count.
            near = p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(EMBER_REACH), m -> m.isAlive() && m.distanceTo(p) <= EMBER_REACH).size();
        }

        // Worked example: 3 mobs add 0.6 attack speed, and 12 mobs are capped at 8 to add 1.6.
        // Switching away from the blade leaves near at 0, which removes the modifier. The modifier
        // is transient, so it is never saved with the player.
        if (near == 0) speed.removeModifier(EMBER_ID);
        else speed.addOrUpdateTransientModifier(new AttributeModifier(EMBER_ID, EMBER_SPEED * Math.min(near, EMBER_MOST), AttributeModifier.Operation.ADD_VALUE));
    }

    /* === BATTERSKULL — blocking grants absorption and may strike back === */

    public static final float BATTER_ABSORB = 4.0f;
    /**
     * 200 ticks is ten seconds at 20 ticks a second.
     */
    public static final int BATTER_TICKS = 200;
    public static final int BATTER_THORNS = 3;

    @SubscribeEvent
    static void onBlock(LivingShieldBlockEvent e) {

        LivingEntity blocker = e.getEntity();
        ItemStack shield = blocker.getItemBlockingWith();
        // Only blocks that actually stopped the hit, made with a held blocking item, go further.
        if (!e.getBlocked() || shield == null) return;
        if (!(blocker.level() instanceof ServerLevel level)) return;
        if (!cardOf(shield).equals("Batterskull")) return;
        blocked(level, blocker, e.getDamageSource(), blocker.getRandom());
    }

    /** Absorption is only ever raised, never lowered; the direct attacker takes 1-4 thorns damage 45% of the time. */
    public static void blocked(ServerLevel level, LivingEntity blocker, DamageSource source, RandomSource rng) {

        // The effect starts at amplifier 0. The next line then raises absorption to at least 4: a
        // blocker with 6 keeps 6, and one with 0 gets 4.
        blocker.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, BATTER_TICKS, 0));
        blocker.setAbsorptionAmount(Math.max(blocker.getAbsorptionAmount(), BATTER_ABSORB));
        // For a projectile the direct entity is the projectile itself, not a LivingEntity, so only
        // melee-style attackers can be struck back. Self-inflicted hits are also excluded.
        if (!(source.getDirectEntity() instanceof LivingEntity attacker) || attacker == blocker) return;
        // nextFloat is uniform in [0, 1), so this returns on roughly 55% of rolls, and only the
        // values below the threshold go on to strike.
        if (rng.nextFloat() >= 0.45000002f) return;
        // 1 + nextInt(4) gives whole damage from 1 to 4, of the thorns type, credited to the
        // blocker.
        attacker.hurtServer(level, blocker.damageSources().thorns(blocker), 1 + rng.nextInt(4));
    }
}
