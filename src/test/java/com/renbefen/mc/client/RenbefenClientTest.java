/*
 * Tests the client-side parts of the mod by posting events directly to NeoForge.EVENT_BUS or
 * HOST.modBus and checking what follows. These parts are the renderer providers registered for the
 * mod's entities, the prefs payload sent on login and on a client config reload, the per-tick swap
 * of card-name labels on text displays, and the tooltip line added for forged items. Every config
 * value a test changes is set back in a finally block.
 */
package com.renbefen.mc.client;

import com.renbefen.mc.RenbefenClientConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.client.render.CreatureAvatarRenderer;
import com.renbefen.mc.client.render.MageRenderer;
import com.renbefen.mc.client.render.PlaymatRenderer;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.net.PrefsPayload;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModEntities;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class RenbefenClientTest {

    @Test
    void theClientDrawsMagesAvatarsAndPlaymatsWithTheModsRenderers() {
        // One empty context serves all three providers. Only the class of each created renderer is
        // checked.
        var context = new EntityRendererProvider.Context();
        assertInstanceOf(MageRenderer.class, HOST.renderers.renderers.get(ModEntities.WANDERING_MAGE.get()).create(context));
        assertInstanceOf(CreatureAvatarRenderer.class, HOST.renderers.renderers.get(ModEntities.CREATURE_AVATAR.get()).create(context));
        assertInstanceOf(PlaymatRenderer.class, HOST.renderers.renderers.get(ModEntities.PLAYMAT.get()).create(context));
    }

    @Test
    void prefsReachARenbefenServerOnJoinAndOnEveryClientConfigChange() {
        fresh();
        // The client config is found by identity with RenbefenClientConfig.SPEC among the configs
        // HOST's container registered.
        ModConfig client = HOST.container.getConfigs().stream().filter(c -> c.getSpec() == RenbefenClientConfig.SPEC).findFirst().orElseThrow();
        // The mark is taken before the first login, so the list below must hold every payload sent
        // by both logins and the reload.
        int mark = mark();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());   // not a Renbefen server
        // After connect() the server accepts PrefsPayload.TYPE, so the second login sends one
        // payload carrying the current values (COMBAT, false, false).
        connect(PrefsPayload.TYPE);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        try {
            RenbefenClientConfig.TABLE_EFFECTS.set(RenbefenClientConfig.TableEffects.NONE);
            RenbefenClientConfig.PLANE_HINTS.set(true);
            // The reload event is posted while the changed values are set, so the second payload
            // carries NONE and true.
            HOST.modBus.post(new ModConfigEvent.Reloading(client));
        } finally {
            // The values are restored before the assertion. The expected list is built from the
            // constants, so restoring them does not change what is compared.
            RenbefenClientConfig.TABLE_EFFECTS.set(RenbefenClientConfig.TableEffects.COMBAT);
            RenbefenClientConfig.PLANE_HINTS.set(false);
        }
        assertEquals(List.of(new PrefsPayload(RenbefenClientConfig.TableEffects.COMBAT.ordinal(), false, false),
                new PrefsPayload(RenbefenClientConfig.TableEffects.NONE.ordinal(), true, false)), sentSince(mark));
    }

    @Test
    void hiddenCardNamesShowTheirNumberUntilTurnedBackOn() {
        Minecraft mc = fresh();
        // A client level for the overworld's dimension is made the client's level, so that tick
        // handlers can find the text display in it.
        ClientLevel level = new ClientLevel(HOST.server.overworld().dimension());
        mc.level = level;
        Display.TextDisplay label = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
        level.addFreshEntity(label);
        // The name has two parts, marked by their insertions "renbefen:label" and
        // "renbefen:number". With labels off, only the number part "#3" is expected to remain.
        Component name = Component.literal("Grizzly Bears").withStyle(s -> s.withInsertion("renbefen:label"))
                .append(Component.literal("#3").withStyle(s -> s.withInsertion("renbefen:number")));
        label.setText(name);
        try {
            RenbefenClientConfig.CARD_NAME_LABELS.set(false);
            // Ten client ticks are posted before each check.
            for (int i = 0; i < 10; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertEquals("#3", label.getText().getString());
            RenbefenClientConfig.CARD_NAME_LABELS.set(true);
            for (int i = 0; i < 10; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            // assertSame: turning labels back on restores the original Component object itself,
            // not an equal copy.
            assertSame(name, label.getText());
        } finally {
            RenbefenClientConfig.CARD_NAME_LABELS.set(true);
            fresh();
        }
    }

    @Test
    void forgedVanillaGearNamesItsCardBelowItsName() {
        ItemStack card = MTGBridge.buildCard(new CardInfo("Sol Ring", "c21", "263", "Artifact", Set.of(), Map.of(), 1, "uncommon"));
        ItemStack sword = new ItemStack(Items.IRON_INGOT);
        ItemStack dust = new ItemStack(ModItems.MANA_DUST.get("W").get());
        // Both the ingot (held in the variable named sword) and a W mana dust stack carry the same
        // FORGED_FROM component.
        for (ItemStack gear : List.of(sword, dust)) gear.set(ModDataComponents.FORGED_FROM.get(), ItemStackTemplate.fromNonEmptyStack(card));
        List<Component> tip = tooltip(sword);
        // The forging line goes in right after the first line and before "Lore".
        assertEquals(List.of("Iron Ingot", "renbefen.forging.from[" + card.getHoverName().getString() + "]", "Lore"),
                tip.stream().map(Component::getString).toList());
        // The mana dust gets no extra line despite the component, and a plain ingot gets none
        // either, so both stay at the two starting lines.
        assertEquals(2, tooltip(dust).size());
        assertEquals(2, tooltip(new ItemStack(Items.IRON_INGOT)).size());
    }

    static List<Component> tooltip(ItemStack stack) {
        // The list must be mutable because the event's handlers add to it. It starts with two
        // fixed lines, which stand in for a name and a lore line.
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Iron Ingot"), Component.literal("Lore")));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, null, lines));
        return lines;
    }
}
