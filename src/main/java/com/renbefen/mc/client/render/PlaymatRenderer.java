/*
 * Renders a playmat entity each frame. extractRenderState copies the entity's picture key, foil
 * flag, mana letters, side and size into State, and submit draws from that copy alone. The picture
 * comes from PlaymatPictures for image keys and from GuideArt otherwise, and felt is drawn while
 * it is null; the picture is then cropped to the table's proportions. The sheen and the mana
 * symbols go through the same quad helpers, flat and upright, which both feed vertex. Everything
 * is drawn inside one pose push and pop, so the side flip turns the picture, sheen and mana
 * together.
 */
package com.renbefen.mc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renbefen.mc.client.guide.GuideArt;
import com.renbefen.mc.core.playmat.PlaymatImage;
import com.renbefen.mc.entity.PlaymatEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Draws a table: a flat rectangle laid on the floor showing its picture (or plain felt while there is none), with an
 * optional foil sheen over it.
 *
 * <p>Mana is drawn as small glowing symbols above the table, turning and gently bobbing.
 */
public class PlaymatRenderer extends EntityRenderer<PlaymatEntity, PlaymatRenderer.State> {
    /** What a table carried last: the picture to draw, which side is up, and how much mana it shows. */
    public static class State extends EntityRenderState {
        /**
         * An empty art key draws no table layers at all, foil included, and empty mana draws no
         * symbols.
         */
        String art = "";
        boolean foil;
        String mana = "";
        /**
         * Only the value 1 turns the table; any other value draws it unturned.
         */
        int side;
        float width = 1;
        float depth = 1;
    }

    /** The plain cloth, tinted when drawn. */
    static final Identifier FELT = Identifier.withDefaultNamespace("textures/block/black_wool.png");
    /** The foil sheen texture. */
    static final Identifier FOIL = Identifier.fromNamespaceAndPath("renbefen", "textures/entity/playmat/foil.png");

    static final float ART_ASPECT = 1.3698031f;

    /** How far above the table's origin the picture sits. */
    static final float LIFT = 0.003f;
    /** The sheen sits just above the picture instead. */
    static final float SHEEN = 0.0045f;

    public PlaymatRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(PlaymatEntity mat, State state, float partialTicks) {
        super.extractRenderState(mat, state, partialTicks);
        state.art = mat.art();
        state.foil = mat.foil();
        state.mana = mat.mana();
        state.side = mat.side();
        state.width = mat.width();
        state.depth = mat.depth();
    }

    @Override
    protected boolean affectedByCulling(PlaymatEntity mat) {
        return false; // a very big, very flat thing: always drawn
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        if (s.side == 1) {
            pose.mulPose(Axis.YP.rotationDegrees(180)); // turned to face the other side
        }
        float hw = s.width / 2;
        float hd = s.depth / 2;
        int light = s.lightCoords;

        if (!s.art.isEmpty()) {
            // Calling PlaymatPictures.get every frame is what starts a load the first time a key
            // is seen; until the load finishes, the felt branch is taken.
            GuideArt.Art art = PlaymatImage.isImage(s.art) ? PlaymatPictures.get(s.art) : GuideArt.get("art:" + s.art);
            if (art != null) {
                // The picture is cropped to the table's shape rather than stretched over it.
                float aspect = (float) art.width() / Math.max(1, art.height());
                float mat = s.width / s.depth;
                float u0 = 0;
                float u1 = 1;
                float v0 = 0;
                float v1 = 1;
                // For example, a 2:1 picture on a 1x1 table gives aspect 2 >= mat 1 and band 0.5,
                // so u runs from 0.25 to 0.75 and the middle half of the width shows; a 1:2
                // picture instead keeps v between 0.25 and 0.75.
                if (aspect >= mat) {
                    float band = mat / aspect;
                    u0 = 0.5f - band / 2;
                    u1 = 0.5f + band / 2;
                } else {
                    float band = aspect / mat;
                    v0 = 0.5f - band / 2;
                    v1 = 0.5f + band / 2;
                }
                // The lambda below needs effectively final copies of the crop bounds.
                float fu0 = u0;
                float fu1 = u1;
                float fv0 = v0;
                float fv1 = v1;
                collector.submitCustomGeometry(pose, RenderTypes.entityCutout(art.id()),
                        (p, buf) -> flat(p, buf, hw, hd, LIFT, fu0, fv0, fu1, fv1, light, 0xFFFFFFFF));
            } else {
                // No picture yet: plain tinted felt, tiled 4x1.
                collector.submitCustomGeometry(pose, RenderTypes.entityCutout(FELT),
                        (p, buf) -> flat(p, buf, hw, hd, LIFT, 0, 0, 4, 1, light, 0xFF404850));
            }
            if (s.foil) {
                // A slow sweep that repeats every 160 ticks.
                float t = (s.ageInTicks % 160f) / 160f;
                collector.submitCustomGeometry(pose, RenderTypes.energySwirl(FOIL, t, t * 0.5f),
                        (p, buf) -> flat(p, buf, hw, hd, SHEEN, 0, 0, 2, 0.6f, light, 0x60FFFFFF));
            }
        }

        // The mana, one symbol per letter, turning slowly and bobbing above the table.
        if (!s.mana.isEmpty()) {
            int n = s.mana.length();
            for (int i = 0; i < n; i++) {
                char c = Character.toLowerCase(s.mana.charAt(i));
                // Letters are lowercased into the texture name, so 'W' and 'w' both use
                // mana_w.png.
                Identifier tex = Identifier.fromNamespaceAndPath("renbefen",
                        "textures/entity/playmat/mana_" + c + ".png");
                // Symbols spread across the middle half of the width: with n = 3 and hw = 1, x is
                // -0.5, 0 and 0.5, and a single symbol sits at the centre.
                float x = n == 1 ? 0 : -hw * .5f + hw * i / (n - 1);
                // Each symbol's phase is offset by 17 ticks so they don't bob in step, and the
                // height stays between 0.16 and 0.28.
                float bob = 0.22f + 0.06f * Mth.sin((s.ageInTicks + i * 17) * 0.08f);
                // Each symbol turns 2.5 degrees per tick, starting 72 degrees further on per
                // index.
                float spin = (s.ageInTicks * 2.5f + i * 72) % 360;
                // Translucent, and pulsing.
                int alpha = 0x90 + (int) (0x30 * Mth.sin(s.ageInTicks * 0.31f + i));
                pose.pushPose();
                // Toward the far edge.
                pose.translate(x, bob, hd - 0.45f);
                pose.mulPose(Axis.YP.rotationDegrees(spin));
                collector.submitCustomGeometry(pose, RenderTypes.entityTranslucentEmissive(tex),
                        (p, buf) -> upright(p, buf, 0.22f, light, (alpha << 24) | 0xFFFFFF));
                pose.popPose();
            }
        }

        // The table's pose is popped before the base submit, so the base class draws in the
        // untransformed pose.
        pose.popPose();
        super.submit(s, pose, collector, camera);
    }

    /** A flat rectangle facing up, at height {@code drop}. */
    private static void flat(PoseStack.Pose p, VertexConsumer buf, float hw, float hd, float drop,
                             float u0, float v0, float u1, float v1, int light, int color) {
        // The corners go -x/-z, -x/+z, +x/+z, +x/-z with an upward normal; u follows x and v
        // follows z, so the crop bounds map straight onto the rectangle.
        vertex(p, buf, -hw, drop, -hd, u0, v0, light, color, 0, 1, 0);
        vertex(p, buf, -hw, drop, hd, u0, v1, light, color, 0, 1, 0);
        vertex(p, buf, hw, drop, hd, u1, v1, light, color, 0, 1, 0);
        vertex(p, buf, hw, drop, -hd, u1, v0, light, color, 0, 1, 0);
    }

    /** A mana symbol: an upright square facing +Z. */
    private static void upright(PoseStack.Pose p, VertexConsumer buf, float half, int light, int color) {
        // v is 1 on the bottom edge and 0 on the top so the symbol texture appears upright.
        vertex(p, buf, -half, -half, 0, 0, 1, light, color, 0, 0, 1);
        vertex(p, buf, half, -half, 0, 1, 1, light, color, 0, 0, 1);
        vertex(p, buf, half, half, 0, 1, 0, light, color, 0, 0, 1);
        vertex(p, buf, -half, half, 0, 0, 0, light, color, 0, 0, 1);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer buf, float x, float y, float z,
                               float u, float v, int light, int color, float nx, float ny, float nz) {
        // NO_OVERLAY keeps the quads free of the damage tint, and the normal goes through the pose
        // so the lighting follows the turns.
        buf.addVertex(p, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
    }
}
