/*
 * Registers every custom payload on the "renbefen" channel when NeoForge fires the
 * payload-registration event, stamped with VERSION so both sides register under the same string.
 * Server-to-client payloads are registered by type and codec only. Client-to-server payloads also
 * get a handler that acts for the sending player. Two handlers answer a request with a reply
 * payload carrying playmat image bytes or a stored replay. The rest forward to the services that
 * own duel prompts, scriptorium actions and player preferences.
 */
package com.renbefen.mc.net;

import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.duel.PromptService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Renbefen wire registration. */
@EventBusSubscriber(modid = "renbefen")
public final class RenbefenNetwork {
    private RenbefenNetwork() {
    }

    /** Channel version. */
    public static final String VERSION = "11";

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        var r = event.registrar("renbefen").versioned(VERSION);
        // Client <- server
        r.playToClient(DuelPayloads.Ask.TYPE, DuelPayloads.Ask.CODEC);
        r.playToClient(DuelPayloads.Close.TYPE, DuelPayloads.Close.CODEC);
        r.playToClient(CompleationPayload.TYPE, CompleationPayload.CODEC);
        r.playToClient(SandstormPayload.TYPE, SandstormPayload.CODEC);
        r.playToClient(WorldEventPayload.TYPE, WorldEventPayload.CODEC);
        r.playToClient(DuelPayloads.Flash.TYPE, DuelPayloads.Flash.CODEC);
        r.playToClient(DuelPayloads.Suggestions.TYPE, DuelPayloads.Suggestions.CODEC);
        r.playToClient(JournalPayloads.State.TYPE, JournalPayloads.State.CODEC);
        r.playToClient(GuidePayloads.Almanac.TYPE, GuidePayloads.Almanac.CODEC);
        r.playToClient(ScriptoriumPayloads.State.TYPE, ScriptoriumPayloads.State.CODEC);
        r.playToClient(ReplayPayloads.Data.TYPE, ReplayPayloads.Data.CODEC);
        r.playToClient(PlaymatPayloads.Data.TYPE, PlaymatPayloads.Data.CODEC);
        // Server <- client
        r.playToServer(PlaymatPayloads.Request.TYPE, PlaymatPayloads.Request.CODEC, (q, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // The reply repeats the requested file name, so the client can match the returned
                // bytes to the file it asked for.
                byte[] bytes = com.renbefen.mc.duel.PlaymatImages.bytes(sp.level().getServer(), q.file());
                PacketDistributor.sendToPlayer(sp, new PlaymatPayloads.Data(q.file(), bytes));
            }
        });
        r.playToServer(ReplayPayloads.Request.TYPE, ReplayPayloads.Request.CODEC, (q, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // If the vault finds no replay for this player's UUID and id, the reply still goes
                // out, carrying an empty byte array.
                byte[] gz = com.renbefen.mc.duel.ReplayVault.load(sp.level().getServer(),
                        sp.getUUID(), q.id()).orElse(new byte[0]);
                PacketDistributor.sendToPlayer(sp, new ReplayPayloads.Data(q.id(), gz));
            }
        });
        r.playToServer(ScriptoriumPayloads.Act.TYPE, ScriptoriumPayloads.Act.CODEC, (a, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp)
                com.renbefen.mc.crafting.ScriptoriumService.act(sp, a);
        });
        r.playToServer(PrefsPayload.TYPE, PrefsPayload.CODEC, (q, ctx) -> {
            // The client sends the table-effects choice as a plain int, and clamping keeps it a
            // valid index; with three kinds, 7 becomes index 2 and -1 becomes 0.
            var kinds = com.renbefen.mc.RenbefenClientConfig.TableEffects.values();
            PlayerPrefs.set(ctx.player().getUUID(), new PlayerPrefs.Prefs(
                    kinds[Math.clamp(q.tableEffects(), 0, kinds.length - 1)], q.planeHints(), q.matchRecords()));
        });
        r.playToServer(DuelPayloads.Suggest.TYPE, DuelPayloads.Suggest.CODEC, (s, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) PromptService.onSuggest(sp, s);
        });
        r.playToServer(DuelPayloads.Answer.TYPE, DuelPayloads.Answer.CODEC, (a, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) PromptService.onAnswer(sp, a);
        });
    }

    /** Whether the player's client understands the duel screen (registered our channel). */
    public static boolean hasDuelScreen(ServerPlayer p) {
        // Only the Ask payload type is checked. A player with no connection counts as not having
        // the duel screen.
        return p.connection != null && p.connection.hasChannel(DuelPayloads.Ask.TYPE);
    }
}
