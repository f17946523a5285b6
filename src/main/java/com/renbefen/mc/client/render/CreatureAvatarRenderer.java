/*
 * Renders each creature avatar by borrowing a real entity of the type the avatar names.
 * extractRenderState gets a cached dummy from dummyFor, copies the avatar's position, facing and
 * age onto it, and has the entity render dispatcher extract the dummy's own render state into
 * State. submit then draws that borrowed state inside a scaled pose. The dummies cache is emptied
 * whenever the avatar's level changes. REPORTED is static and shared by every instance, so each
 * problem or success is logged once per run.
 */
package com.renbefen.mc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renbefen.mc.RenbefenClientConfig;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.creature.CreatureModels;
import com.renbefen.mc.entity.CreatureAvatarEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Draws a creature avatar as a dummy entity of the model it names (or of its fallback),
 * posed like the avatar, scaled, and rendered through the entity render dispatcher.
 */
public class CreatureAvatarRenderer extends EntityRenderer<CreatureAvatarEntity, CreatureAvatarRenderer.State> {

    /** The dummy's extracted render state and the scale it is drawn at. */
    public static class State extends EntityRenderState {
        /**
         * Set to null at the start of every extraction, so submit draws nothing unless extraction
         * got all the way through this frame.
         */
        @Nullable EntityRenderState donor;
        /**
         * Uniform scale used in submit, derived from the dummy's bounding box, the avatar's scale
         * and the FIGURE_SCALE setting.
         */
        double factor = 1.0;
    }

    /** Dummy entities keyed by avatar id and model id; empty when none could be made. */
    private final Map<String, Optional<Entity>> dummies = new HashMap<>();
    /** The level the dummies were made in; they are dropped when it changes. */
    private Level dummiesLevel;
    /** Keys of problems and models already logged, so each is logged once. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    public CreatureAvatarRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The avatar casts no shadow of its own.
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean affectedByCulling(CreatureAvatarEntity entity) {
        // Culling is turned off, so the dummy is extracted even when the avatar's own box would be
        // judged out of view.
        return false;
    }

    @Override
    public void extractRenderState(CreatureAvatarEntity avatar, State state, float partialTicks) {
        super.extractRenderState(avatar, state, partialTicks);
        // Cleared first, so a disabled setting, a missing dummy or an exception all leave submit
        // with nothing to draw.
        state.donor = null;
        if (!RenbefenClientConfig.CREATURE_FIGURES.get()) {
            return;
        }
        Level level = avatar.level();
        // Dummies belong to the level they were created in, so any change of level object empties
        // the whole cache.
        if (level != dummiesLevel) {
            dummies.clear();
            dummiesLevel = level;
        }
        String model = avatar.model();
        try {
            // The model id is tried first and the fallback only if the model yields nothing; both
            // results are cached per avatar, so a missing model is looked up once.
            Entity dummy = dummyFor(level, avatar, model).or(() -> dummyFor(level, avatar, avatar.fallback())).orElse(null);
            if (dummy == null) {
                // Keyed on model and fallback together, so each distinct pair warns once.
                if (REPORTED.add("none/" + model + "/" + avatar.fallback())) {
                    RenbefenMod.LOGGER.warn("Creature avatar draws nothing: couldn't make a dummy of '{}' or the fallback '{}' (is the model synced? model='{}')",
                            model, avatar.fallback(), model);
                }
                return;
            }
            // copy the avatar's position and facing to the dummy, body and head included
            float yaw = avatar.getYRot();
            dummy.setPos(avatar.getX(), avatar.getY(), avatar.getZ());
            dummy.setYRot(yaw);
            // Pitch is always forced level, whatever the avatar's own pitch.
            dummy.setXRot(0.0f);
            if (dummy instanceof LivingEntity living) {
                living.yBodyRot = yaw;
                living.yBodyRotO = yaw;
                living.yHeadRot = yaw;
                living.yHeadRotO = yaw;
            }
            // Making the old position and rotation equal to the new ones stops any interpolation
            // between a stale earlier pose and this one.
            dummy.setOldPosAndRot();
            // the dummy's animations follow the avatar's age
            dummy.tickCount = avatar.tickCount;
            state.factor = CreatureModels.factor(dummy.getBbWidth(), dummy.getBbHeight(), avatar.scale())
                    * RenbefenClientConfig.FIGURE_SCALE.get();
            state.donor = entityRenderDispatcher.extractEntity(dummy, partialTicks);
            if (REPORTED.add("ok/" + model)) {
                RenbefenMod.LOGGER.info("Creature avatar drawing {} (scale {}, factor {})", model, avatar.scale(), state.factor);
            }
        } catch (RuntimeException e) {
            if (REPORTED.add("fail/" + model)) {
                RenbefenMod.LOGGER.warn("Creature avatar couldn't draw '{}' (fallback '{}'); it is skipped from now on", model, avatar.fallback(), e);
            }
            state.donor = null;
            // Both keys are stored as empty, so dummyFor returns empty at once on later frames and
            // this avatar is not retried while the level stays the same.
            dummies.put(avatar.getId() + "/" + model, Optional.empty());
            dummies.put(avatar.getId() + "/" + avatar.fallback(), Optional.empty());
        }
    }

    /** The cached dummy for this avatar and entity type id, or empty if the id doesn't
     *  parse, names no entity type, or the type can't be created. */
    private Optional<Entity> dummyFor(Level level, CreatureAvatarEntity avatar, String id) {
        // An empty id, such as an unset fallback, is neither looked up nor cached.
        if (id.isEmpty()) {
            return Optional.empty();
        }
        // computeIfAbsent also stores empty results, so an id that fails to parse, resolve or
        // create is not retried.
        return dummies.computeIfAbsent(avatar.getId() + "/" + id, k -> {
            Identifier parsed = Identifier.tryParse(id);
            if (parsed == null) {
                return Optional.empty();
            }
            try {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(parsed).orElse(null);
                if (type == null) {
                    return Optional.empty();
                }
                // The dummy is not added to the level here; it only serves as a source of render
                // state.
                Entity dummy = type.create(level, EntitySpawnReason.LOAD);
                if (dummy != null) {
                    // a distinct negative id per avatar
                    dummy.setId(-1_000_000 - avatar.getId());
                }
                return Optional.ofNullable(dummy);
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        });
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.donor == null) {
            return;
        }
        poseStack.pushPose();
        // The donor is submitted at offset 0,0,0, so the scale is applied around the avatar's own
        // origin.
        poseStack.scale((float) state.factor, (float) state.factor, (float) state.factor);
        this.entityRenderDispatcher.submit(state.donor, camera, 0, 0, 0, poseStack, collector);
        poseStack.popPose();
    }
}
