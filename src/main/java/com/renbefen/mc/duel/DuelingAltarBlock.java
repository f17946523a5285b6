/*
 * A block that starts duels. Its state holds an index into FORMATS and an ante flag; shift-clicks
 * cycle these, and describe echoes the new setting. A plain click resolves the index through the
 * loaded format data. Formats with a command zone seat the player through DuelManager.sitAtAltar,
 * and the rest send invites to free nearby players through challenge. A diamond goes to summon,
 * which spawns a WanderingMage whose deck bracket grows with distance from the world origin.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Where a wanderer finds a duel. Right-click it for a fight; shift-right-click with an empty hand
 * cycles the format, and shift-right-click with a gold ingot toggles ante. Use a diamond on it to
 * summon a wandering duelist nearby.
 */
public class DuelingAltarBlock extends Block {
    /**
     * Radius in blocks for counting nearby mages, finding players to invite and the seat range
     * passed to sitAtAltar.
     */
    public static final int RANGE = 24;
    /** The formats the altar cycles through, by registry id. */
    public static final List<String> FORMATS =
            List.of(
                    "commander", "modern", "standard", "pioneer", "legacy", "vintage", "pauper",
                    "premodern");

    /**
     * The range runs from 0 to FORMATS.size() - 1, so every state value indexes FORMATS; adding a
     * format to the list widens the property.
     */
    public static final IntegerProperty FORMAT = IntegerProperty.create("format", 0, FORMATS.size() - 1);
    public static final BooleanProperty ANTE = BooleanProperty.create("ante");

    /** Tag put on a mage summoned at an altar. */
    public static final String SUMMONED = "renbefen_altar_summoned";

    /** How many wandering mages may stand near one altar before it refuses to summon another. */
    public static final int MAX_SUMMONED = 3;

    public DuelingAltarBlock(BlockBehaviour.Properties props) {
        super(props);
        // New altars start on the first format with ante off.
        registerDefaultState(stateDefinition.any().setValue(FORMAT, 0).setValue(ANTE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMAT, ANTE);
    }

    /** The format this altar challenges, by registry id - data-driven, so packs can add their own. */
    static Optional<GameFormat> format(BlockState state) {
        // Empty when no format with that id is loaded, so every caller has to handle a missing
        // format.
        return RenbefenData.formats().get(FORMATS.get(state.getValue(FORMAT)));
    }

    /** Shows the altar's current format and ante setting in the player's action bar. */
    private static void describe(ServerPlayer p, BlockState state) {
        // Falls back to the raw id, so the player still sees which setting is selected when the
        // format isn't loaded.
        String name = format(state).map(GameFormat::name).orElse(FORMATS.get(state.getValue(FORMAT)));
        p.sendOverlayMessage(
                Component.translatable(
                        state.getValue(ANTE) ? "renbefen.altar.setting_ante" : "renbefen.altar.setting",
                        name)
                        .withStyle(ChatFormatting.GOLD));
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The diamond branch is checked first, so a diamond never toggles anything. The summon
        // only runs on the server, while SUCCESS is returned on both sides.
        if (stack.is(Items.DIAMOND)) {
            if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
                summon(sp, sl, state, pos, stack);
            }
            return InteractionResult.SUCCESS;
        }
        // A gold ingot without sneaking falls through to TRY_WITH_EMPTY_HAND, which lets
        // useWithoutItem treat it as a plain click.
        if (stack.is(Items.GOLD_INGOT) && player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer sp) {
                // cycle flips ante between false and true. The new state is written before
                // describe, so the message matches the block.
                BlockState next = state.cycle(ANTE);
                level.setBlock(pos, next, Block.UPDATE_ALL);
                describe(sp, next);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) {
            if (sp.isShiftKeyDown()) {
                // cycle steps to the next index and wraps from the last format back to 0.
                BlockState next = state.cycle(FORMAT);
                level.setBlock(pos, next, Block.UPDATE_ALL);
                describe(sp, next);
                return InteractionResult.SUCCESS_SERVER;
            }
            Optional<GameFormat> format = format(state);
            // Formats with a command zone seat the player at the altar. Everything else, including
            // a format that isn't loaded, goes to challenge, which reports the missing format
            // itself.
            if (format.isPresent() && !format.get().commandZone().isEmpty()) {
                DuelManager.sitAtAltar(
                        sp,
                        format.get(),
                        level.dimension().identifier() + "@" + pos.asLong(),
                        RANGE);
            } else {
                challenge(sp, state, pos);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        // The client returns SUCCESS without acting; only the server sits, cycles or challenges.
        return InteractionResult.SUCCESS;
    }

    /**
     * Summons a wandering duelist for a diamond. The bracket grows with the altar's distance from
     * {@code 0,0} - so the further out you go, the stronger what you stir up.
     */
    public static void summon(
            ServerPlayer sp, ServerLevel level, BlockState state, BlockPos pos, ItemStack diamond) {
        // Counts every WanderingMage within RANGE of the altar, whether summoned here or not. At
        // MAX_SUMMONED the player keeps the diamond.
        long here =
                level.getEntitiesOfClass(WanderingMage.class, new AABB(pos).inflate(RANGE))
                        .size();
        if (here >= MAX_SUMMONED) {
            sp.sendOverlayMessage(Component.translatable("renbefen.altar.crowded", MAX_SUMMONED)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        WanderingMage mage = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
        // No diamond is spent when the entity can't be created.
        if (mage == null) {
            return;
        }
        double dist = Math.sqrt((double) pos.getX() * pos.getX() + (double) pos.getZ() * pos.getZ());
        // Each 2500 blocks of horizontal distance from 0,0 adds one bracket to the base of 2,
        // capped at 4. An altar at (3000, 4000) is 5000 away and gives 4, while one at (1000, 0)
        // gives 2.
        int bracket = Math.min(4, 2 + (int) (dist / 2500));
        // Near spawn, one summon in eight is a weaker bracket-1 duelist.
        if (bracket == 2 && level.getRandom().nextInt(8) == 0) {
            bracket = 1;
        }
        // Passes null when the altar's format isn't loaded, which the second assign below also
        // uses for "any format".
        String format = format(state).map(GameFormat::id).orElse(null);
        // Seeded from the level's random source, so the mage's choices draw from the world's
        // randomness.
        Random rng = new Random(level.getRandom().nextLong());
        // The difficulty setting turns the distance bracket into the deck bracket actually
        // requested.
        Bracket wanted = RenbefenConfig.DIFFICULTY.get().deck(Bracket.of(bracket));
        if (!mage.assign(wanted, format, rng)) {
            // No deck at this bracket for the altar's format; try any format before giving up.
            if (!mage.assign(wanted, null, rng)) {
                sp.sendOverlayMessage(
                        Component.translatable("renbefen.altar.no_duelist").withStyle(ChatFormatting.RED));
                return;
            }
        }
        // They arrive somewhere you'll find them: near the altar, on solid ground.
        double a = level.getRandom().nextDouble() * Math.PI * 2;
        // The target is four blocks from the altar at angle a, then raised to the top
        // motion-blocking block, ignoring leaves. For example, a = 0 gives an offset of (4, 0)
        // before the height lookup.
        BlockPos at =
                level.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        pos.offset((int) Math.round(Math.cos(a) * 4), 0, (int) Math.round(Math.sin(a) * 4)));
        // The mage stands at the block centre, facing the angle plus 90 degrees.
        mage.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, (float) Math.toDegrees(a) + 90, 0);
        mage.addTag("renbefen_altar_summoned");
        level.addFreshEntity(mage);
        if (!sp.isCreative()) {
            // The diamond is taken only after the mage is added, and never from a creative player.
            diamond.shrink(1);
        }
        level.sendParticles(
                ParticleTypes.PORTAL,
                at.getX() + 0.5,
                at.getY() + 1,
                at.getZ() + 0.5,
                60,
                0.4,
                0.8,
                0.4,
                0.3);
        level.playSound(null, at, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1, 0.8f);
        sp.sendOverlayMessage(
                Component.translatable("renbefen.altar.summoned", mage.getName())
                        .withStyle(ChatFormatting.GOLD));
    }

    /** Sends a challenge to every free player near the altar; returns how many invites went out. */
    public static int challenge(ServerPlayer challenger, BlockState state, BlockPos pos) {
        Optional<GameFormat> format = format(state);
        if (format.isEmpty()) {
            challenger.sendSystemMessage(
                    Component.translatable("renbefen.altar.no_format", FORMATS.get(state.getValue(FORMAT)))
                            .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Skips the challenger and anyone DuelManager already has in a duel, so busy players get
        // no invite.
        List<ServerPlayer> near =
                challenger.level()
                        .getEntitiesOfClass(
                                ServerPlayer.class,
                                new AABB(pos).inflate(RANGE),
                                p -> p != challenger && DuelManager.duelOf(p).isEmpty());
        if (near.isEmpty()) {
            challenger.sendSystemMessage(
                    Component.translatable("renbefen.altar.alone", RANGE).withStyle(ChatFormatting.GRAY));
            return 0;
        }
        int sent = 0;
        for (ServerPlayer p : near) {
            // The altar's ante flag goes with every invite; only invites that DuelManager.invite
            // accepts are counted.
            if (DuelManager.invite(challenger, p, format.get(), state.getValue(ANTE))) {
                sent++;
            }
        }
        return sent;
    }
}
