/*
 * Decides whether a player may travel to a plane under the configured progression mode, and turns
 * the core's lock result into chat text. rules() rebuilds Progression.Rules from config and data
 * on every call, and conquered() recomputes the conquered set from the mission log each time;
 * neither is cached. refusal() is the single gate: free players pass outright, New Phyrexia in
 * classic mode goes to its seal check, and everything else goes to Progression.lock. describe()
 * and opened() build player-facing summaries from the same rules.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.core.progress.Progression;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Progression locks on planes: whether a player may reach a plane, and why not.
 *
 * <p>{@link #free} and {@link #refusal} give the bare answer; {@link #describe} walks the same rules and
 * explains them to the player.
 */
public final class Progressions {
    private Progressions() {}

    /** The configured progression rules, as the core wants them. */
    public static Progression.Rules rules() {
        // The config lists are copied into unmodifiable lists, so the rules keep the values read
        // at this call.
        return new Progression.Rules(
                RenbefenConfig.PROGRESSION.get(),
                RenbefenConfig.PLANES_TO_CONQUER.get(),
                List.copyOf(RenbefenConfig.CHOSEN_PLANES.get()),
                List.copyOf(RenbefenConfig.PLANE_ORDER.get()),
                RenbefenData.planeColors(),
                RenbefenData.campaign());
    }

    /** Which planes this player has conquered, as the ruleset reads it. */
    public static Set<String> conquered(ServerPlayer p) {
        // A LinkedHashSet keeps planes in missionPlanes order, which describe reuses when it names
        // them.
        Set<String> out = new LinkedHashSet<>();
        MissionLog log = Missions.log(p);
        for (String plane : RenbefenData.missionPlanes())
            if (log.conquered(RenbefenData.missions(plane))) out.add(plane);
        return out;
    }

    /**
     * Whether progression locks are lifted for this player: creative players, and operators who have
     * not waived free travel.
     */
    public static boolean free(ServerPlayer p) {
        // Creative mode alone is enough; operators also need not to have waived free travel.
        return p.isCreative() || operatorPass(p);
    }

    /** Operator, not waived. */
    public static boolean operatorPass(ServerPlayer p) {
        // An operator who waived free travel faces the same locks as any other player.
        return operator(p) && !p.getData(ModAttachments.FREE_TRAVEL_WAIVED);
    }

    /** Whether the player has gamemaster command permission. */
    public static boolean operator(ServerPlayer p) {
        return p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** The reason {@code plane} is out of reach for {@code p}, or empty when it is open. */
    public static Optional<Component> refusal(ServerPlayer p, String plane) {
        // Free players never get a refusal, not even New Phyrexia's seal.
        if (free(p)) return Optional.empty();
        Progression.Rules r = rules();
        // In classic mode New Phyrexia is guarded by its own seal instead of the progression lock.
        if (plane.equals("new_phyrexia") && r.mode() == Progression.Mode.CLASSIC)
            return RenbefenCommands.newPhyrexiaSeal(p);
        // An empty lock maps to an empty result, meaning the plane is open.
        return Progression.lock(r, plane, conquered(p)).map(l -> message(plane, l));
    }

    static Component message(String plane, Progression.Lock l) {
        Component name = plane(plane);
        // The reason is matched as a string, and any reason not listed falls to the generic
        // missing-planes text; ANY passes the needed and held counts, while the campaign cases
        // name only the first missing plane.
        return switch (l.why()) {
            case "ANY" -> Component.translatable("renbefen.progression.locked_any",
                    name, l.need(), l.have());
            case "COLORS" -> Component.translatable("renbefen.progression.locked_colors",
                    name, join(l.missing().stream().map(Progressions::color).toList()));
            case "LINEAR" -> Component.translatable("renbefen.progression.locked_linear",
                    name, join(l.missing().stream().map(Progressions::plane).toList()));
            case "CAMPAIGN", "CAMPAIGN_SIDE" -> Component.translatable("renbefen.progression.locked_campaign",
                    name, plane(l.missing().getFirst()));
            case "CAMPAIGN_END" -> Component.translatable("renbefen.progression.locked_campaign_end",
                    name, plane(l.missing().getFirst()));
            default -> Component.translatable("renbefen.progression.locked_planes",
                    name, join(l.missing().stream().map(Progressions::plane).toList()));
        };
    }

    /** A whole answer, not a refusal: what the plan is, how far along you are, and what is still locked. */
    public static List<Component> describe(ServerPlayer p) {
        List<Component> out = new ArrayList<>();
        Progression.Rules r = rules();
        String mode = r.mode().name().toLowerCase(Locale.ROOT);
        out.add(Component.translatable("renbefen.progression.header",
                Component.translatable("renbefen.progression.mode." + mode)).withStyle(ChatFormatting.GOLD));
        out.add(Component.translatable("renbefen.progression.about." + mode, r.count())
                .withStyle(ChatFormatting.GRAY));

        Set<String> conquered = conquered(p);
        out.add(conquered.isEmpty()
                ? Component.translatable("renbefen.progression.none_conquered").withStyle(ChatFormatting.GRAY)
                : Component.translatable("renbefen.progression.conquered", conquered.size(),
                        join(conquered.stream().map(Progressions::plane).toList())).withStyle(ChatFormatting.GREEN));

        // Free players get no lock list, since refusal would be empty for every plane.
        if (free(p)) {
            out.add(Component.translatable(p.isCreative() ? "renbefen.progression.free_creative"
                    : "renbefen.progression.free_operator").withStyle(ChatFormatting.AQUA));
            return out;
        }
        // An operator reaching this point has waived free travel: say so.
        if (operator(p))
            out.add(Component.translatable("renbefen.progression.waived").withStyle(ChatFormatting.GRAY));

        // List every plane that is still locked.
        List<String> closed = new ArrayList<>();
        // Only planes the mode orders are checked: the linear order, or each campaign plane with
        // its side planes, then New Phyrexia; any other mode checks New Phyrexia alone.
        for (String plane : planes(r))
            if (refusal(p, plane).isPresent()) closed.add(plane);
        if (closed.isEmpty()) {
            out.add(Component.translatable("renbefen.progression.all_open").withStyle(ChatFormatting.AQUA));
            return out;
        }
        // refusal runs a second time here to get each message; the first pass only decided whether
        // anything was closed.
        for (String plane : closed)
            refusal(p, plane).ifPresent(why -> out.add(Component.literal("  \uD83D\uDD12 ").append(why)
                    .withStyle(ChatFormatting.YELLOW)));
        return out;
    }

    static List<String> planes(Progression.Rules r) {
        List<String> out = new ArrayList<>();
        if (r.mode() == Progression.Mode.LINEAR) out.addAll(r.order());
        // Each campaign plane is followed by its side planes from with(), so the list reads in
        // campaign order.
        if (r.mode() == Progression.Mode.CAMPAIGN)
            for (String p : r.campaign().order()) {
                out.add(p);
                out.addAll(r.campaign().with().getOrDefault(p, List.of()));
            }
        // New Phyrexia is always listed last.
        out.add("new_phyrexia");
        return out;
    }

    /** What a newly conquered plane opens (campaign mode), for the announcement. */
    public static List<String> opened(String conquered) {
        Progression.Rules r = rules();
        // Only campaign mode announces newly opened planes.
        if (r.mode() != Progression.Mode.CAMPAIGN) return List.of();
        var c = r.campaign();
        int i = c.order().indexOf(conquered);
        // A plane outside the campaign order, such as a side plane, opens nothing.
        if (i < 0) return List.of();
        // Conquering the last plane in order opens the finale rather than a next plane.
        if (i == c.order().size() - 1) return List.of(c.finale());
        // Otherwise the next plane opens together with its side planes: conquering order[0] opens
        // order[1] plus with(order[1]).
        String next = c.order().get(i + 1);
        List<String> out = new ArrayList<>();
        out.add(next);
        out.addAll(c.with().getOrDefault(next, List.of()));
        return out;
    }

    static Component plane(String id) { return Component.translatable("renbefen.plane." + id); }
    static Component color(String c) { return Component.translatable("renbefen.color." + c); }

    /** {@code a and b}, {@code a, b and c} -- reads like English, not like a list. */
    static Component join(List<Component> parts) {
        var out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            // The separator goes before every part but the first, ", " between and " and " before
            // the last: [a, b, c] gives "a, b and c", one part gives "a", and none gives an empty
            // component.
            if (i > 0) out.append(i == parts.size() - 1 ? " and " : ", ");
            out.append(parts.get(i));
        }
        return out;
    }
}
