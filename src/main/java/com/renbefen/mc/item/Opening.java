package com.renbefen.mc.item;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The shared step for opening a sealed product: on the server thread, remove one of the held item
 * and hand out its contents.
 */
final class Opening {

    private Opening() {}

    /**
     * Schedules, on the server thread, the removal of one {@code held} followed by {@code give}.
     * Nothing happens if the held stack is already empty by then.
     */
    static void consumeAndGive(ServerPlayer sp, ItemStack held, Runnable give) {
        MinecraftServer server = sp.level().getServer();
        // Hands the work to the server thread, so it runs after the current use call has returned.
        CompletableFuture.runAsync(() -> server.execute(() -> {
            // Checked when the task runs: if the stack emptied meanwhile, nothing is removed or
            // given.
            if (held.isEmpty()) return;
            held.shrink(1);
            give.run();
        }));
    }

}
