/*
 * Declares the player data attachments stored under the "renbefen" namespace, together with the
 * codecs that save and load them. Each attachment pairs a default supplier, used when the holder
 * has no value yet, with a codec wrapped in a named field. Most attachments are marked copyOnDeath
 * so the value carries over to the respawned player; DUEL_RETURN and RUSH_STAGE are not. The
 * record codecs for Spark, Compleation, MissionLog and AtlasLog turn enum keys and sets into
 * strings and lists. Their optional fields fall back to empty values, so data missing those keys
 * still loads. The suppliers only resolve after ATTACHMENTS is registered on a mod event bus.
 */
package com.renbefen.mc.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.atlas.AtlasLog;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.Standing;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.core.progress.Compleation;
import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.crafting.Collections;
import com.renbefen.mc.duel.DuelManager;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Persistent data attachments.
 */
public final class ModAttachments {
    private ModAttachments() { }

    /**
     * Each ATTACHMENTS.register call below returns a Supplier that can be read only after this
     * register has fired.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "renbefen");

    /** Where a player returns to after a duel. */
    private static final Codec<DuelManager.Snapshot> SNAPSHOT = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(DuelManager.Snapshot::dimension),
            Vec3.CODEC.fieldOf("pos").forGetter(DuelManager.Snapshot::pos),
            Codec.FLOAT.fieldOf("yRot").forGetter(DuelManager.Snapshot::yRot),
            Codec.FLOAT.fieldOf("xRot").forGetter(DuelManager.Snapshot::xRot))
            .apply(i, DuelManager.Snapshot::new));

    /**
     * The default is an empty Optional. Through optionalFieldOf("to"), an empty value writes no
     * "to" key and a missing key reads back as empty. Without copyOnDeath, a player who dies does
     * not keep their return point.
     */
    public static final Supplier<AttachmentType<Optional<DuelManager.Snapshot>>> DUEL_RETURN =
            ATTACHMENTS.register("duel_return", () -> AttachmentType.builder(Optional::<DuelManager.Snapshot>empty)
                    .serialize(SNAPSHOT.optionalFieldOf("to"))
                    .build());

    /**
     * Defaults to false. It is copied on death, so respawning does not reset it to false.
     */
    public static final Supplier<AttachmentType<Boolean>> STARTER_GIVEN =
            ATTACHMENTS.register("starter_given", () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .serialize(Codec.BOOL.fieldOf("given"))
                    .copyOnDeath()
                    .build());

    /** How many free import picks the player has used. */
    public static final Supplier<AttachmentType<Integer>> FREE_IMPORTS_USED =
            ATTACHMENTS.register("free_imports_used", () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT.fieldOf("used"))
                    .copyOnDeath()
                    .build());

    /** Game day of the player's last daily gift — {@code -1} = none yet. */
    public static final Supplier<AttachmentType<Long>> LAST_DAILY_GIFT =
            ATTACHMENTS.register("last_daily_gift", () -> AttachmentType.builder(() -> -1L)
                    .serialize(Codec.LONG.fieldOf("day"))
                    .copyOnDeath()
                    .build());

    /** "First time" entries the player has already been through. */
    public static final Supplier<AttachmentType<List<String>>> FIRST_TIMES =
            ATTACHMENTS.register("first_times", () -> AttachmentType.builder(List::<String>of)
                    .serialize(Codec.STRING.listOf().fieldOf("done"))
                    .copyOnDeath()
                    .build());

    /** Lands found: key → value stored with the find. */
    public static final Supplier<AttachmentType<Map<String, Long>>> LAND_FINDS =
            ATTACHMENTS.register("land_finds", () -> AttachmentType.builder(Map::<String, Long>of)
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("found"))
                    .copyOnDeath()
                    .build());

    /**
     * The EnumMap affinity is saved as a string-keyed map built from each color's name(). Decoding
     * goes through sparkOf. For example, wins 4 and ignited true save as "wins":4 and
     * "ignited":true next to the "affinity" map. All three fields are required when reading.
     */
    private static final Codec<Spark> SPARK_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("affinity")
                    .forGetter(s -> {
                        // LinkedHashMap keeps the EnumMap's iteration order, which is enum
                        // declaration order, in the saved map.
                        Map<String, Integer> m = new LinkedHashMap<>();
                        // Loading the data back depends on Spark.Color.of recognising the names
                        // written here.
                        s.affinity().forEach((k, v) -> m.put(k.name(), v));
                        return m;
                    }),
            Codec.INT.fieldOf("wins").forGetter(Spark::wins),
            Codec.BOOL.fieldOf("ignited").forGetter(Spark::ignited))
            .apply(i, ModAttachments::sparkOf));
    /** Rebuilds a Spark, skipping affinity keys that name no known color. */
    private static Spark sparkOf(Map aff, Integer wins, Boolean ignited) {
        // The affinity is rebuilt as a fresh EnumMap keyed by Spark.Color, whatever map the codec
        // decoded.
        var m = new EnumMap<Spark.Color, Integer>(Spark.Color.class);
        ((Map<String, Integer>) aff).forEach((k, v) -> Spark.Color.of(k).ifPresent(c -> m.put(c, v)));
        // Keys for which Spark.Color.of returns empty are dropped, so an unknown key in saved data
        // disappears on the next save. wins and ignited pass through unchanged.
        return new Spark(m, wins, ignited);
    }

    /** The player's Spark (see {@link Spark}) — color affinity, wins, ignition. */
    public static final Supplier<AttachmentType<Spark>> SPARK =
            ATTACHMENTS.register("spark", () -> AttachmentType.builder(() -> Spark.NONE)
                    .serialize(SPARK_CODEC.fieldOf("spark"))
                    .copyOnDeath()
                    .build());

    /** Shrine visits, keyed by shrine. */
    public static final Supplier<AttachmentType<Map<String, Long>>> SHRINE_VISITS =
            ATTACHMENTS.register("shrine_visits", () -> AttachmentType.builder(Map::<String, Long>of)
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("visits"))
                    .copyOnDeath()
                    .build());

    /** Bosses the player has defeated, by name. */
    public static final Supplier<AttachmentType<List<String>>> DEFEATED_BOSSES =
            ATTACHMENTS.register("defeated_bosses", () -> AttachmentType.builder(List::<String>of)
                    .serialize(Codec.STRING.listOf().fieldOf("bosses"))
                    .copyOnDeath()
                    .build());

    /**
     * Both "level" and "compleated" are required, so data missing either one fails to decode
     * instead of falling back to Compleation.NONE.
     */
    private static final Codec<Compleation> COMPLEATION_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("level").forGetter(Compleation::level),
            Codec.BOOL.fieldOf("compleated").forGetter(Compleation::compleated))
            .apply(i, Compleation::new));

    /** The player's Compleation (see {@link Compleation}). */
    public static final Supplier<AttachmentType<Compleation>> COMPLEATION =
            ATTACHMENTS.register("compleation", () -> AttachmentType.builder(() -> Compleation.NONE)
                    .serialize(COMPLEATION_CODEC.fieldOf("compleation"))
                    .copyOnDeath()
                    .build());

    /**
     * Only "progress" and "done" are required; every other field defaults to an empty set, map or
     * list when absent. Sets are stored as lists. Set.copyOf collapses duplicates on load, so a
     * saved list ["a","a"] becomes the set {"a"}. The order of the written list follows the set's
     * iteration order, not the order entries were added. "history" stays a list, so its order and
     * any duplicates are kept.
     */
    private static final Codec<MissionLog> MISSION_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("progress").forGetter(MissionLog::progress),
            Codec.STRING.listOf().xmap(Set::copyOf, List::copyOf).fieldOf("done")
                    .forGetter(MissionLog::done),
            Codec.STRING.listOf().xmap(Set::copyOf, List::copyOf)
                    .optionalFieldOf("given", Set.of()).forGetter(MissionLog::given),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("active", Map.of()).forGetter(MissionLog::active),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("radiant", Map.of()).forGetter(MissionLog::radiant),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("marks", Map.of()).forGetter(MissionLog::marks),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("radiant_done", Map.of()).forGetter(MissionLog::radiantDone),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("recent", Map.of()).forGetter(MissionLog::recent),
            Codec.STRING.listOf().optionalFieldOf("history", List.of()).forGetter(MissionLog::history))
            .apply(i, MissionLog::new));

    /** The player's mission log (see {@link MissionLog}). */
    public static final Supplier<AttachmentType<MissionLog>> MISSIONS =
            ATTACHMENTS.register("missions", () -> AttachmentType.builder(() -> MissionLog.EMPTY)
                    .serialize(MISSION_CODEC.fieldOf("missions"))
                    .copyOnDeath()
                    .build());

    /** The Collection: card name → card info (see {@code Collections}). */
    public static final Supplier<AttachmentType<Map<String, CardInfo>>> COLLECTION =
            ATTACHMENTS.register("collection", () -> AttachmentType.builder(() -> Map.<String, CardInfo>of())
                    .serialize(Codec.unboundedMap(Codec.STRING, Collections.CARD).fieldOf("cards"))
                    .copyOnDeath()
                    .build());

    /**
     * All three fields are optional and default to empty, so even an empty object decodes. Each
     * "sets" value is a set saved as a list, and duplicates collapse on load just as in the
     * mission codec.
     */
    private static final Codec<AtlasLog> ATLAS_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf().xmap(
                    Set::copyOf, List::copyOf))
                    .optionalFieldOf("sets", Map.of()).forGetter(AtlasLog::sets),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("mobs", Map.of()).forGetter(AtlasLog::mobs),
            Codec.STRING.listOf().xmap(Set::copyOf, List::copyOf)
                    .optionalFieldOf("lands", Set.of()).forGetter(AtlasLog::lands))
            .apply(i, AtlasLog::new));

    /** The player's field atlas (see {@link AtlasLog}). */
    public static final Supplier<AttachmentType<AtlasLog>> ATLAS =
            ATTACHMENTS.register("atlas", () -> AttachmentType.builder(() -> AtlasLog.EMPTY)
                    .serialize(ATLAS_CODEC.fieldOf("atlas"))
                    .copyOnDeath()
                    .build());

    /** Planar relics collected so far, stored as the ids of their planes. */
    public static final Supplier<AttachmentType<List<String>>> RELICS =
            ATTACHMENTS.register("relics", () -> AttachmentType.builder(List::<String>of)
                    .serialize(Codec.STRING.listOf().fieldOf("planes"))
                    .copyOnDeath()
                    .build());

    /** The player's standing with each tribe. */
    public static final Supplier<AttachmentType<Standing>> TRIBE_STANDING =
            ATTACHMENTS.register("tribe_standing", () -> AttachmentType.builder(() -> Standing.NONE)
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.INT).xmap(
                            Standing::new, Standing::values).fieldOf("standing"))
                    .copyOnDeath()
                    .build());

    /** Whether free travel has been waived for the player. */
    public static final Supplier<AttachmentType<Boolean>> FREE_TRAVEL_WAIVED =
            ATTACHMENTS.register("free_travel_waived", () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .serialize(Codec.BOOL.fieldOf("waived"))
                    .copyOnDeath()
                    .build());

    /** The player's rush stage, starting at {@code 0}. Not kept on death. */
    public static final Supplier<AttachmentType<Integer>> RUSH_STAGE =
            ATTACHMENTS.register("rush_stage", () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT.fieldOf("stage"))
                    .build());
}
