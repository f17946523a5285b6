/* Plain stand-in for Minecraft's SoundEvents: only the members this mod calls. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
    private SoundEvents() {}
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("amethyst.block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = event("amethyst.block.resonate");
    public static final SoundEvent BEACON_DEACTIVATE = event("beacon.deactivate");
    public static final SoundEvent BOOK_PAGE_TURN = event("book.page.turn");
    public static final SoundEvent BUCKET_EMPTY_LAVA = event("bucket.empty.lava");
    public static final SoundEvent BUCKET_FILL_LAVA = event("bucket.fill.lava");
    public static final SoundEvent BUNDLE_DROP_CONTENTS = event("bundle.drop.contents");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = event("enchantment.table.use");
    public static final SoundEvent ENDERMAN_TELEPORT = event("enderman.teleport");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("experience.orb.pickup");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = event("firework.rocket.launch");
    public static final SoundEvent GRASS_PLACE = event("grass.place");
    public static final SoundEvent PISTON_CONTRACT = event("piston.contract");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = event("player.attack.sweep");
    public static final SoundEvent PLAYER_HURT = event("player.hurt");
    public static final SoundEvent PLAYER_LEVELUP = event("player.levelup");
    public static final SoundEvent SMITHING_TABLE_USE = event("smithing.table.use");
    public static final SoundEvent TOTEM_USE = event("totem.use");
    public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = event("ui.cartography.table.take.result");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = event("ui.toast.challenge.complete");
    public static final SoundEvent WARDEN_SONIC_BOOM = event("warden.sonic.boom");
    public static final SoundEvent WITHER_BREAK_BLOCK = event("wither.break.block");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("generic.explode");
    public static final Holder.Reference<SoundEvent> SHIELD_BLOCK = holder("shield.block");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = holder("soul.escape");

    /**
     * The event is built without registering it, unlike Minecraft's SoundEvents, which registers
     * each event in the sound event registry.
     */
    private static SoundEvent event(String name) { return new SoundEvent(Identifier.withDefaultNamespace(name)); }
    /**
     * Likewise, this holder is made from its key and event, not taken from the registry's own
     * entries as in Minecraft.
     */
    private static Holder.Reference<SoundEvent> holder(String name) {
        return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, Identifier.withDefaultNamespace(name)), event(name));
    }
}
