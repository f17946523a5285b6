/*
 * Renders a wandering mage as a player. extractRenderState copies the mage's synced skin texture
 * and arm width into State; submit puts the wide or slim player model in place and lets the
 * living-entity renderer draw it, and getTextureLocation names the skin, or the default player
 * skin of that arm width while the mage has none (or its texture id doesn't parse).
 */
package com.renbefen.mc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renbefen.mc.entity.WanderingMage;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Draws a wandering mage shaped like a player, in the skin it was dressed in.
 */
public class MageRenderer extends LivingEntityRenderer<WanderingMage, MageRenderer.State, PlayerModel> {

    /** The skin and arm width a mage carried this frame. */
    public static class State extends AvatarRenderState {
        /** Null while the mage has no skin. */
        @Nullable Identifier skin;
        boolean slim;
    }

    /** The player skins worn until a skin is chosen. */
    static final Identifier WIDE_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    static final Identifier SLIM_SKIN = Identifier.withDefaultNamespace("textures/entity/player/slim/alex.png");

    private final PlayerModel wide;
    private final PlayerModel slim;

    public MageRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.wide = model;
        this.slim = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(WanderingMage mage, State state, float partialTicks) {
        super.extractRenderState(mage, state, partialTicks);
        String skin = mage.skinTexture();
        state.skin = skin.isEmpty() ? null : Identifier.tryParse(skin);
        state.slim = mage.slim();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        if (state.skin != null) return state.skin;
        return state.slim ? SLIM_SKIN : WIDE_SKIN;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // One renderer serves every mage, so the arms are chosen per draw.
        model = state.slim ? slim : wide;
        super.submit(state, poseStack, collector, camera);
    }
}
