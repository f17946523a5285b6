/*
 * Opens the client-side map screen for the plane this item was built with whenever a player uses
 * it.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.client.planes.PlanarMapScreen;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * A map of one plane. Using it opens that plane's map screen on the client.
 */
public final class PlanarMapItem extends Item {

    private final String plane;

    public PlanarMapItem(String plane, Properties properties) {
        super(properties);
        this.plane = plane;
    }

    /** The plane this map shows. */
    public String plane() {
        return plane;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // use runs on both logical sides; only the client opens the screen, and both sides return
        // SUCCESS.
        if (level.isClientSide()) {
            PlanarMapScreen.open(plane);
        }
        return InteractionResult.SUCCESS;
    }
}
