/*
 * Exercises the mod's custom payloads end to end. Client-sent payloads go through the host's
 * network to server handlers, and the server's replies are read back from what was sent to the
 * player. Stream codecs are round-tripped through a fresh buffer to check that writing and reading
 * agree. The tests cover player preferences, replay file requests, and the size limit on duel
 * prompt lists.
 */
package com.renbefen.mc.net;

import com.renbefen.host.ModHost;
import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.RenbefenClientConfig.TableEffects;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;

import static org.junit.jupiter.api.Assertions.*;

class RenbefenNetworkTest {

    private final ModHost host = ModHost.get();

    /**
     * An unpooled heap buffer grows as needed, so any payload size fits.
     */
    private static RegistryFriendlyByteBuf buf() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * Encodes and decodes on the same buffer; requiring zero readable bytes afterwards catches a
     * decoder that reads less than the encoder wrote.
     */
    private static <T> T wire(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf b = buf();
        codec.encode(b, value);
        T back = codec.decode(b);
        assertEquals(0, b.readableBytes());
        return back;
    }

    /** Sends a payload from this machine's client; the host's network carries it to the server. */
    private void fromClient(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
        // Sending only queues the packet; flushing makes the server handle it before the
        // assertions run.
        host.flush();
    }

    @Test
    void prefsSentByAClientAreKeptForThatPlayer() {
        ServerPlayer p = host.play();
        // Kind 2 maps to ALL.
        fromClient(new PrefsPayload(2, true, false));
        assertEquals(new PlayerPrefs.Prefs(TableEffects.ALL, true, false), PlayerPrefs.of(p));
        // A number outside the known kinds is clamped, not refused.
        fromClient(new PrefsPayload(-4, false, true));
        // So -4 ends up as NONE.
        assertEquals(new PlayerPrefs.Prefs(TableEffects.NONE, false, true), PlayerPrefs.of(p));
    }

    @Test
    void aReplayRequestIsAnsweredWithTheStoredBytesOrNone() throws Exception {
        ServerPlayer p = host.play();
        String id = "20250102-030405-0abc";
        // Replays live per player under the world root, in a folder named by the player's UUID.
        Path dir = host.server.getWorldPath(LevelResource.ROOT).resolve("renbefen/replays").resolve(p.getUUID().toString());
        Files.createDirectories(dir);
        // The three bytes are only file content and are compared back unchanged.
        Files.write(dir.resolve(id + ".json.gz"), new byte[] {31, -117, 8});
        fromClient(new ReplayPayloads.Request(id));
        // The server's reply is the last payload sent to this player.
        ReplayPayloads.Data data = (ReplayPayloads.Data) PacketDistributor.sentTo(p).getLast();
        assertEquals(id, data.id());
        // The bytes are also pushed through the Data codec to show that they survive the wire.
        assertArrayEquals(new byte[] {31, -117, 8}, wire(ReplayPayloads.Data.CODEC, data).gz());
        // An id that is not a replay's shape is never joined to a path.
        fromClient(new ReplayPayloads.Request("../" + p.getUUID() + "/" + id));
        // The reply for a bad id is still a Data payload, but with an empty byte array.
        assertArrayEquals(new byte[0], ((ReplayPayloads.Data) PacketDistributor.sentTo(p).getLast()).gz());
    }

    @Test
    void aDuelPromptReadsBackAsWrittenAndAnOverlongListIsRefused() {
        var card = new DuelPayloads.CardShown(7, "Parts Bolt", ItemStack.EMPTY, "Deal 3.");
        var ask = new DuelPayloads.Ask(12, 3, "Choose", "Your turn", 1, 2, List.of(0, 2),
                List.of(new DuelPayloads.OptionShown(1, "Cast", "for R", card)), List.of(card),
                List.of(), List.of(new DuelPayloads.PileShown("Graveyard", List.of(card, card))));
        assertEquals(ask, wire(DuelPayloads.Ask.CODEC, ask));
        RegistryFriendlyByteBuf b = buf();
        // A hand-built prefix of an Ask whose last varint, 513, is read as a list length; decoding
        // must throw rather than allocate a list that long.
        b.writeVarInt(1).writeVarInt(0).writeUtf("t").writeUtf("s").writeVarInt(0).writeVarInt(0).writeVarInt(0).writeVarInt(513);
        assertThrows(IllegalArgumentException.class, () -> DuelPayloads.Ask.CODEC.decode(b));
    }
}
