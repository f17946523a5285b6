/*
 * Assembles the Journal's JSON for one player and sends it over the journal channel. send first
 * calls Campaigns.ensure, so state() always reads a campaign that has been set up, even for
 * clients that will not receive the packet. state() fills three parts in turn: the active mission
 * on the current plane, conquests with open and closed planes and the spark, and, only in campaign
 * mode, the player's stage. The mission kind, trial counts and stage all come from the same
 * MissionLog fetched at the start.
 */
package com.renbefen.mc.progress;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.core.mission.Radiant;
import com.renbefen.mc.core.progress.Campaign;
import com.renbefen.mc.core.progress.Progression;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.net.JournalPayloads;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pushes the Journal's state ({@link JournalPayloads.State}): your mission on the plane you stand
 *  in, the open and closed planes, your conquests, the spark and the campaign's stage. The client
 *  only renders it. */
public final class Journals {
    private Journals() {}

    /** Push the journal state to {@code p} after making sure the campaign is set up; a no-op when
     *  the client lacks the journal channel. */
    public static void send(ServerPlayer p) {
        Campaigns.ensure(p);
        if (p.connection == null
                || !p.connection.hasChannel(JournalPayloads.State.TYPE)) return;
        PacketDistributor.sendToPlayer(p, new JournalPayloads.State(state(p).toString()));
    }

    /** The journal state as JSON. */
    static JsonObject state(ServerPlayer p) {
        JsonObject o = new JsonObject();
        MissionLog log = Missions.log(p);
        // 1. the active mission on the plane you stand in
        Optional<String> here = Missions.planeOf(p);
        o.addProperty("plane", here.orElse(""));
        // Only the first mission from Missions.current that the log marks active is shown. Off a
        // plane, or with no active mission, the "mission" key is left out and "plane" is an empty
        // string.
        here.flatMap(plane -> Missions.current(p, plane).stream().filter(log::active).findFirst())
            .ifPresent(m -> {
                JsonObject mission = new JsonObject();
                mission.addProperty("title", m.title());
                mission.addProperty("text", m.text());
                mission.addProperty("progress", log.progress(m));
                mission.addProperty("count", m.objective().count());
                mission.addProperty("type", m.objective().type());
                Radiant.depth(m).ifPresent(d -> mission.addProperty("depth", d));
                // the kind of mission: master, trial or endless
                String plane = here.get();
                // The plane counts as conquered when the log judges all of its missions conquered.
                // A conquered plane's radiant missions fall through to "endless".
                boolean conquered = log.conquered(RenbefenData.missions(plane));
                // Capstone wins first. A radiant mission is a "trial" only on a plane that has a
                // master, is not yet conquered and is not bosses-only; anything else is "endless".
                if (m.capstone()) mission.addProperty("kind", "master");
                else if (Radiant.radiant(m) && Campaigns.master(plane).isPresent()
                        && !conquered && !Campaigns.BOSSES_ONLY.contains(plane)) {
                    mission.addProperty("kind", "trial");
                    // capped at the campaign's trial count, so it never reads past the total
                    mission.addProperty("n", Math.min(RenbefenData.campaign().missions(),
                            Campaigns.trialsDone(log, plane) + 1));
                    mission.addProperty("of", RenbefenData.campaign().missions());
                } else mission.addProperty("kind", "endless");
                o.add("mission", mission);
            });
        // 2. conquests, plane openness and the spark
        Set<String> conquered = Progressions.conquered(p);
        JsonArray won = new JsonArray();
        conquered.forEach(won::add);
        o.add("conquered", won);
        // open planes, split by whether planeswalking there is refused right now
        JsonArray open = new JsonArray();
        JsonArray closed = new JsonArray();
        // Openness is judged from the server's loaded levels, not the plane files. A level outside
        // the "renbefen" namespace keeps its full id as its name.
        p.level().getServer().getAllLevels().forEach(level -> {
            Identifier id = level.dimension().identifier();
            if (!RenbefenCommands.OPEN_PLANES.contains(id)) return;
            String name = id.getNamespace().equals("renbefen") ? id.getPath() : id.toString();
            (RenbefenCommands.planeswalkRefusal(p, id).isPresent() ? closed : open).add(name);
        });
        o.add("open", open);
        o.add("closed", closed);
        o.addProperty("spark", SparkEvents.get(p).ignited());
        // 3. campaign: stage "N of M" and the trials done toward the current plane
        Progression.Rules rules = Progressions.rules();
        // The campaign block is written only in CAMPAIGN mode and only for players who are not
        // free; otherwise the client gets no "campaign" key.
        if (rules.mode() == Progression.Mode.CAMPAIGN && !Progressions.free(p)) {
            Campaign c = rules.campaign();
            String current = c.current(conquered);
            JsonObject campaign = new JsonObject();
            campaign.addProperty("current", current);
            // Stages are 1-based, and there is one more stage than the order holds. A current
            // plane outside the order is that final stage. With an order of 4 planes, the second
            // plane reads stage 2 of 5, and a plane not in the order reads 5 of 5.
            campaign.addProperty("stage", c.order().contains(current)
                    ? c.order().indexOf(current) + 1 : c.order().size() + 1);
            campaign.addProperty("stages", c.order().size() + 1);
            campaign.addProperty("trials_done", Campaigns.trialsDone(log, current));
            // Bosses-only planes report 0 trials even though trials_done is still counted from the
            // log.
            campaign.addProperty("trials", Campaigns.BOSSES_ONLY.contains(current) ? 0 : c.missions());
            o.add("campaign", campaign);
        }
        return o;
    }
}
