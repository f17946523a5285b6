/*
 * Decides whether an objective's extra "where" terms hold at the moment it would complete. test
 * reads each known key of the objective's where map in turn and returns false on the first term
 * that fails; each helper checks one kind of term against the player, the level and a Ctx holding
 * what the triggering event knows. The position and item come from the Ctx when present, otherwise
 * from the player's own block position and main hand. Item, entity and block names are tested
 * through Missions.matcher, while damage types, enchantments and effects are parsed here as
 * identifiers.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.core.mission.Mission;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Where-terms of an objective, tested against the player and the completing event. */
public final class MissionConditions {
    private MissionConditions() {}

    /** The context of one completing event: a damage source, a held item, and a position. */
    public record Ctx(@Nullable DamageSource source, @Nullable ItemStack item, @Nullable BlockPos at) {
        /**
         * Carries no event data, so checks fall back to the player's position and main hand, and
         * any damage term fails.
         */
        public static final Ctx NONE = new Ctx(null, null, null);

        public static Ctx damage(DamageSource s) { return new Ctx(s, null, null); }

        public static Ctx at(BlockPos p) { return new Ctx(null, null, p); }
    }

    /** Whether every known term of {@code o.where} holds. Terms not listed here are ignored. */
    public static boolean test(Mission.Objective o, ServerPlayer p, Ctx ctx) {
        // An objective without terms passes before the level or the player is read.
        if (o.where().isEmpty()) return true;
        ServerLevel level = p.level();
        // An explicit item wins, then the damage source's weapon item, then whatever the player
        // holds in the main hand.
        BlockPos at = ctx.at() != null ? ctx.at() : p.blockPosition();
        ItemStack held = ctx.item() != null ? ctx.item()
                : ctx.source() != null && ctx.source().getWeaponItem() != null ? ctx.source().getWeaponItem()
                : p.getMainHandItem();

        String with = o.where().get("with");
        if (with != null && !itemMatches(held, with)) return false;
        String damage = o.where().get("damage");
        // A damage term always fails when the Ctx has no source, as with Ctx.at or NONE.
        if (damage != null && (ctx.source() == null || !damageMatches(ctx.source(), damage))) return false;
        String enchantment = o.where().get("enchantment");
        if (enchantment != null && !hasEnchantment(level, held, enchantment)) return false;
        // Within 10 blocks unless the mission says otherwise; a box around the position, not line of sight.
        int radius = Integer.parseInt(o.where("radius", "10"));
        String near = o.where().get("near");
        // The box reaches radius blocks each way from at on all three axes; any matching entity
        // other than the player itself satisfies the term.
        if (near != null && level.getEntities((Entity) null, new AABB(at).inflate(radius),
                        e -> e != p && entityMatches(e, near))
                .isEmpty()) return false;
        String nearBlock = o.where().get("near_block");
        // The block scan is capped at radius 12, so it never reads more than 25 × 13 × 25
        // positions.
        if (nearBlock != null && !blockNear(level, at, Math.min(radius, 12), nearBlock)) return false;
        String effect = o.where().get("while");
        if (effect != null && !underEffect(p, effect)) return false;
        if (o.flag("night") && !level.isDarkOutside()) return false;
        // Sky access is tested at the block above at.
        if (o.flag("sky") && !level.canSeeSky(at.above())) return false;
        String below = o.where().get("below_y");
        // Both height bounds are strict: below_y 0 passes only at Y -1 or lower, above_y 60 only
        // at Y 61 or higher; a non-numeric value makes parseInt throw.
        if (below != null && at.getY() >= Integer.parseInt(below)) return false;
        String above = o.where().get("above_y");
        return above == null || at.getY() > Integer.parseInt(above);
    }

    /** An item matches alone, in a {@code |} list, or as {@code empty} for a bare hand. */
    static boolean itemMatches(ItemStack stack, String target) {
        // "empty" alone demands a bare hand and rejects any item.
        if (target.equals("empty")) return stack.isEmpty();
        // A bare hand passes only when the list names it, as in "empty|stick".
        if (stack.isEmpty()) return List.of(target.split("\\|")).contains("empty");
        for (String t : target.split("\\|")) {
            // For a real item the "empty" entries are skipped and any other entry that matches is
            // enough.
            if (!t.equals("empty") && Missions.matcher(BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem())).test(t))
                return true;
        }
        return false;
    }

    /** A damage source matches an id, a {@code #} tag, or a {@code |} list of either. */
    static boolean damageMatches(DamageSource s, String target) {
        for (String t : target.split("\\|")) {
            // A leading "#" selects a damage type tag; anything else is a single damage type id.
            if (t.startsWith("#")) {
                Identifier id = Identifier.tryParse(t.substring(1));
                // An entry that does not parse is skipped, so the remaining entries can still
                // match.
                if (id != null && s.is(TagKey.create(Registries.DAMAGE_TYPE, id))) return true;
            } else {
                Identifier id = Identifier.tryParse(t);
                if (id != null && s.is(ResourceKey.create(Registries.DAMAGE_TYPE, id))) return true;
            }
        }
        return false;
    }

    /** A held tool carries an enchantment this world registers. */
    static boolean hasEnchantment(ServerLevel level, ItemStack stack, String id) {
        Identifier key = Identifier.tryParse(id);
        // An unparseable id or a bare hand fails at once.
        if (key == null || stack.isEmpty()) return false;
        // An enchantment this world does not register yields false rather than an error.
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(ResourceKey.create(Registries.ENCHANTMENT, key))
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, stack) > 0)
                .orElse(false);
    }

    /** A nearby entity matches a type id or a {@code |} list. */
    static boolean entityMatches(Entity e, String target) {
        for (String t : target.split("\\|")) {
            if (Missions.matcher(BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(e.getType())).test(t)) return true;
        }
        return false;
    }

    /** Some block matching a {@code |} list stands within the box, half as tall as it is wide. */
    static boolean blockNear(ServerLevel level, BlockPos at, int radius, String target) {
        // Integer halving sets the height: radius 10 scans y from -5 to 5, radius 5 from -2 to 2.
        for (BlockPos q : BlockPos.betweenClosed(
                at.offset(-radius, -radius / 2, -radius), at.offset(radius, radius / 2, radius))) {
            Block block = level.getBlockState(q).getBlock();
            for (String t : target.split("\\|")) {
                if (Missions.matcher(BuiltInRegistries.BLOCK.wrapAsHolder(block)).test(t)) return true;
            }
        }
        return false;
    }

    /** Under a named effect, or under any harmful one for {@code harmful}. */
    static boolean underEffect(ServerPlayer p, String target) {
        // The keyword "harmful" accepts any active effect whose category is harmful.
        if (target.equals("harmful")) {
            return p.getActiveEffects().stream()
                    .anyMatch(e -> e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL);
        }
        Identifier id = Identifier.tryParse(target);
        if (id == null) return false;
        // An id missing from the effect registry yields false.
        return BuiltInRegistries.MOB_EFFECT.get(id).map(p::hasEffect).orElse(false);
    }
}
