/*
 * Rolls card drops for players using vanilla work stations, with one event handler per station.
 * Most handlers pass a flat or per-item chance and a pool id to WorldCards.roll, which scales the
 * chance by CardDropModifier's rate and then calls give here. The grindstone and enchanting
 * handlers roll on the player's random and call give directly, so their chance is not scaled. Loom
 * and cartography are watched by diffing per-player snapshots kept in STATION on each player tick.
 */
package com.renbefen.mc.loot;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.brewing.PlayerBrewedPotionEvent;
import net.neoforged.neoforge.event.entity.player.AnvilCraftEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Card drops off the vanilla crafting stations. Every event here already fires
 * in vanilla; each handler just rolls a chance for a card on it.
 */
@EventBusSubscriber(modid = "renbefen")
public final class WorkbenchCards {

    private WorkbenchCards() {}

    // Flat chances per station use.
    public static final float GRIND_CHANCE = 0.1F;        // grindstone: strip an enchantment
    public static final float ENCHANT_CHANCE = 0.06F;     // enchanting table
    public static final float ANVIL_CHANCE = 0.06F;       // anvil
    public static final float BREW_CHANCE = 0.05F;        // brewing stand
    public static final float LOOM_CHANCE = 0.05F;        // loom
    public static final float CARTOGRAPHY_CHANCE = 0.08F; // cartography
    public static final float COMPOST_CHANCE = 0.08F;     // composter
    public static final float WASH_CHANCE = 0.1F;         // water cauldron

    /** Per-item chances, compounded over a batch by {@link WorldCards#batch}. */
    public static final float SMELT_PER_ITEM = 0.004F;    // furnace (metals only)
    public static final float BLAST_PER_ITEM = 0.005F;    // blast furnace
    public static final float SMOKE_PER_ITEM = 0.005F;    // smoker
    public static final float CUT_PER_ITEM = 0.002F;      // stonecutter

    // GRINDSTONE — prying an enchantment off (or a book's STORED enchantment)
    // can drop a card.
    @SubscribeEvent
    static void onGrind(net.neoforged.neoforge.event.GrindstoneEvent.OnTakeItem e) {
        if (!(e.getPlayer() instanceof ServerPlayer sp)) return;
        // Either input may carry the enchantment; if both are empty or unenchanted, as when two
        // plain tools are combined for repair, there is no roll.
        if (!enchanted(e.getTopItem()) && !enchanted(e.getBottomItem())) return;
        // The chance is compared against the raw random, so unlike WorldCards.roll it is not
        // multiplied by CardDropModifier's rate.
        if (sp.getRandom().nextFloat() < GRIND_CHANCE) give(sp, "disenchant");
    }

    static boolean enchanted(ItemStack s) {
        // Stored enchantments are checked separately because an enchanted book keeps them in
        // STORED_ENCHANTMENTS rather than in getEnchantments.
        return !s.isEmpty() && (!s.getEnchantments().isEmpty() || s.has(DataComponents.STORED_ENCHANTMENTS));
    }

    /** Pool by the kind of item enchanted: armor, weapons, or anything else. */
    public static String schoolOf(ItemStack item) {
        // Order matters: an item in both the armor and weapon tags resolves to wards because the
        // armor test runs first.
        if (item.is(ItemTags.ARMOR_ENCHANTABLE)) return "wards";
        if (item.is(ItemTags.WEAPON_ENCHANTABLE) || item.is(ItemTags.BOW_ENCHANTABLE)
         || item.is(ItemTags.CROSSBOW_ENCHANTABLE) || item.is(ItemTags.TRIDENT_ENCHANTABLE)) return "tricks";
        return "insight"; // tool / book — card advantage
    }

    // ENCHANTING TABLE — a purchased enchantment sometimes comes with a card.
    @SubscribeEvent
    static void onEnchant(PlayerEnchantItemEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Like the grindstone, this rolls without the location rate; the pool depends on the item
        // that received the enchantment.
        if (sp.getRandom().nextFloat() < ENCHANT_CHANCE) give(sp, schoolOf(e.getEnchantedItem()));
    }

    // ANVIL — a completed combine (repair / rename / enchant-by-book) can drop
    // a card.
    @SubscribeEvent
    static void onAnvil(AnvilCraftEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer sp)
            WorldCards.roll(sp, ANVIL_CHANCE, "forge");
    }

    // BREWING STAND — a brewed potion sometimes comes with a card, pooled to
    // the potion's effect (hurt -> hexes, healing -> remedies, buff -> tricks,
    // else insight).
    @SubscribeEvent
    static void onBrew(PlayerBrewedPotionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        brewOf(e.getStack()).ifPresent(pool -> WorldCards.roll(sp, BREW_CHANCE, pool));
    }

    /** Map a potion to a pool id, or empty for a potion without effects. */
    public static java.util.Optional<String> brewOf(ItemStack potion) {
        // A stack with no potion contents maps to no pool, so brewing it never rolls.
        PotionContents contents = potion.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return java.util.Optional.empty();
        boolean any = false, hurt = false, heal = false, buff = false;
        for (MobEffectInstance e : contents.getAllEffects()) {
            any = true;
            MobEffect m = e.getEffect().value();
            // The flags accumulate over all effects, and a harmful effect is never also counted as
            // healing or buff because the category test comes first.
            if (m.getCategory() == MobEffectCategory.HARMFUL) hurt = true;
            else if (m == MobEffects.INSTANT_HEALTH.value() || m == MobEffects.REGENERATION.value()
                    || m == MobEffects.ABSORPTION.value() || m == MobEffects.HEALTH_BOOST.value()) heal = true;
            else if (m == MobEffects.STRENGTH.value() || m == MobEffects.SPEED.value() || m == MobEffects.JUMP_BOOST.value()
                    || m == MobEffects.RESISTANCE.value() || m == MobEffects.FIRE_RESISTANCE.value()) buff = true;
        }
        if (!any) return java.util.Optional.empty();          // plain water bottle etc.
        // Priority is hurt, then heal, then buff: a potion with poison and regeneration maps to
        // hexes, and one whose only effect is in none of the lists, such as night vision, maps to
        // insight.
        return java.util.Optional.of(hurt ? "hexes" : heal ? "remedies" : buff ? "tricks" : "insight");
    }

    // FURNACE / SMOKER / BLAST FURNACE — taking smelted output rolls a per-item
    // batch chance. The smoker and blast furnace count anything; a plain
    // furnace only counts metals.
    @SubscribeEvent
    static void onSmelt(PlayerEvent.ItemSmeltedEvent e) {
        // The count check also stops a zero-item take, which would otherwise roll at a batch
        // chance of 0.
        if (!(e.getEntity() instanceof ServerPlayer sp) || e.getAmountRemoved() <= 0) return;
        // One take gives one roll at the compounded chance, so shift-clicking a full output stack
        // rolls once rather than once per item.
        int n = e.getAmountRemoved();          // per item, not per stack event
        ItemStack out = e.getSmelting();
        // The event carries only the result, so the open menu tells which furnace produced it; any
        // other menu falls through to the plain-furnace metal check.
        AbstractContainerMenu open = sp.containerMenu;
        if (open instanceof net.minecraft.world.inventory.SmokerMenu) {
            WorldCards.roll(sp, WorldCards.batch(SMOKE_PER_ITEM, n), "feast");
        } else if (open instanceof net.minecraft.world.inventory.BlastFurnaceMenu) {
            WorldCards.roll(sp, WorldCards.batch(BLAST_PER_ITEM, n), "boros_burn");
        } else if (out.is(Items.IRON_INGOT) || out.is(Items.GOLD_INGOT) || out.is(Items.COPPER_INGOT) || out.is(Items.NETHERITE_SCRAP)) {
            // Example: taking 64 iron ingots gives 1 - 0.996^64, about 0.23, before the location
            // rate is applied; cooked food or glass from a plain furnace never reaches a roll.
            WorldCards.roll(sp, WorldCards.batch(SMELT_PER_ITEM, n), "burn");
        }
    }

    // STONECUTTER — crafted-item stats awarded while the cutter is open.
    @SubscribeEvent
    static void onStat(StatAwardEvent e) {
        // Only the item-crafted stat counts, and only while a stonecutter menu is open; the stat's
        // increment is used as the item count for the batch.
        if (e.getStat().getType() != Stats.ITEM_CRAFTED || !(e.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.containerMenu instanceof StonecutterMenu) WorldCards.roll(sp, WorldCards.batch(CUT_PER_ITEM, e.getValue()), "walls");
    }

  /**
   * Holds, per player, the last seen container id and the two input slot counts, so a taken result
   * can be spotted between ticks.
   */
  private static final java.util.Map<UUID, int[]> STATION = new java.util.concurrent.ConcurrentHashMap<>();

  // STATION WATCH — loom + cartography. Never roll for merely opening one; the
  // player tick diffs the two input slots and rolls when a result was taken.
  @SubscribeEvent static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) {
      if (!(e.getEntity() instanceof ServerPlayer sp)) return;
      net.minecraft.world.inventory.AbstractContainerMenu m = sp.containerMenu;
      boolean isLoom = m instanceof net.minecraft.world.inventory.LoomMenu;
      // Leaving the station discards the player's snapshot, so reopening starts fresh instead of
      // comparing against an old menu.
      if ((!isLoom && !(m instanceof net.minecraft.world.inventory.CartographyTableMenu))) { if (!STATION.isEmpty()) STATION.remove(sp.getUUID()); return; }
      int[] now = { m.containerId, m.getSlot(0).getItem().getCount(), m.getSlot(1).getItem().getCount() };
      // Example: container 7 with 3 banners and 2 dyes, then container 7 with 2 and 1, means one
      // result was taken; adding items or taking out a single input leaves no exact one-and-one
      // drop and gives no roll.
      int[] was = STATION.put(sp.getUUID(), now);
      // Same menu, and both input slots dropped by exactly one: a result was taken.
      if (was != null && was[0] == now[0] && now[1] == was[1] - 1 && now[2] == was[2] - 1) {
          if (isLoom) { roll(sp, LOOM_CHANCE, "anthems"); }
          else        { roll(sp, CARTOGRAPHY_CHANCE, "charts"); }
      }
  }

  private static boolean roll(ServerPlayer sp, float chance, String pool) {
      return WorldCards.roll(sp, chance, pool);
  }

  // COMPOSTER / WATER CAULDRON — use-block triggers. A full composter is about
  // to give bone meal; a dyed item is washed in the cauldron.
  @SubscribeEvent static void onUseBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
      if (!(e.getEntity() instanceof ServerPlayer sp) || e.getLevel().isClientSide()) return;
      BlockState bs = e.getLevel().getBlockState(e.getPos());
      // Level 8 is the composter's ready state just before bone meal comes out, and the main-hand
      // check stops the per-hand click events from rolling twice.
      if (bs.is(Blocks.COMPOSTER) && bs.getValue(ComposterBlock.LEVEL) == 8 && e.getHand() == InteractionHand.MAIN_HAND) { WorldCards.roll(sp, COMPOST_CHANCE, "dredge"); }
      else if (bs.is(Blocks.WATER_CAULDRON) && e.getItemStack().has(DataComponents.DYED_COLOR)) { WorldCards.roll(sp, WASH_CHANCE, "bounce"); }
  }

  static void give(ServerPlayer sp, String pool) {
        // Each drop seeds a fresh java.util.Random from the player's random; an empty result means
        // the pool gave nothing, and the player then gets no message or item.
        CardDropModifier.drop(pool, new java.util.Random(sp.getRandom().nextLong()))
            .ifPresent(card -> {
                sp.sendOverlayMessage(Component.translatable("renbefen.card_drop.found", card.getHoverName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                if (!sp.getInventory().add(card)) sp.drop(card, false);    // full inventory -> on the floor, never lost
            });
    }
}
