/*
 * Checks the mod's registry holders against what the running host registered, and checks that the
 * attachment codecs write and read player data. Values are compared after a trip through JSON
 * text. Older or malformed JSON is fed in to pin down which fields may be absent or unknown.
 */
package com.renbefen.mc.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.renbefen.host.ModHost;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.entity.WanderingMage;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.BlockItem;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import static org.junit.jupiter.api.Assertions.*;

class ModRegistriesTest {

    private final ModHost host = ModHost.get();

    /**
     * Builds an id in the renbefen namespace, which every registry lookup in these tests uses.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("renbefen", path);
    }

    @Test
    void theModsHoldersResolveToWhatTheHostRegistered() {
        var items = host.server.registryAccess().lookupOrThrow(Registries.ITEM);
        assertSame(ModItems.GUIDE_BOOK.get(), items.getValue(id("planeswalkers_guide")));
        // Blocks get their block item; each colour has its shrine.
        BlockItem scriptorium = (BlockItem) items.getValue(id("scriptorium"));
        assertSame(ModRegistries.SCRIPTORIUM.get(), scriptorium.getBlock());
        assertEquals(Spark.Color.values().length, ModRegistries.SHRINES.size());
        ModRegistries.SHRINES.values().forEach(b -> assertInstanceOf(BlockItem.class, items.getValue(b.getId())));
        assertInstanceOf(WanderingMage.class, ModRegistries.WANDERING_MAGE.get().create(host.server.overworld(), EntitySpawnReason.COMMAND));
        assertSame(ModRegistries.SPARK.get(), host.server.registryAccess()
                .lookupOrThrow(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).getValue(id("spark")));
    }

    /**
     * Encodes the value to a JSON tree, turns that tree into text and parses the text back. The
     * decode therefore sees only what written text would hold, not the in-memory tree.
     */
    private static <T> T roundTrip(AttachmentType<T> type, T value) {
        Codec<T> codec = type.codec().codec();
        JsonElement saved = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(saved.toString())).getOrThrow();
    }

    /**
     * Reports only whether decoding succeeds. result() is empty when the codec returns an error,
     * so an unusable document yields false instead of throwing.
     */
    private static <T> boolean loads(AttachmentType<T> type, String json) {
        return type.codec().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().isPresent();
    }

    @Test
    void attachmentsLoadWhatTheySaved() {
        // The constructor's last two arguments match the wins and ignited JSON fields shown in the
        // next test, and the round trip must give back an equal value.
        Spark spark = new Spark(Map.of(Spark.Color.R, 13, Spark.Color.G, 2), 2, false);
        assertEquals(spark, roundTrip(ModAttachments.SPARK.get(), spark));
        // The last list repeats an entry, so the round trip must keep duplicates in that field,
        // unlike the set fields.
        MissionLog log = new MissionLog(Map.of("zendikar:hunt", 2), Set.of("zendikar:climb"), Set.of("zendikar:hunt"),
                Map.of("zendikar", "hunt"), Map.of("r1", "t"), Map.of("m", 1), Map.of("t", 3), Map.of("zendikar", "climb"),
                List.of("a", "a"));
        assertEquals(log, roundTrip(ModAttachments.MISSIONS.get(), log));
    }

    @Test
    void attachmentsReadOlderOrForeignDataByTheirRules() {
        // A colour nobody knows is skipped, the rest of the spark kept.
        assertEquals(new Spark(Map.of(Spark.Color.R, 4), 1, true), ModAttachments.SPARK.get().codec().codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"spark\":{\"affinity\":{\"PURPLE\":9,\"R\":4},\"wins\":1,\"ignited\":true}}")).getOrThrow());
        // A mission log saved before the optional fields existed loads with them empty; one without "done" does not.
        assertEquals(new MissionLog(Map.of("p:m", 1), Set.of("p:n"), Set.of(), Map.of()), ModAttachments.MISSIONS.get().codec().codec()
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"missions\":{\"progress\":{\"p:m\":1},\"done\":[\"p:n\",\"p:n\"]}}")).getOrThrow());
        assertFalse(loads(ModAttachments.MISSIONS.get(), "{\"missions\":{\"progress\":{}}}"));
        // A compleation entry written with only a level field is rejected, so that attachment
        // needs more than this field to load.
        assertFalse(loads(ModAttachments.COMPLEATION.get(), "{\"compleation\":{\"level\":0.5}}"));
    }
}
