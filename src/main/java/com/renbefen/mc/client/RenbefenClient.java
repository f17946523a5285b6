/*
 * Client-only mod entry point, constructed with the mod event bus and the mod container. It
 * registers the config screen factory and attaches two listeners for entity renderer registration.
 * It then starts each client feature by calling its init method, passing the mod bus to those that
 * take one.
 */
package com.renbefen.mc.client;

import com.renbefen.mc.client.duel.CardArt;
import com.renbefen.mc.client.duel.ClientDuel;
import com.renbefen.mc.client.guide.ClientGuide;
import com.renbefen.mc.client.guide.GuideShots;
import com.renbefen.mc.client.journal.ClientJournal;
import com.renbefen.mc.client.planes.BiomeLookEase;
import com.renbefen.mc.client.planes.CompleationHud;
import com.renbefen.mc.client.planes.MeteorSky;
import com.renbefen.mc.client.planes.PyruleaView;
import com.renbefen.mc.client.planes.SandstormClient;
import com.renbefen.mc.client.render.AvatarSelfTest;
import com.renbefen.mc.client.render.CreatureAvatarRenderer;
import com.renbefen.mc.client.render.FluidClient;
import com.renbefen.mc.client.render.MageRenderer;
import com.renbefen.mc.client.render.PhyrexianSkins;
import com.renbefen.mc.client.render.PlaymatPictures;
import com.renbefen.mc.client.render.PlaymatRenderer;
import com.renbefen.mc.client.replay.ClientReplay;
import com.renbefen.mc.client.replay.ReplayShots;
import com.renbefen.mc.client.scriptorium.ScriptoriumScreen;
import com.renbefen.mc.registry.ModEntities;
import com.renbefen.mc.registry.ModRegistries;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-side entry point: registers renderers and initialises the client features. */
@Mod(value = "renbefen", dist = Dist.CLIENT)
public final class RenbefenClient {
    public RenbefenClient(IEventBus modBus, ModContainer container) {
        // The config screen.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Both listeners handle the same renderer event. The card art listener added next looks up
        // the backend through CardArt, so a missing backend already fails at this startup step
        // rather than at the first card drawn.
        modBus.addListener(RenbefenClient::onRenderers);
        // Lowest priority: the card art backend registers after the mod's own renderers.
        modBus.addListener(EventPriority.LOWEST, CardArt::registerRenderers);
        // ClientDuel.init adds its payload handlers, key mapping and overlay layer to the mod bus,
        // and its tick listener to the game bus.
        ClientDuel.init(modBus);
        ClientJournal.init(modBus);
        ClientGuide.init(modBus);
        ClientReplay.init(modBus);
        PlaymatPictures.init(modBus);
        ReplayShots.init();
        ScriptoriumScreen.init(modBus);
        // ClientPrefs.init listens for client config reloads on this mod bus, and for login,
        // logout and tick events on the game bus.
        ClientPrefs.init(modBus);
        AvatarSelfTest.init();
        PhyrexianSkins.init();
        ForgedTooltip.init();
        FluidClient.init(modBus);
        CompleationHud.init(modBus);
        SandstormClient.init(modBus);
        MeteorSky.init();
        PyruleaView.init(modBus);
        BiomeLookEase.init();
        GuideShots.init();
    }

    /**
     * Ties each entity type to its renderer constructor; the registry holders are read here, at
     * renderer registration time.
     */
    private static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModRegistries.WANDERING_MAGE.get(), MageRenderer::new);
        // The duel avatars and the playmat on the tabletop
        event.registerEntityRenderer(ModEntities.CREATURE_AVATAR.get(), CreatureAvatarRenderer::new);
        event.registerEntityRenderer(ModEntities.PLAYMAT.get(), PlaymatRenderer::new);
    }
}
