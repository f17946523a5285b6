/*
 * Each test stands its player at its own x coordinate, from 7000 to 7400, so mobs, chests and
 * blocks don't meet. Results are read from the inventory, the opened menu's slots, the overlay
 * messages or the atlas. Every test that raises CARD_DROP_RATE sets it back to 1.0 in finally,
 * since every later roll reads the same config.
 */
package com.renbefen.mc.loot;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.item.SealedCardItem;
import com.renbefen.mc.progress.Atlases;
import com.renbefen.mc.registry.ModBlocks;
import com.renbefen.mc.registry.ModItems;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import static org.junit.jupiter.api.Assertions.*;

/** Loot rolled where Minecraft rolls it, through the host: a mob killed, a block broken, a container opened (its menu holds the loot). */
class HostLootTest {

    private final ModHost host = ModHost.get();

    /** A fresh player standing alone at a spot of a level. */
    ServerPlayer at(ServerLevel level, int x) {
        ServerPlayer p = host.join();
        p.teleportTo(level, x, 64, 0, Set.of(), 0, 0, false);
        return p;
    }

    static List<ItemStack> items(ServerPlayer p) {
        // Only the filled stacks outside the armour and offhand slots.
        return p.getInventory().getNonEquipmentItems().stream().filter(s -> !s.isEmpty()).toList();
    }

    @Test
    void aMobThePlayerKillsDropsTheCardOfTheCardDropModifier() {
        ServerLevel renbefen = host.level(PlaneGuard.RENBEFEN);
        ServerPlayer p = host.join();
        host.tp(p, renbefen, 7000, 0);
        Monster zombie = EntityTypes.ZOMBIE.create(renbefen, EntitySpawnReason.EVENT);
        // Two blocks east of the player, at its height, within reach.
        zombie.snapTo(7002, p.getY(), 0, 0, 0);
        renbefen.addFreshEntity(zombie);
        try {
            RenbefenConfig.CARD_DROP_RATE.set(20.0);          // 0.02 x 20 x Renbefen's 3: every kill finds
            // Each attack must strike this zombie; up to 100 hits leave ample room for it to die.
            for (int i = 0; i < 100 && zombie.isAlive(); i++) assertSame(zombie, host.attack(p));
        } finally {
            RenbefenConfig.CARD_DROP_RATE.set(1.0);
        }
        assertTrue(zombie.isRemoved());
        // Exactly one card came from the kill: Witch's Cottage.
        assertEquals(List.of("Witch's Cottage"), items(p).stream().flatMap(s -> MTGBridge.cardInfo(s).stream()).map(CardInfo::name).toList());
        assertTrue(p.overlayMessages().getLast().getString().startsWith("renbefen.card_drop.found"));
        // The atlas counts the zombie once, by its entity id.
        assertEquals(Map.of("minecraft:zombie", 1), Atlases.of(p).mobs());
        // With the zombie gone there is nothing left to hit, so attack returns null.
        assertNull(host.attack(p));
    }

    @Test
    void aMobHatchedFromASpawnEggIsFoughtWithTheHeldSwordForItsLootAndExperience() {
        ServerPlayer p = at(host.server.overworld(), 7400);
        Item bone = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("bone"));
        // take returns the slot each item went into; both slots are used below to switch between
        // egg and sword.
        int egg = host.take(p, "minecraft:skeleton_spawn_egg", 16), hand = host.take(p, "minecraft:diamond_sword", 1);
        ItemStack sword = p.getMainHandItem();
        int kills = 0;
        // Keeps killing skeletons until a bone drops, at most 16, one for each egg taken.
        while (kills < 16 && items(p).stream().noneMatch(s -> s.is(bone))) {
            p.getInventory().setSelectedSlot(egg);
            // Uses an egg on the block one east and two below the feet, hatching a skeleton beside
            // the player.
            assertEquals(InteractionResult.SUCCESS, host.use(p, p.blockPosition().offset(1, -2, 0)));
            p.getInventory().setSelectedSlot(hand);
            // The first hit returns the mob it struck.
            Monster skeleton = (Monster) host.attack(p);
            host.attack(p);
            assertEquals(6f, skeleton.getHealth());                // 7 a hit: the player's 1 and the diamond sword's 6
            host.attack(p);
            // Three hits of 7 take its 20 health past zero.
            assertTrue(skeleton.isRemoved());
            // Each kill is worth 5 experience, so the total tracks the kill count: three kills
            // give 15.
            assertEquals(5 * ++kills, p.totalExperience);
        }
        assertTrue(items(p).stream().anyMatch(s -> s.is(bone)));
        // One point of wear per hit, three hits per kill.
        assertEquals(3 * kills, sword.getDamageValue());
    }

    @Test
    void anOpenedTempleChestGivesSetBoostersAndASealedCardOpensIntoItsCard() {
        ServerLevel level = host.server.overworld();
        ServerPlayer p = at(level, 7100);
        var temple = ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("renbefen", "chests/ixalan_temple"));
        ItemStack sealed = ItemStack.EMPTY;
        List<ItemStack> found = new ArrayList<>();
        // Places up to 40 chests, one per x step, until both a sealed card and a card have turned
        // up.
        for (int i = 0; i < 40 && (sealed.isEmpty() || found.stream().noneMatch(MTGBridge::isCard)); i++) {
            BlockPos chest = new BlockPos(7100 + i, 64, 2);
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            // Sets the table on the chest's block entity; the loot is rolled when the host opens
            // the chest.
            RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), chest, temple);
            assertEquals(InteractionResult.SUCCESS, host.use(p, chest));
            // Slots 0 to 26 are the chest's 27; the rest of the menu is the player's inventory.
            p.containerMenu.slots.subList(0, 27).stream().map(Slot::getItem).filter(s -> !s.isEmpty()).forEach(found::add);   // the opened chest's menu
            sealed = found.stream().filter(s -> s.is(ModItems.SEALED_CARD.get())).findFirst().orElse(ItemStack.EMPTY);
        }
        List<ItemStack> boosters = found.stream().filter(MTGBridge::isBooster).toList();
        assertFalse(boosters.isEmpty());
        // Every booster's set must be one the booster data knows.
        for (ItemStack b : boosters) assertTrue(RenbefenData.boosters().find(MTGBridge.boosterSet(b).orElseThrow()).isPresent());
        // The sealed card opens into Llanowar Elves.
        assertEquals("Llanowar Elves", MTGBridge.cardInfo(SealedCardItem.open(sealed).orElseThrow()).orElseThrow().name());
        ItemStack card = found.stream().filter(MTGBridge::isCard).findFirst().orElseThrow();     // set_card's draw from the pool
        assertTrue(RenbefenData.cardPool("ramp").orElseThrow().cards().contains(MTGBridge.cardInfo(card).orElseThrow()));
    }

    @Test
    void aShrineRuinsChestKeepsItsTemplatesLootTableAndOpensThroughTheModifiers() {
        ServerLevel renbefen = host.level(PlaneGuard.RENBEFEN);
        ServerPlayer p = at(renbefen, 7300);
        BlockPos origin = new BlockPos(7300, 90, 6);
        var shrine = renbefen.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE).getValue(Identifier.fromNamespaceAndPath("renbefen", "renbefen/shrine_ruin"));
        // Seed 1 fixes the placement; place returns whether the feature went down.
        assertTrue(shrine.place(renbefen, renbefen.getChunkSource().getGenerator(), RandomSource.create(1), origin));
        BlockPos chest = origin.above();                       // the template's middle, sunk one block
        // The chest keeps the vanilla dungeon table from its template rather than a mod table.
        assertEquals(Identifier.parse("minecraft:chests/simple_dungeon"), ((ChestBlockEntity) renbefen.getBlockEntity(chest)).getLootTable().identifier());
        try {
            RenbefenConfig.CARD_DROP_RATE.set(20.0);          // 0.1 x 20 x Renbefen's 3: the chest modifier always finds
            // Opening rolls that table, and the global modifiers add to it.
            assertEquals(InteractionResult.SUCCESS, host.use(p, chest));
        } finally {
            RenbefenConfig.CARD_DROP_RATE.set(1.0);
        }
        ItemStack card = p.containerMenu.slots.subList(0, 27).stream().map(Slot::getItem).filter(MTGBridge::isCard).findFirst().orElseThrow();
        // The added card comes from the insight pool.
        assertTrue(RenbefenData.cardPool("insight").orElseThrow().cards().contains(MTGBridge.cardInfo(card).orElseThrow()));
    }

    @Test
    void aBrokenBlockDropsWhatItsTableGives() {
        ServerLevel level = host.server.overworld();
        ServerPlayer p = at(level, 7200);
        BlockPos altar = new BlockPos(7200, 64, 2);
        level.setBlock(altar, ModBlocks.DUELING_ALTAR.get().defaultBlockState(), 3);
        // breakBlock returns a non-negative value when a block broke.
        assertTrue(host.breakBlock(p, altar) >= 0);
        assertTrue(level.getBlockState(altar).isAir());
        // Exactly one altar item, dropped by its loot table and picked up.
        assertEquals(1, items(p).stream().filter(s -> s.is(ModBlocks.DUELING_ALTAR.get().asItem())).count());
        // Only air is left, so a second break returns -1.
        assertEquals(-1, host.breakBlock(p, altar));
    }
}
