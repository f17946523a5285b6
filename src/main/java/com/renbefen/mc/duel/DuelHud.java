/*
 * One viewer's duel HUD on the rules engine: a boss bar per seat, shown to the players the HUD was
 * shown to until close(). Each bar names its seat with its life, fills by life over the starting
 * life and is coloured relative to the viewer as in DuelChat; the active seat's bar also shows the
 * turn number and the phase.
 */
package com.renbefen.mc.duel;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/** Life, turn and phase of a duel, as boss bars for one viewer (seat -1 for a watcher). */
final class DuelHud {

    private final String[] seatNames;
    private final int startingLife;
    private final int viewer;
    private final int[] lives;
    private final ServerBossEvent[] bars;
    private int turn;
    private int active = -1;
    private String phase = "";

    DuelHud(String[] seatNames, int startingLife, int viewerSeat) {
        this.seatNames = seatNames;
        this.startingLife = startingLife;
        this.viewer = viewerSeat;
        this.lives = new int[seatNames.length];
        this.bars = new ServerBossEvent[seatNames.length];
        for (int i = 0; i < bars.length; i++) {
            lives[i] = startingLife;
            ChatFormatting c = DuelChat.seatColor(i, viewer);
            bars[i] = new ServerBossEvent(label(i), switch (c) {
                case GREEN -> BossEvent.BossBarColor.GREEN;
                case RED -> BossEvent.BossBarColor.RED;
                case LIGHT_PURPLE -> BossEvent.BossBarColor.PURPLE;
                case BLUE -> BossEvent.BossBarColor.BLUE;
                default -> BossEvent.BossBarColor.WHITE;
            }, BossEvent.BossBarOverlay.PROGRESS);
        }
    }

    /** A seat's name without the suffix the log adds after " · ". */
    static String shortName(String seatName) {
        return DuelChat.name(seatName);
    }

    void show(ServerPlayer player) {
        for (ServerBossEvent bar : bars) bar.addPlayer(player);
    }

    void life(int seat, int life) {
        if (seat < 0 || seat >= bars.length) return;
        lives[seat] = life;
        refresh();
    }

    void turn(int number, int activeSeat) {
        turn = number;
        active = activeSeat;
        refresh();
    }

    void phase(int activeSeat, String phase) {
        active = activeSeat;
        this.phase = phase;
        refresh();
    }

    /** Takes the bars off every player they were shown to. */
    void close() {
        for (ServerBossEvent bar : bars) bar.removeAllPlayers();
    }

    private void refresh() {
        for (int i = 0; i < bars.length; i++) {
            bars[i].setName(label(i));
            bars[i].setProgress(Math.clamp((float) lives[i] / startingLife, 0f, 1f));
        }
    }

    /** E.g. "Ajani ♥ 17 · Turn 3 · Main 1" on the active seat's bar, "Ajani ♥ 17" on the others. */
    private Component label(int seat) {
        String text = shortName(seatNames[seat]) + " ♥ " + lives[seat];
        if (seat == active && turn > 0) text += " · Turn " + turn + (phase.isEmpty() ? "" : " · " + phase);
        return Component.literal(text).withStyle(DuelChat.seatColor(seat, viewer));
    }
}
