/*
 * Connects the player's Spark attachment to effects in the game. recordWin and attune store a new
 * Spark built from the old one, then announce compares the two so that the ignition fanfare, the
 * leader card and the blessing message fire only on a change. Every 40 ticks onTick calls
 * applyBlessings, which runs Boons.settle and then keeps up the G health modifier and W healing,
 * while onDamage gives B its lifesteal. All blessing effects depend on the SPARK_BLESSINGS config,
 * read afresh at each use, and boons maps U to water breathing and R to haste.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.cards.CardPool;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModRegistries;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Applies a player's {@link Spark} to their world.
 *
 * Blessings are reconciled against the player's current spark state on a slow
 * tick. The ignition fanfare and blessing messages fire once, on the
 * transition.
 */
@EventBusSubscriber(modid = "renbefen")
public final class SparkEvents {

    /**
     * A fixed id lets the health modifier be updated in place on every tick and found again later
     * for removal.
     */
    private static final Identifier GREEN_HEALTH =
            Identifier.fromNamespaceAndPath("renbefen", "green_blessing");

    private SparkEvents() {
    }

    public static Spark get(ServerPlayer p) {
        return p.getData(ModRegistries.SPARK);
    }

    /** Records a won duel in the player's spark and announces what changed. */
    public static void recordWin(ServerPlayer p, Set<Spark.Color> colors, int opponentBracket) {
        Spark before = get(p);
        // The new Spark is stored before announce runs, so anything that reads the attachment
        // during the announcements sees the updated state.
        Spark after = before.win(colors, opponentBracket);
        p.setData(ModRegistries.SPARK, after);
        // The gain message is skipped when no colors were given, but announce still runs.
        if (!colors.isEmpty()) {
            p.sendSystemMessage(Component.translatable(
                    "renbefen.spark.gain", 1,
                            String.join("/", colors.stream().map(c -> c.display).toList()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        announce(p, before, after);
    }

    /** Direct attunement to a color. */
    public static void attune(ServerPlayer p, Spark.Color color, int amount) {
        Spark before = get(p);
        Spark after = before.attune(color, amount);
        p.setData(ModRegistries.SPARK, after);
        announce(p, before, after);
    }

    /** Reward the first ignition with a leader card of the spark's {@linkplain Spark#primary primary} color. */
    static void giveLeader(ServerPlayer p, Spark spark) {
        // If the "leaders" pool is missing, an empty list goes to leaderFor.
        List<CardInfo> leaders = RenbefenData.cardPool("leaders")
                .map(CardPool::cards).orElse(List.of());
        // The Random is seeded from the player's own random source. No message is sent when
        // leaderFor finds nothing.
        Spark.leaderFor(leaders, spark.primary(), new Random(p.getRandom().nextLong())).ifPresent(info -> {
            ItemStack card = MTGBridge.buildCard(info);
            // add returns false when the card does not fit, and the card is then dropped into the
            // world rather than lost.
            if (!p.getInventory().add(card)) {
                p.drop(card, false);
            }
            p.sendSystemMessage(Component.translatable("renbefen.spark.leader", card.getHoverName())
                    .withStyle(ChatFormatting.GOLD));
        });
    }

    private static void announce(ServerPlayer p, Spark before, Spark after) {
        // This fires only on the move from not ignited to ignited, so later wins never give a
        // second leader card.
        if (!before.ignited() && after.ignited()) {
            p.sendSystemMessage(Component.translatable("renbefen.spark.ignited")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            p.level().playSound(null, p.blockPosition(), SoundEvents.TOTEM_USE,
                    SoundSource.PLAYERS, 0.6F, 1.2F);
            giveLeader(p, after);
        }
        Optional<Spark.Color> was = before.blessing();
        Optional<Spark.Color> now = after.blessing();
        // Losing a blessing sends nothing. The detail key is built from the lowercased enum name,
        // so U gives "renbefen.spark.blessing.u".
        if (now.isPresent() && !now.equals(was)) {
            p.sendSystemMessage(Component.translatable("renbefen.spark.blessing",
                            now.get().display,
                            Component.translatable("renbefen.spark.blessing."
                                    + now.get().name().toLowerCase(Locale.ROOT)))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /** Keep the world in step with the player's spark, every two seconds. */
    @SubscribeEvent
    static void onTick(PlayerTickEvent.Post event) {
        // This runs every 40 ticks per player, which sets the pace for the healing window in
        // applyBlessings.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 40 != 0) {
            return;
        }
        applyBlessings(p);
    }

    /** Every effect a blessing can grant. */
    static final java.util.List<Holder<MobEffect>> BOONS =
            java.util.List.of(MobEffects.WATER_BREATHING, MobEffects.HASTE);

    /** The effects {@code p}'s blessing keeps fresh. */
    static java.util.List<Holder<MobEffect>> boons(ServerPlayer p) {
        // Blessings switched off in the config behave like no blessing, so no effects are granted.
        var blessing = RenbefenConfig.SPARK_BLESSINGS.get()
                ? get(p).blessing() : java.util.Optional.<Spark.Color>empty();
        // Only U and R grant effects. Every other color gets an empty list.
        return blessing.isEmpty() ? java.util.List.of() : switch (blessing.get()) {
            case U -> java.util.List.of(MobEffects.WATER_BREATHING);
            case R -> java.util.List.of(MobEffects.HASTE);
            default -> java.util.List.of();
        };
    }

    public static void applyBlessings(ServerPlayer p) {
        Boons.settle(p);
        var blessing = RenbefenConfig.SPARK_BLESSINGS.get()
                ? get(p).blessing() : java.util.Optional.<Spark.Color>empty();

        // Green grants extra max health; it is removed again when the blessing changes.
        AttributeInstance health = p.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            // The modifier is transient, so it is not saved, but it is applied again every 40
            // ticks. Re-adding it under the same id updates it instead of stacking it, and it adds
            // 4 health, two hearts.
            if (blessing.equals(java.util.Optional.of(Spark.Color.G))) {
                health.addOrUpdateTransientModifier(new AttributeModifier(
                        GREEN_HEALTH, 4.0, AttributeModifier.Operation.ADD_VALUE));
            } else if (health.removeModifier(GREEN_HEALTH) && p.getHealth() > p.getMaxHealth()) {
                p.setHealth(p.getMaxHealth());
            }
        }

        if (blessing.isEmpty()) {
            return;
        }
        switch (blessing.get()) {
            case W -> {
                // Weak, periodic healing.
                if (p.level().getGameTime() % 160L < 40L && p.getHealth() < p.getMaxHealth()) {
                    p.heal(1.0F);
                }
            }
            default -> { }
        }
    }

    @SubscribeEvent
    static void onDamage(LivingDamageEvent.Post event) {
        // Only damage whose direct source is the player counts. A projectile is its own direct
        // entity, so shots give no lifesteal.
        if (!(event.getSource().getDirectEntity() instanceof ServerPlayer p)
                || !RenbefenConfig.SPARK_BLESSINGS.get()) {
            return;
        }
        if (get(p).blessing().equals(java.util.Optional.of(Spark.Color.B))) {
            // The amount comes from the damage actually dealt, and it heals only if lifesteal
            // returns a positive value.
            float heal = Spark.lifesteal(event.getHealthDamage());
            if (heal > 0) {
                p.heal(heal);
            }
        }
    }
}
