/*
 * Handles the mission journal item and what a death costs. Using the journal sends the player
 * their mission log through Journals. When a death is costly, onDeath cuts the last mission from
 * the MISSIONS attachment and records the plane in LOST. onDrops keeps journals out of the death
 * drops. onRespawn takes the LOST entry and tells the player what was lost, and onLogout drops any
 * entry still pending. The steps run in that order: death, drops, respawn.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.progress.Campaigns;
import com.renbefen.mc.progress.FirstTimes;
import com.renbefen.mc.progress.Journals;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.registry.ModItems;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The mission journal: shows the player's mission log, and a costly death loses the last mission. */
@EventBusSubscriber(modid = "renbefen")
public final class JournalItem extends Item {

    /**
     * The FirstTimes key marking that the player has already received the journal.
     */
    private static final String GIVEN = "renbefen_journal";
    /** The plane whose mission a player lost at death, held until they respawn. */
    private static final Map<UUID, Optional<String>> LOST = new ConcurrentHashMap<>();

    public JournalItem(Properties properties) {

        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {

        // The client does nothing; only the server sends the log.
        if (player instanceof ServerPlayer sp) Journals.send(sp);
        return InteractionResult.SUCCESS;
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {

        if (event.getEntity() instanceof ServerPlayer p) giveFirst(p);
    }

    /** Gives the journal once per player; returns whether it was given now. */
    public static boolean giveFirst(ServerPlayer p) {

        // Returns false without giving anything once the key is recorded. A full inventory drops
        // the book instead.
        if (!FirstTimes.first(p, GIVEN)) return false;
        ItemStack book = new ItemStack(ModItems.JOURNAL.get());
        if (!p.getInventory().add(book)) p.drop(book, false);
        p.sendSystemMessage(Component.translatable("renbefen.journal.given"));
        return true;
    }

    /** Death costs a mission only when the config enables it, never for spectators and never under keepInventory. */
    static boolean costly(ServerPlayer p) {

        // costly is checked again at death and at drops, so both handlers use the same three
        // conditions.
        return RenbefenConfig.DEATH_COSTS_MISSION.get() && !p.isSpectator() && !p.level().getGameRules().get(GameRules.KEEP_INVENTORY);
    }

    /** Lowest priority, so every other death handler runs first. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDeath(LivingDeathEvent e) {

        if (!(e.getEntity() instanceof ServerPlayer p) || !costly(p)) return;
        // loseLast is given RenbefenData::missions and returns both the shortened log and the
        // affected plane. The log must be stored back with setData, or the loss would not stick.
        MissionLog.Lost lost = p.getData(ModAttachments.MISSIONS).loseLast(RenbefenData::missions);
        p.setData(ModAttachments.MISSIONS, lost.log());
        // The entry is stored even when the plane is empty, because its presence alone triggers
        // the general notice at respawn.
        LOST.put(p.getUUID(), lost.plane());
    }

    /** On a costly death the journal is not dropped. */
    @SubscribeEvent
    static void onDrops(LivingDropsEvent e) {

        // removeIf strips every journal item entity from the drop list, so several copies are all
        // kept out of the drops.
        if (e.getEntity() instanceof ServerPlayer p && costly(p)) e.getDrops().removeIf(item -> item.getItem().is(ModItems.JOURNAL.get()));
    }

    /** Tells the respawned player what the death cost, with the trials left done on the plane that lost one. */
    @SubscribeEvent
    static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {

        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // remove reads and clears in one step, so the notice is shown only once. A null result
        // means no costly death is pending.
        Optional<String> plane = LOST.remove(p.getUUID());
        if (plane == null) return;

        p.sendSystemMessage(Component.translatable("renbefen.journal.lost").withStyle(ChatFormatting.GOLD));
        // Worked example: if the log after the loss shows 2 trials done on the plane and the
        // campaign has 5 missions, the message reports 2 of 5.
        plane.ifPresent(name -> p.sendSystemMessage(Component.translatable("renbefen.journal.lost_trial", Component.translatable("renbefen.plane." + name), Campaigns.trialsDone(p.getData(ModAttachments.MISSIONS), name), RenbefenData.campaign().missions())
                .withStyle(ChatFormatting.GOLD)));
    }

    /** Forgets a pending notice for a player who leaves before respawning. */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {

        // Logging out before respawning drops the entry, so the next session shows no stale
        // notice.
        LOST.remove(e.getEntity().getUUID());
    }
}
