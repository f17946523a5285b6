/*
 * Places one structure template as a feature: turned a random quarter about its middle, centred
 * on the origin and sunk ground blocks into it, with the template's entities kept. With guard set,
 * a wandering mage is spawned at the origin and marked as a template guard, so it binds to the
 * nearest chest once that is in place.
 */
package com.renbefen.mc.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A structure template placed as a feature, optionally with a mage guarding its chest. */
public class TemplateFeature extends Feature<TemplateFeature.Config> {

    /** The template, how many blocks it sinks below the origin (0 to 64, default 1) and whether a mage guards it. */
    public record Config(Identifier template, int ground, boolean guard) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("template").forGetter(Config::template),
                Codec.intRange(0, 64).optionalFieldOf("ground", 1).forGetter(Config::ground),
                Codec.BOOL.optionalFieldOf("guard", false).forGetter(Config::guard)
        ).apply(i, Config::new));
    }

    public TemplateFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        WorldGenLevel level = ctx.level();
        Config config = ctx.config();
        Optional<StructureTemplate> template = level.getLevel().getServer().getStructureManager().get(config.template());
        if (template.isEmpty()) return false;
        Vec3i size = template.get().getSize();
        BlockPos pivot = new BlockPos(size.getX() / 2, 0, size.getZ() / 2);
        BlockPos corner = ctx.origin().offset(-pivot.getX(), -config.ground(), -pivot.getZ());
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(Rotation.getRandom(ctx.random()))
                .setRotationPivot(pivot).setIgnoreEntities(false);
        if (!template.get().placeInWorld(level, corner, corner, settings, ctx.random(), Block.UPDATE_CLIENTS)) return false;
        if (config.guard()) {
            WanderingMage guard = ModRegistries.WANDERING_MAGE.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (guard != null) {
                guard.snapTo(ctx.origin().getX() + 0.5, ctx.origin().getY(), ctx.origin().getZ() + 0.5,
                        ctx.random().nextFloat() * 360.0F, 0.0F);
                guard.markTemplateGuard();
                level.addFreshEntityWithPassengers(guard);
            }
        }
        return true;
    }
}
