/*
 * Turns NeoForge server events into mission progress for the player involved, either by handing
 * Missions.record a predicate over mission target strings or by setting progress directly with
 * Missions.hold. One-shot handlers build that predicate from the item, block, loot table, potion
 * or duel involved. Continuous objectives are evaluated in onPlayerTick once every 20 ticks,
 * reading per-player state kept in concurrent maps keyed by player UUID: when the player was last
 * hurt, the current glide or sprint run, and whether health reached the brink. onDamage both
 * stamps the hurt time and consumes the marker onCritical leaves, so a critical hit counts only
 * when its critical event precedes its damage event.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.entity.WanderingMage;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.brewing.PlayerBrewedPotionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server-side hooks that turn game events into {@link Missions#record record} calls. */
@EventBusSubscriber(modid = "renbefen")
public final class MissionTrackers {
    private MissionTrackers() {}

    // --- one-shot observations ---

    static Predicate<String> item(ItemStack s) {
        // Matching is delegated to Missions.matcher over the item's registry holder, so how a
        // target string names an item is decided there, not here.
        return Missions.matcher(BuiltInRegistries.ITEM.wrapAsHolder(s.getItem()));
    }

    static Predicate<String> block(BlockState s) {
        return Missions.matcher(BuiltInRegistries.BLOCK.wrapAsHolder(s.getBlock()));
    }

    // eat
    @SubscribeEvent
    static void onFinishUsing(LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The eaten stack goes into the context so MissionConditions can test it; the other two
        // context slots stay null.
        Missions.record(p, "eat", item(e.getItem()), 1, new MissionConditions.Ctx(null, e.getItem(), null));
        // Diet: eating any food breaks the abstinence -- unless it is one the diet allows.
        if (e.getItem().has(DataComponents.FOOD)) breakDiet(p, item(e.getItem()));
    }

    /**
     * Resets every active diet mission of the player's plane, unless the eaten food is among the
     * diet's targets. A null food (respawning after death) always breaks them.
     */
    static void breakDiet(ServerPlayer p, Predicate<String> food) {
        // A player with no plane has no current missions to reset, so nothing happens.
        var plane = Missions.planeOf(p);
        if (plane.isEmpty()) return;
        for (var m : Missions.current(p, plane.get())) {
            // Only diet missions that are still active are reset; completed and other missions are
            // untouched.
            if (!m.objective().type().equals("diet") || !Missions.log(p).active(m)) continue;
            // A food matching any diet target is allowed; a null food skips the match, so every
            // active diet resets.
            boolean oath = food != null && m.objective().targets().stream().anyMatch(food);
            // Progress 0 restarts the abstinence count that onPlayerTick raises by one each
            // second.
            if (!oath) Missions.hold(p, m, 0);
        }
    }

    @SubscribeEvent
    static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Leaving the End through its exit portal also fires a respawn event; isEndConquered
        // excludes that case, so only a real respawn breaks diets.
        if (e.getEntity() instanceof ServerPlayer p && !e.isEndConquered()) breakDiet(p, null);
    }

    // place
    @SubscribeEvent
    static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            Missions.record(p, "place", block(e.getPlacedBlock()), 1, MissionConditions.Ctx.at(e.getPos()));
    }

    // block (shield)
    @SubscribeEvent
    static void onShield(LivingShieldBlockEvent e) {
        // Only blocks the event reports as successful count; the predicate accepts every target,
        // so only the damage-source context lets conditions filter.
        if (e.getEntity() instanceof ServerPlayer p && e.getBlocked())
            Missions.record(p, "block", t -> true, 1, MissionConditions.Ctx.damage(e.getDamageSource()));
    }

    // use (use an item: water bucket, ender pearl...)
    @SubscribeEvent
    static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        // Every right-click with an item counts as one use of that item.
        if (e.getEntity() instanceof ServerPlayer p)
            Missions.record(p, "use", item(e.getItemStack()), 1, new MissionConditions.Ctx(null, e.getItemStack(), null));
    }

    // loot (open a container with a loot table) + use (item on a block)
    @SubscribeEvent
    static void onUseOnBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        var held = e.getItemStack();
        // An empty hand records no use; the clicked position is added so conditions can check
        // where the item was used.
        if (!held.isEmpty())
            Missions.record(p, "use", item(held), 1, new MissionConditions.Ctx(null, held, e.getPos()));
        // A container without a loot table, for example one whose loot has already been generated,
        // records no loot.
        if (p.level().getBlockEntity(e.getPos()) instanceof RandomizableContainerBlockEntity chest
                && chest.getLootTable() != null) {
            String table = chest.getLootTable().identifier().toString();
            Missions.record(p, "loot", t -> t.equals(table)
                    || (t.endsWith("*") && table.startsWith(t.substring(0, t.length() - 1))),
                    1, MissionConditions.Ctx.at(e.getPos()));
        }
    }

    // collect (pick up items in your inventory)
    @SubscribeEvent
    static void onPickup(ItemEntityPickupEvent.Post e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        var got = e.getOriginalStack();
        // The credited amount is what left the original stack: 10 picked at, 3 left behind,
        // credits 7; a refused pickup gives 0 and records nothing.
        int amount = got.getCount() - e.getCurrentStack().getCount();
        if (amount > 0) Missions.record(p, "collect", item(got), amount);
    }

    // brew (brew the item or the potion type)
    @SubscribeEvent
    static void onBrew(PlayerBrewedPotionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        var s = e.getStack();
        // The potion id exists only when the stack has potion contents whose potion holder has a
        // registry key; otherwise it is empty and only the item can match.
        Optional<String> potion = Optional.ofNullable(
                        s.get(DataComponents.POTION_CONTENTS))
                .flatMap(c -> c.potion()).flatMap(h -> h.unwrapKey())
                .map(k -> k.identifier().toString());
        var isItem = item(s);
        // A target matches either the brewed item itself or the potion's id, so a mission may ask
        // for a bottle item or a specific potion type.
        Missions.record(p, "brew", t -> isItem.test(t) || potion.map(t::equals).orElse(false), 1);
    }

    // bonemeal (bonemeal a valid target)
    @SubscribeEvent
    static void onBonemeal(BonemealEvent e) {
        // Only targets the event marks as valid count, so clicking a fully grown crop records
        // nothing.
        if (e.getPlayer() instanceof ServerPlayer p && e.isValidBonemealTarget())
            Missions.record(p, "bonemeal", block(e.getState()), 1, MissionConditions.Ctx.at(e.getPos()));
    }

    // sacrifice (drop an item into lava)
    @SubscribeEvent
    static void onItemTick(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof ItemEntity item)) return;
        // The tag lives as long as the entity, so an item floating in lava over many ticks is
        // counted at most once.
        if (item.level().isClientSide() || !item.isInLava()
                || item.entityTags().contains("renbefen_offered")) return;
        // Offerings are credited to the item's owner, and only once per item.
        if (!(item.getOwner() instanceof ServerPlayer p)) return;
        // The tag is set before recording, so a later tick never records the same item again.
        item.addTag("renbefen_offered");
        // The whole stack is credited at once: a dropped stack of 16 counts as 16.
        Missions.record(p, "sacrifice", item(item.getItem()), item.getItem().getCount());
    }

    // strike (a normal or critical hit)
    private static final Map<UUID, UUID> CRITICAL = new ConcurrentHashMap<>();

    /**
     * CRITICAL maps each attacking player to the UUID of the entity they last hit critically; one
     * entry per player, overwritten by each new critical.
     */
    @SubscribeEvent
    static void onCritical(CriticalHitEvent e) {
        if (e.isCriticalHit() && e.getEntity() instanceof ServerPlayer p)
            CRITICAL.put(p.getUUID(), e.getTarget().getUUID());
    }

    @SubscribeEvent
    static void onDamage(LivingDamageEvent.Post e) {
        // Every damage to a player stamps the game time, before the attacker check, so the
        // unharmed objective sees hurts from any source.
        if (e.getEntity() instanceof ServerPlayer hurt)
            UNHARMED.put(hurt.getUUID(), hurt.level().getGameTime());
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        // remove consumes the marker on the attacker's next damage event; the hit is critical only
        // if the marker names the entity just hurt.
        boolean crit = e.getEntity().getUUID().equals(CRITICAL.remove(p.getUUID()));
        float amount = e.getInflictedDamage();
        var plane = Missions.planeOf(p);
        if (plane.isEmpty()) return;
        for (var m : Missions.current(p, plane.get())) {
            if (!m.objective().type().equals("strike") || !Missions.log(p).active(m)) continue;
            if (m.objective().flag("critical") && !crit) continue;
            // min_damage defaults to 10 when unset, so under the default a 9.5 hit is skipped.
            if (amount < Float.parseFloat(m.objective().where("min_damage", "10"))) continue;
            if (!MissionConditions.test(m.objective(), p, MissionConditions.Ctx.damage(e.getSource()))) continue;
            Missions.record(p, m::equals, t -> true, 1, MissionConditions.Ctx.damage(e.getSource()));
        }
    }

    /** Records a won duel against the given mage, matching bracket, boss and deck-color targets. */
    public static void duelWon(ServerPlayer p, WanderingMage mage,
                               Set<String> deckColors) {
        // "bracket:N" matches mages whose bracket level is at least N, so "bracket:3" accepts
        // level 3 and above; "boss" matches any boss mage; "deck:X" matches when X is among
        // deckColors; any other target fails.
        Missions.record(p, "duel", t -> {
            if (t.startsWith("bracket:"))
                return mage.bracket().level >= Integer.parseInt(t.substring(8));
            if (t.equals("boss")) return mage.boss().isPresent();
            if (t.startsWith("deck:")) return deckColors.contains(t.substring(5));
            return false;
        }, 1);
    }

    // --- continuous conditions, checked once a second ---

    private static final Map<UUID, Long> UNHARMED = new ConcurrentHashMap<>();
    /**
     * RUN holds per player the last x and z, the horizontal distance so far and the run kind (1
     * glide, 2 sprint), all as doubles; trackRun updates it every tick.
     */
    private static final Map<UUID, double[]> RUN = new ConcurrentHashMap<>(); // x,z,distance,kind
    /**
     * BRINK flags players whose health fell to 2 or less; the flag is removed only when a brink
     * mission completes at full health.
     */
    private static final Map<UUID, Boolean> BRINK = new ConcurrentHashMap<>();

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post e) {
        // Spectators are skipped entirely, so they build no runs or brink flags.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.isSpectator()) return;
        // Runs and the brink flag update every tick, before the once-a-second gate, so movement or
        // a low-health moment between checks is not missed.
        trackRun(p);
        if (p.getHealth() <= 2.0f) BRINK.put(p.getUUID(), true);
        // tickCount belongs to the player entity, so different players are checked on different
        // ticks of the second.
        if (p.tickCount % 20 != 0) return; // once a second
        var plane = Missions.planeOf(p);
        if (plane.isEmpty()) return;
        for (var m : Missions.current(p, plane.get())) {
            if (!Missions.log(p).active(m)) continue;
            var o = m.objective();
            // now is the stored progress, read once per mission and used as the base for the
            // updates below.
            int now = Missions.log(p).progress(m);
            switch (o.type()) {
                case "underwater", "lava", "stay", "unharmed" -> {
                    boolean holds = switch (o.type()) {
                        case "underwater" -> p.isUnderWater();
                        case "lava" -> p.isInLava();
                        case "stay" -> true;
                        // never hurt: a time far in the past that cannot overflow the subtraction
                        default -> p.level().getGameTime()
                                - UNHARMED.getOrDefault(p.getUUID(), Long.MIN_VALUE / 2) >= 20;
                    } && MissionConditions.test(o, p, MissionConditions.Ctx.NONE);
                    // Timed objectives gain one per second while they hold; when they lapse, a
                    // consecutive objective restarts at 0 and any other keeps its count.
                    if (holds) Missions.hold(p, m, now + 1);
                    else if (o.flag("consecutive") && now > 0) Missions.hold(p, m, 0);
                }
                // This only counts up; breakDiet is what resets it when forbidden food is eaten.
                case "diet" -> Missions.hold(p, m, now + 1); // abstinence that lasted this second
                case "wear" -> {
                    // Each target must be worn in some armor slot; extra pieces don't matter, and
                    // an objective with no targets passes at once because allMatch on nothing is
                    // true.
                    boolean all = o.targets().stream().allMatch(t -> Stream
                            .of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
                            .anyMatch(slot -> item(p.getItemBySlot(slot)).test(t)));
                    // Success sets progress straight to the objective's count, completing it in
                    // one step.
                    if (all) Missions.hold(p, m, o.count());
                }
                case "explore" -> {
                    var biome = p.level().getBiome(p.blockPosition());
                    // A biome without a registry key gets the empty id.
                    String id = biome.unwrapKey().map(k -> k.identifier().toString()).orElse("");
                    // With a * target each biome claims a slot from 0 to 30, floorMod keeping
                    // negative hashes in range, so two biomes can share a slot; otherwise the slot
                    // is the index of the first matching target, and a biome with no matching
                    // target gives -1 and is ignored.
                    int index = o.targets().contains("*")
                            ? Math.floorMod(id.hashCode(), 31) // wildcard: hash the biome into one of 31 slots
                            : o.targets().indexOf(o.targets().stream()
                                    .filter(t -> Missions.matcher(biome).test(t)).findFirst().orElse(""));
                    // Each slot is marked once and advance gets what mark returns, so revisiting a
                    // biome adds nothing.
                    if (index >= 0 && !Missions.log(p).marked(m, index))
                        Missions.advance(p, m, Missions.log(p).mark(m, index));
                }
                case "glide", "sprint" -> {
                    double[] run = RUN.get(p.getUUID());
                    int kind = o.type().equals("glide") ? 1 : 2;
                    // Only a run of the objective's own kind counts, truncated to whole blocks; no
                    // run or a run of the other kind reads as 0.
                    int distance = run != null && (int) run[3] == kind ? (int) run[2] : 0;
                    // Progress mirrors the current run, so it falls back to 0 when the run stops
                    // or changes kind; hold is called only when the value changes.
                    if (distance != now) Missions.hold(p, m, distance);
                }
                case "brink" -> {
                    // Completion needs both an earlier brink moment and a later return to full
                    // health; clearing the flag makes the next brink mission need a fresh drop.
                    if (Boolean.TRUE.equals(BRINK.get(p.getUUID())) && p.getHealth() >= p.getMaxHealth()) {
                        BRINK.remove(p.getUUID());
                        Missions.hold(p, m, o.count());
                    }
                }
                default -> {}
            }
        }
    }

    static void trackRun(ServerPlayer p) {
        // Gliding takes precedence when the player is both gliding and sprinting.
        int kind = p.isFallFlying() ? 1 : p.isSprinting() ? 2 : 0;
        double[] run = RUN.get(p.getUUID());
        // Stopping drops the run, so distance never carries over from one run to the next.
        if (kind == 0) { RUN.remove(p.getUUID()); return; }
        // A new run, or a switch of kind, starts at distance 0 from the current position, so its
        // first tick adds nothing.
        if (run == null || (int) run[3] != kind) {
            RUN.put(p.getUUID(), new double[] { p.getX(), p.getZ(), 0, kind });
            return;
        }
        // Only horizontal distance counts: moving 3 on x and 4 on z in one tick adds 5, and
        // vertical motion is ignored.
        run[2] += Math.hypot(p.getX() - run[0], p.getZ() - run[1]);
        run[0] = p.getX();
        run[1] = p.getZ();
    }

}
