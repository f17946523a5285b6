/*
 * Five relic items share one class and are told apart by their Kind. Inventory ticks re-apply
 * short effects every 20 ticks, depending on where the relic sits. Death, statistic, item-break
 * and server-tick events drive the Ozolith's experience bank and the Reito Lantern's tool
 * restoration. The lantern path shares two static stores: BROKE is filled by onStat and read by
 * relight in the same game tick, and RETURNS is filled by relight and emptied by returnRelit after
 * each server tick. Both paths find relics with carried, which scans the whole inventory.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.core.progress.Experience;
import com.renbefen.mc.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The rare relics:
 *
 * <ul>
 *   <li>the Ozolith banks the carrier's experience on death and gives it back on use;
 *   <li>Kaldra Compleat grants Strength while worn on the head;
 *   <li>the Immortal Sun, held, grants Haste and gives the holder and its tamed animals
 *       Strength and Resistance;
 *   <li>the Reito Lantern, held, grants Night Vision; carried, it restores broken tools
 *       for experience levels;
 *   <li>Aladdin's Lamp, held, grants Luck.
 * </ul>
 *
 * <p>Carry effects are re-issued every second, so they never lapse.
 */
@EventBusSubscriber(modid = "renbefen")
public class RelicItem extends Item {

    /**
     * Each constant's id forms its tooltip rules key; for example OZOLITH gives
     * item.renbefen.the_ozolith.rules.
     */
    public enum Kind {
        OZOLITH("the_ozolith"),
        KALDRA_COMPLEAT("kaldra_compleat"),
        IMMORTAL_SUN("the_immortal_sun"),
        REITO_LANTERN("reito_lantern"),
        ALADDINS_LAMP("aladdins_lamp");

        public final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    private final Kind kind;

    public RelicItem(Kind kind, Properties props) {
        super(props);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /** A fresh stack; the counter component is simply absent until a charge lands. */
    public static ItemStack make(Item item, HolderLookup.Provider registries) {
        return new ItemStack(item);
    }

    // ---- Carry effects --------------------------------------------------------------------

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner,
                              @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, owner, slot);
        // Owners that are not living get nothing, and the rest run once every 20 ticks of the
        // owner's own tick count. With 60-tick effects, that leaves 40 ticks of slack between
        // renewals.
        if (!(owner instanceof LivingEntity holder) || owner.tickCount % 20 != 0) {
            return;
        }
        // Kaldra returns here whatever its slot, so held in a hand it grants nothing.
        if (kind == Kind.KALDRA_COMPLEAT) {
            // Worn on the head: Strength.
            if (slot == EquipmentSlot.HEAD) {
                holder.addEffect(keep(MobEffects.STRENGTH, 0));
            }
            return;
        }
        // Every other kind acts only in a hand slot; a null slot or an armour slot stops here, so
        // merely carrying one gives no effect.
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) {
            return;
        }
        switch (kind) {
            case IMMORTAL_SUN -> {
                anthem(level, holder);
                holder.addEffect(keep(MobEffects.HASTE, 0));
            }
            // Night Vision lasts 260 ticks and is renewed every 20, so while held its remaining
            // time never falls below about 240 ticks.
            case REITO_LANTERN -> holder.addEffect(
                    new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, true));
            case ALADDINS_LAMP -> holder.addEffect(keep(MobEffects.LUCK, 0));
            default -> { }
        }
    }

    /**
     * Strength and Resistance for the holder and for every tamed animal it owns within
     * 16 blocks.
     */
    static void anthem(ServerLevel level, LivingEntity holder) {
        plusOne(holder);
        // The search box reaches 16 blocks along each axis, so it is a cube, and only animals
        // owned by this holder pass the filter.
        for (TamableAnimal pet : level.getEntitiesOfClass(TamableAnimal.class,
                holder.getBoundingBox().inflate(16), a -> a.isOwnedBy(holder))) {
            plusOne(pet);
        }
    }

    private static void plusOne(LivingEntity e) {
        e.addEffect(keep(MobEffects.STRENGTH, 0));
        e.addEffect(keep(MobEffects.RESISTANCE, 0));
    }

    /** A 3-second (60-tick) ambient effect without particles, renewed every second. */
    private static MobEffectInstance keep(Holder<MobEffect> effect, int amplifier) {
        // The flags make the effect ambient, hide its particles and keep its HUD icon.
        return new MobEffectInstance(effect, 60, amplifier, true, false, true);
    }

    // ---- The Ozolith: the counters are banked experience ----------------------------------

    public static final int ANTHEM = 16;

    /** The banked experience, in points. */
    public static int counters(ItemStack stack) {
        // A stack with no charges component reads as 0.
        return stack.getOrDefault(ModDataComponents.CHARGES.get(), 0);
    }

    /** Levels the Reito Lantern takes to restore a broken tool. */
    public static final int LANTERN_LEVELS = 3;

    /** On death, a carried Ozolith banks the player's experience. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            keepExperience(p);
        }
    }

    /**
     * Moves the player's experience, full levels plus the partial bar, into a carried
     * Ozolith and empties the player's experience. Returns the points kept; zero when the
     * player carries no Ozolith or has no experience.
     */
    public static int keepExperience(ServerPlayer p) {
        ItemStack ozolith = carried(p, Kind.OZOLITH);
        // Points come from Experience.points over the level and the partial bar; a player at level
        // 0 with an empty bar yields 0, and then nothing changes.
        long kept = Experience.points(p.experienceLevel, p.experienceProgress);
        if (ozolith.isEmpty() || kept <= 0L) {
            return 0;
        }
        // The new points are added to any earlier bank, and the long sum is clamped at
        // Integer.MAX_VALUE before narrowing. For example, a bank of 100 plus 50 kept becomes 150,
        // while a nearly full bank stops at the int maximum instead of wrapping negative.
        ozolith.set(ModDataComponents.CHARGES.get(),
                (int) Math.min(Integer.MAX_VALUE, counters(ozolith) + kept));
        // All three experience fields are zeroed, so the player no longer holds the points that
        // are now banked.
        p.experienceLevel = 0;
        p.experienceProgress = 0.0F;
        p.totalExperience = 0;
        // The return value is the points taken, clamped the same way, not the new bank total.
        return (int) Math.min(Integer.MAX_VALUE, kept);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // An empty Ozolith, and every other relic, falls through to the default use.
        if (kind == Kind.OZOLITH && counters(stack) > 0) {
            if (!level.isClientSide()) {
                // Pays the whole bank back as experience points.
                int points = counters(stack);
                // The component is removed before the points are given, leaving the stack at zero
                // counters.
                stack.remove(ModDataComponents.CHARGES.get());
                player.giveExperiencePoints(points);
                level.playSound(null, player.blockPosition(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS, 0.8F, 0.7F);
            }
            // Both sides return SUCCESS, but only the server changes the stack and the player.
            return InteractionResult.SUCCESS;
        }
        return super.use(level, player, hand);
    }

    // ---- The Reito Lantern: broken tools restored ------------------------------------------

    private record Return(ServerPlayer player, ItemStack stack) { }

    /** Restored tools waiting to be handed back after the server tick. */
    private static final List<Return> RETURNS = new ArrayList<>();

    /** The last item breakage per player, with the game time it happened. */
    private record Broke(Item item, long at) { }

    /**
     * Keyed by player id with at most one entry per player, so a newer breakage replaces the older
     * one. It is a concurrent map, while RETURNS is guarded by synchronized blocks instead.
     */
    private static final Map<UUID, Broke> BROKE = new ConcurrentHashMap<>();

    /** Remembers which item a player just broke, from the broken-item statistic. */
    @SubscribeEvent
    static void onStat(StatAwardEvent e) {
        if (e.getEntity() instanceof ServerPlayer p
                && e.getStat().getType() == Stats.ITEM_BROKEN
                && e.getStat().getValue() instanceof Item item) {
            // The game time is stored so relight can reject a record from an earlier tick. relight
            // only finds the record when this statistic is awarded before PlayerDestroyItemEvent
            // in the same tick.
            BROKE.put(p.getUUID(), new Broke(item, p.level().getGameTime()));
        }
    }

    /** Tries to restore a tool that broke in a player's hands. */
    @SubscribeEvent
    static void onBroken(PlayerDestroyItemEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            relight(p, e.getOriginal(), e.getHand());
        }
    }

    /**
     * Restores a broken tool when its breakage was recorded in this game tick (see
     * {@link #onStat}) and the player carries a Reito Lantern. Outside creative it costs
     * {@link #LANTERN_LEVELS} levels. The undamaged tool is queued for return; the result
     * tells whether it was restored.
     */
    public static boolean relight(ServerPlayer p, ItemStack original,
                                  @Nullable InteractionHand hand) {
        // All checks must pass: a non-empty, damageable original; a recorded breakage of the same
        // item; and a record time equal to the current game time.
        Broke b = BROKE.get(p.getUUID());
        if (original.isEmpty() || !original.isDamageableItem()
                || b == null || b.item != original.getItem()
                || b.at != p.level().getGameTime()) {
            return false;
        }
        // The record is dropped once it matches, before the lantern and level checks, so a failed
        // attempt is never retried for the same breakage.
        BROKE.remove(p.getUUID());
        if (carried(p, Kind.REITO_LANTERN).isEmpty()) {
            return false;
        }
        // Creative players (instabuild) pay nothing. Others need at least 3 levels, so a player at
        // level 5 ends at level 2, and a player at level 2 keeps the broken tool.
        boolean free = p.getAbilities().instabuild;
        if (!free && p.experienceLevel < LANTERN_LEVELS) {
            return false;
        }
        if (!free) {
            p.giveExperienceLevels(-LANTERN_LEVELS);
        }
        // An undamaged copy, handed back at the end of the server tick.
        ItemStack whole = original.copyWithCount(1);
        whole.setDamageValue(0);
        // RETURNS is a plain ArrayList, so every access goes through its monitor.
        synchronized (RETURNS) {
            RETURNS.add(new Return(p, whole));
        }
        return true;
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post e) {
        returnRelit();
    }

    /** Hands every queued tool back, with a message and a sound. */
    public static void returnRelit() {
        List<Return> now;
        // The queue is copied and cleared under the lock, then delivered outside it, so tools
        // queued during delivery wait for the next tick.
        synchronized (RETURNS) {
            if (RETURNS.isEmpty()) {
                return;
            }
            now = List.copyOf(RETURNS);
            RETURNS.clear();
        }
        for (Return r : now) {
            r.player().sendSystemMessage(Component.translatable(
                    "renbefen.relic.relit", r.stack().getHoverName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            r.player().level().playSound(null, r.player().blockPosition(),
                    SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            // If the inventory is full, the tool is dropped at the player instead of being lost.
            if (!r.player().getInventory().add(r.stack())) {
                r.player().drop(r.stack(), false);
            }
        }
    }

    /** The first stack of the given relic kind in the player's inventory, or empty. */
    static ItemStack carried(Player p, Kind kind) {
        Inventory inv = p.getInventory();
        // Slots are scanned in index order and the first matching kind wins, so with two Ozoliths
        // only the first receives banked experience.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof RelicItem r && r.kind == kind) {
                return s;
            }
        }
        return ItemStack.EMPTY;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        // The rules line always shows; the green bank line appears only when counters are above
        // zero.
        out.accept(Component.translatable("item.renbefen." + kind.id + ".rules")
                .withStyle(ChatFormatting.GRAY));
        if (kind == Kind.OZOLITH && counters(stack) > 0) {
            out.accept(Component.translatable("renbefen.relic.ozolith_holds", counters(stack))
                    .withStyle(ChatFormatting.GREEN));
        }
    }
}
