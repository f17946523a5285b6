/*
 * Drives the Scriptorium forge the way its screen does. atScriptorium places a fresh player two
 * blocks east of a new Scriptorium, and act sends one Act there and parses the last State payload
 * sent back. give, count and cards fill and read the non-equipment slots. The tests cover land
 * material into a land card, a gear card into gear and back, a vanilla sword into a card, and each
 * refusal reason.
 */
package com.renbefen.mc.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.net.ScriptoriumPayloads;
import com.renbefen.mc.registry.ModBlocks;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import static org.junit.jupiter.api.Assertions.*;

/** Forging at the Scriptorium, per the shipped data/renbefen/forging/forging.json. */
class ForgingTest {

    /**
     * Each call moves the next Scriptorium 20 blocks further along x, so players never share one;
     * the count carries across tests.
     */
    private static int spots;

    /** A fresh player with the screen's channel, next to a Scriptorium of its own. */
    static ServerPlayer atScriptorium() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // The connection is given the State payload's type id, the payload act reads back.
        p.connection = new ServerGamePacketListenerImpl(Set.of(ScriptoriumPayloads.State.TYPE.id()));
        BlockPos at = new BlockPos(1000 + 20 * ++spots, 64, 1000);
        // Flag 3 updates neighbours and sends the change to clients.
        p.level().setBlock(at, ModBlocks.SCRIPTORIUM.get().defaultBlockState(), 3);
        // Standing two blocks east is what scriptorium() undoes, so it is right only until the
        // player moves.
        p.teleportTo(p.level(), at.getX() + 2, at.getY(), at.getZ(), Set.of(), 0, 0, false);
        return p;
    }

    static BlockPos scriptorium(ServerPlayer p) {
        return p.blockPosition().offset(-2, 0, 0);
    }

    /** Puts a stack in a free slot and returns the slot. */
    static int give(ServerPlayer p, ItemStack s) {
        // Takes the first empty slot without merging into equal stacks, and throws once no slot is
        // empty.
        var items = p.getInventory().getNonEquipmentItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, s);
                return i;
            }
        }
        throw new IllegalStateException("full");
    }

    /** One screen action; the state the screen is sent back. */
    static JsonObject act(ServerPlayer p, String action, String arg) {
        // Only the last payload sent is read. The cast fails if the forge sent something other
        // than a State last.
        ScriptoriumService.act(p, new ScriptoriumPayloads.Act(action, arg, "", scriptorium(p)));
        var sent = PacketDistributor.sentTo(p);
        return JsonParser.parseString(((ScriptoriumPayloads.State) sent.getLast()).json()).getAsJsonObject();
    }

    static ItemStack card(String name) {
        // Cards from this helper have set "tcr", number 7, type Artifact and no colours.
        return MTGBridge.buildCard(new CardInfo(name, "tcr", "7", "Artifact", Set.of(), Map.of(), 0, "uncommon"));
    }

    static int count(ServerPlayer p, Item item) {
        return p.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    static List<String> cards(ServerPlayer p) {
        // Stacks that are not cards add nothing to the list.
        return p.getInventory().getNonEquipmentItems().stream().flatMap(s -> MTGBridge.cardInfo(s).stream()).map(CardInfo::name).toList();
    }

    @Test
    void aFullStackOfLandMaterialIsForgedIntoItsLandCard() {
        ServerPlayer p = atScriptorium();
        // Twenty ingots leave 4, so 16 are taken for the Mountain.
        int slot = give(p, new ItemStack(Items.IRON_INGOT, 20));
        JsonObject state = act(p, "forge", String.valueOf(slot));
        assertTrue(state.get("ok").getAsBoolean(), state.toString());
        assertEquals(4, count(p, Items.IRON_INGOT));
        assertEquals(List.of("Mountain"), cards(p));
    }

    @Test
    void aGearCardBecomesItsNamedGearForItsMaterialsAndTheGearGivesTheCardBack() {
        ServerPlayer p = atScriptorium();
        int slot = give(p, card("Batterskull"));
        give(p, new ItemStack(Items.IRON_INGOT, 5));
        // Five ingots alone are refused and nothing is taken. After adding one netherite scrap,
        // the forge takes 3 ingots and the scrap and uses up the card. It gives a shield named
        // Batterskull marked with FORGED_FROM, and forging that shield returns the card.
        JsonObject refused = act(p, "forge", String.valueOf(slot));
        assertFalse(refused.get("ok").getAsBoolean());
        assertEquals(List.of("Batterskull"), cards(p));
        assertEquals(5, count(p, Items.IRON_INGOT));

        give(p, new ItemStack(Items.NETHERITE_SCRAP, 1));
        assertTrue(act(p, "forge", String.valueOf(slot)).get("ok").getAsBoolean());
        assertEquals(2, count(p, Items.IRON_INGOT));
        assertEquals(0, count(p, Items.NETHERITE_SCRAP));
        assertTrue(cards(p).isEmpty());
        var shield = p.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.SHIELD)).findFirst().orElseThrow();
        assertEquals("Batterskull", shield.getHoverName().getString());
        assertTrue(shield.has(ModDataComponents.FORGED_FROM.get()));

        assertTrue(act(p, "forge", String.valueOf(p.getInventory().getNonEquipmentItems().indexOf(shield))).get("ok").getAsBoolean());
        assertEquals(List.of("Batterskull"), cards(p));
        assertEquals(0, count(p, Items.SHIELD));
    }

    @Test
    void aPlainVanillaSwordBreaksDownIntoACardOfItsPool() {
        ServerPlayer p = atScriptorium();
        Item sword = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("diamond_sword"));
        int slot = give(p, new ItemStack(sword));
        assertTrue(act(p, "forge", String.valueOf(slot)).get("ok").getAsBoolean());
        assertEquals(0, count(p, sword));
        assertEquals(1, cards(p).size());
    }

    @Test
    void theForgeSaysWhyItWillNotAndTakesNothing() {
        ServerPlayer p = atScriptorium();
        // 15 ingots are one short of the 16 taken above. A marked duel copy, a card with no gear,
        // a Sol Ring made fresh rather than forged, and a slot that is not a number each get their
        // own message. Nothing is taken: 15 ingots and both cards remain.
        int ingots = give(p, new ItemStack(Items.IRON_INGOT, 15));
        int copy = give(p, DuelCopies.mark(card("Sol Ring")));
        int plain = give(p, card("Plain Trinket"));
        int gear = give(p, new ItemStack(ModItems.SOL_RING.get()));
        assertTrue(act(p, "forge", String.valueOf(ingots)).get("message").toString().contains("renbefen.forging.stack"));
        assertTrue(act(p, "forge", String.valueOf(copy)).get("message").toString().contains("renbefen.forging.copy"));
        assertTrue(act(p, "forge", String.valueOf(plain)).get("message").toString().contains("renbefen.forging.not_gear"));
        assertTrue(act(p, "forge", String.valueOf(gear)).get("message").toString().contains("renbefen.forging.no_card"));
        assertTrue(act(p, "forge", "nine").get("message").toString().contains("renbefen.forging.nothing"));
        assertEquals(15, count(p, Items.IRON_INGOT));
        assertEquals(2, cards(p).size());

        // After moving 20 blocks away, aiming at the old Scriptorium sends no state, and only the
        // too_far overlay appears.
        int before = PacketDistributor.sentTo(p).size();
        p.teleportTo(p.level(), p.getX() + 20, p.getY(), p.getZ(), Set.of(), 0, 0, false);
        ScriptoriumService.act(p, new ScriptoriumPayloads.Act("forge", String.valueOf(ingots), "", p.blockPosition().offset(-22, 0, 0)));
        assertEquals(before, PacketDistributor.sentTo(p).size());
        assertEquals("renbefen.reprint.too_far", p.overlayMessages().getLast().getString());
    }
}
