/*
 * Registers client-side visuals for the mod's two fluids on the mod event bus, which init must
 * receive. onFluidModels gives each source and flowing pair one model built from its still and
 * flowing sprites. onExtensions gives each fluid type an anonymous extension that overrides only
 * fog colour and fog distance, so a camera inside the fluid sees a fixed colour and a very short
 * sight range. Nothing here keeps state; all work happens inside the two registration events.
 */
package com.renbefen.mc.client.render;

import com.renbefen.mc.registry.ModFluids;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.fluids.FluidType;

import org.joml.Vector4f;

public final class FluidClient {
    private FluidClient() { }

    public static void init(IEventBus modBus) {
        modBus.addListener(FluidClient::onFluidModels);
        modBus.addListener(FluidClient::onExtensions);
    }

    private static void onFluidModels(RegisterFluidModelsEvent event) {
        // One model covers both the source and the flowing fluid; the last two arguments are null,
        // so no third sprite and no tint source are supplied.
        event.register(
                new FluidModel.Unbaked(
                        new Material(Identifier.fromNamespaceAndPath("renbefen", "block/ichor_still")),
                        new Material(Identifier.fromNamespaceAndPath("renbefen", "block/ichor_flow")),
                        null,
                        (FluidTintSource) null),
                ModFluids.ICHOR,
                ModFluids.FLOWING_ICHOR);
        event.register(
                new FluidModel.Unbaked(
                        new Material(Identifier.fromNamespaceAndPath("renbefen", "block/necrogen_still")),
                        new Material(Identifier.fromNamespaceAndPath("renbefen", "block/necrogen_flow")),
                        null,
                        (FluidTintSource) null),
                ModFluids.NECROGEN,
                ModFluids.FLOWING_NECROGEN);
    }

    private static void onExtensions(RegisterClientExtensionsEvent event) {
        // The type array would let one extension object serve several types; each array here holds
        // exactly one.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public void modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount, Vector4f fluidFogColor) {
                // Overwrites the incoming colour completely with fixed RGB values and full alpha,
                // ignoring the level, light and darkening arguments.
                fluidFogColor.set(0.03f, 0.04f, 0.03f, 1f);
            }

            @Override
            public void modifyFogRender(Camera camera, FogEnvironment environment, float renderDistance, float partialTick, FogData fog) {
                // Fog starts at zero and ends at 1.5 blocks for both the environmental and the
                // render-distance ranges, so sight under ichor is about a block and a half.
                fog.environmentalStart = 0f;
                fog.environmentalEnd = 1.5f;
                fog.renderDistanceStart = 0f;
                fog.renderDistanceEnd = 1.5f;
            }
        }, new FluidType[] {ModFluids.ICHOR_TYPE.get()});

        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public void modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount, Vector4f fluidFogColor) {
                // The incoming colour is replaced with fixed values and full alpha, as for ichor.
                fluidFogColor.set(0.22f, 0.55f, 0.08f, 1f);
            }

            @Override
            public void modifyFogRender(Camera camera, FogEnvironment environment, float renderDistance, float partialTick, FogData fog) {
                fog.environmentalStart = 0f;
                // Same scheme as ichor with the end at 2 blocks, so sight under necrogen is
                // slightly longer.
                fog.environmentalEnd = 2f;
                fog.renderDistanceStart = 0f;
                fog.renderDistanceEnd = 2f;
            }
        }, new FluidType[] {ModFluids.NECROGEN_TYPE.get()});
    }
}
