/*
 * Keeps the world's NPC format policy in the overworld's saved data, so every dimension shares
 * one. The enabled format ids are saved as a list in their order; a world with nothing saved yet
 * starts from the policy's default. edit changes the policy and marks the data dirty.
 */
package com.renbefen.mc.world;

import com.mojang.serialization.Codec;
import com.renbefen.mc.core.npc.NpcFormatPolicy;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The formats NPC mages play on this world, as the format commands leave them. */
public final class NpcFormatSettings extends SavedData {

    private static final Codec<NpcFormatSettings> CODEC = Codec.STRING.listOf()
            .xmap(NpcFormatSettings::new, s -> List.copyOf(s.policy.enabled()));

    public static final SavedDataType<NpcFormatSettings> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("renbefen", "npc_formats"), NpcFormatSettings::new, CODEC);

    private final NpcFormatPolicy policy = new NpcFormatPolicy();

    public NpcFormatSettings() {}

    private NpcFormatSettings(List<String> enabled) {
        policy.only(enabled);
    }

    public static NpcFormatSettings get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public NpcFormatPolicy policy() {
        return policy;
    }

    /** Changes the policy and saves it with the world. */
    public void edit(Consumer<NpcFormatPolicy> change) {
        change.accept(policy);
        setDirty();
    }
}
