/*
 * Renders card display entities, stretching the pose vertically only for multi-card displays
 * facing up and passing all others unchanged to the base renderer.
 */
package com.renbefen.mc.client.duel.mtgcard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.spider.mtgcard.client.display.CardDisplayEntityRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;

/**
 * CardDisplayEntityRenderer variant for duel table displays.
 *
 * <p>Stacked displays facing up (more than one card) are scaled vertically so the drawn card
 * layers sit further apart and don't z-fight. All other displays render unchanged.
 */
public final class TableCardRenderer extends CardDisplayEntityRenderer {

    // Vertical scale applied to stacked, upward-facing displays.
    static final float LAYER_STRETCH = 10.0f;

    public TableCardRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(CardDisplayEntityRenderer.State state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // A null or one-card list, or any facing other than up, takes the unchanged path.
        boolean stacked = state.cards != null && state.cards.size() > 1
                && state.facing == Direction.UP;
        if (!stacked) {
            super.submit(state, pose, collector, camera); // single card or not facing up: unchanged
        } else {
            // The push/pop pair keeps the scale limited to this submission and restores the pose
            // for whatever renders next.
            pose.pushPose();
            // Only the y axis is scaled, spreading the card layers apart along the up direction.
            pose.scale(1.0f, LAYER_STRETCH, 1.0f);
            super.submit(state, pose, collector, camera);
            pose.popPose();
        }
    }
}
