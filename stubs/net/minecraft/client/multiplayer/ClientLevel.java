/* Plain stand-in for Minecraft's ClientLevel (the level as the client sees it): a client-side Level; the mod calls only what Level holds. The client's copy of a level the server runs shows that level's blocks, biomes, block entities and entities, as the network keeps them in step. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final @Nullable Level shown;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        this.shown = null;
    }

    /** The client's copy of a level the server runs. */
    public ClientLevel(Level shown) {
        super(shown.dimension(), true);
        this.shown = shown;
    }

    @Override public BlockState getBlockState(BlockPos pos) { return shown == null ? super.getBlockState(pos) : shown.getBlockState(pos); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return shown == null ? super.getBiome(pos) : shown.getBiome(pos); }
    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return shown == null ? super.getBlockEntity(pos) : shown.getBlockEntity(pos); }

    @Override protected List<Entity> entities() {
        if (shown == null) return super.entities();
        List<Entity> out = new ArrayList<>();
        shown.entitiesForRendering().forEach(out::add);
        return out;
    }
}
