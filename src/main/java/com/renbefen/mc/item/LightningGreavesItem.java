/*
 * Gives greaves worn in the feet slot two things. inventoryTick keeps Speed and Haste topped up
 * while they are worn, and a damage event handler cancels projectile damage to anyone with greaves
 * on their feet. The tooltip adds a rules line and the forged-card line.
 */
package com.renbefen.mc.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/** Worn in the feet slot, the greaves give Speed and Haste and stop projectile damage. */
@EventBusSubscriber(modid = "renbefen")
public class LightningGreavesItem extends Item {

    public LightningGreavesItem(Properties props) {

        super(props);
    }

    /** Refreshed every second for three seconds, so the effects run out soon after the greaves come off. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {

        super.inventoryTick(stack, level, owner, slot);
        // Runs only for a LivingEntity wearing the greaves in the feet slot; a null slot or any
        // other slot does nothing.
        if (slot != EquipmentSlot.FEET || !(owner instanceof LivingEntity wearer)) return;
        // Once a second at 20 ticks a second.
        if (owner.tickCount % 20 != 0) return;

        // Each effect lasts 60 ticks, three seconds, at level I, marked ambient, with no particles
        // and with an icon shown.
        wearer.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 0, true, false, true));
        wearer.addEffect(new MobEffectInstance(MobEffects.HASTE, 60, 0, true, false, true));
    }

    /* Shroud: projectile damage to the wearer is cancelled. */
    @SubscribeEvent
    static void onIncomingDamage(LivingIncomingDamageEvent e) {

        // Only damage tagged as projectile is affected; melee and other sources pass through.
        if (!e.getSource().is(DamageTypeTags.IS_PROJECTILE)) return;
        // The check is on the item class, so any LightningGreavesItem on the feet blocks
        // projectile damage, forged or not. Cancelling the event removes the damage entirely.
        if (e.getEntity().getItemBySlot(EquipmentSlot.FEET).getItem() instanceof LightningGreavesItem) e.setCanceled(true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {

        // The rules line comes before the source-card line.
        out.accept(Component.translatable("item.renbefen.lightning_greaves.rules").withStyle(ChatFormatting.GRAY));
        ForgedGear.appendCard(stack, out);
    }
}
