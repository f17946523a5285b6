/*
 * Keeps a per-player allegiance read from carried decks while the player is on Lorwyn, Shadowmoor,
 * Theros or Tarkir. The tick handler re-reads it every 100 player ticks, stores it in ALLEGIANCE,
 * and compares it with the previous value. A change re-settles boons on Theros and, if the player
 * has plane hints on, sends a chat line. A dimension change drops the cached entry and settles
 * boons at once. tribe() and blessing() only read the cache, so they lag the deck by up to 100
 * ticks.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.core.deck.Allegiances;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.deck.Tribes;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.world.PlaneGuard;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Which tribe you run, where the world can tell: on Lorwyn, Shadowmoor, Theros and Tarkir the
 *  carried deck claims an allegiance (a people, a god, a clan). Re-read every 100 ticks; a change
 *  is announced when plane hints are on, and on Theros the god grants a blessing effect. */
@EventBusSubscriber(modid = "renbefen")
public final class Kinship {
    private Kinship() {}

    /**
     * Maps a player's UUID to the allegiance last read. A missing entry and an empty Optional both
     * read as no allegiance through tribe(); the entry is removed whenever the player is off the
     * four planes.
     */
    private static final Map<UUID, Optional<String>> ALLEGIANCE = new ConcurrentHashMap<>();
    /** Theros: the effect each god blesses its followers with. */
    static final Map<String, Holder<MobEffect>> BLESSINGS = Map.of("Heliod", MobEffects.REGENERATION, "Thassa",
            MobEffects.DOLPHINS_GRACE, "Erebos", MobEffects.NIGHT_VISION, "Purphoros", MobEffects.FIRE_RESISTANCE,
            "Nylea", MobEffects.SPEED);

    /** The allegiance plane the player stands on, if any. */
    public static Optional<String> plane(Player p) {
        ResourceKey<Level> d = p.level().dimension();
        if (d.equals(PlaneGuard.LORWYN)) return Optional.of("lorwyn");
        if (d.equals(PlaneGuard.SHADOWMOOR)) return Optional.of("shadowmoor");
        if (d.equals(PlaneGuard.THEROS)) return Optional.of("theros");
        if (d.equals(PlaneGuard.TARKIR)) return Optional.of("tarkir");
        return Optional.empty();
    }

    /** The allegiance last read for the player (a Theros god, a Tarkir clan, a Lorwyn/Shadowmoor
     *  tribe); empty when the deck claims none or the player is off the allegiance planes. */
    public static Optional<String> tribe(Player p) {
        return ALLEGIANCE.getOrDefault(p.getUUID(), Optional.empty());
    }

    /** The allegiance a single deck claims on {@code plane}. */
    public static Optional<String> ofDeck(String plane, DeckList deck) {
        return Allegiances.of(plane, deck);
    }

    /** On Theros, the blessing of the player's god, if any. */
    static Optional<Holder<MobEffect>> blessing(Player p) {
        // Only on Theros, and only for a god listed in BLESSINGS. An allegiance missing from the
        // map gives an empty result, because Optional.map turns the null lookup into empty.
        return plane(p).filter("theros"::equals).flatMap(pl -> tribe(p)).map(BLESSINGS::get);
    }

    @SubscribeEvent
    static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {  // force a re-read
        if (event.getEntity() instanceof ServerPlayer p) {
            // After removal, the next read's put returns null, and an Optional never equals null.
            // So that first read always counts as a change, announcing even "no allegiance" when
            // hints are on.
            ALLEGIANCE.remove(p.getUUID());
            Boons.settle(p);
        }
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Reads only on every 100th tick of the player's own tick count, so players are not
        // re-read all on the same tick.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 100 != 0) return;
        Optional<String> plane = plane(p);
        if (plane.isEmpty()) { ALLEGIANCE.remove(p.getUUID()); return; }
        Optional<String> now = deckAllegiance(p, plane.get());
        Optional<String> was = ALLEGIANCE.put(p.getUUID(), now);
        // on Theros a changed god re-settles the boons
        if (plane.get().equals("theros") && !now.equals(was)) Boons.settle(p);
        if (!now.equals(was) && PlayerPrefs.of(p).planeHints()) {
            // The message key depends on the plane and on whether an allegiance was found. Lorwyn
            // and Shadowmoor use the tribe keys through the default branch.
            String s = switch (plane.get()) {
                case "theros" -> now.isPresent() ? "renbefen.kinship.god" : "renbefen.kinship.no_god";
                case "tarkir" -> now.isPresent() ? "renbefen.kinship.clan" : "renbefen.kinship.no_clan";
                default -> now.isPresent() ? "renbefen.kinship.tribe" : "renbefen.kinship.none";
            };
            // Lorwyn and Shadowmoor name the people; other planes name the allegiance itself
            String named = now.map(t -> (plane.get().equals("lorwyn") || plane.get().equals("shadowmoor"))
                    ? Tribes.people(t) : t).orElse("");
            p.sendSystemMessage(
                    Component.translatable(s, named).withStyle(ChatFormatting.DARK_GREEN));
        }
    }

    /** The carried decks' allegiance: that of the first deck legal in any allowed format, else that
     *  of the first carried deck. */
    static Optional<String> deckAllegiance(ServerPlayer p, String plane) {
        List<Deckboxes.Deck> decks = Deckboxes.carried(p);
        if (decks.isEmpty()) return Optional.empty();
        List<GameFormat> formats =
                RenbefenDeckRule.formats(p.level().getServer());
        // Decks are the outer loop, so the first carried deck legal in any allowed format wins,
        // not the first format. With no allowed formats, no deck is legal and the first deck is
        // used.
        for (Deckboxes.Deck d : decks) for (GameFormat f : formats)
            if (DeckValidator.validate(d.toDeckList(), f).legal())
                return Allegiances.of(plane, d.toDeckList());   // first legal deck
        return Allegiances.of(plane, decks.getFirst().toDeckList()); // none legal: the first deck
    }
}
