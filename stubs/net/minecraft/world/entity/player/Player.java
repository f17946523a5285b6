/* Plain stand-in for Minecraft's Player: only the members this mod calls; it keeps its name, inventory, menus, abilities, food, experience and the messages sent to it. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final List<Component> systemMessages = new ArrayList<>(), overlayMessages = new ArrayList<>();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
    }

    @Override public Component getName() { return Component.literal(name); }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return abilities.instabuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    // Equipment lives in the inventory: the selected slot is the main hand.
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.slotOf(slot));
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slot == EquipmentSlot.MAINHAND ? inventory.getSelectedSlot() : Inventory.slotOf(slot), stack);
    }

    /** Throws the stack out in front of the player as an item entity, owned by this player. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // This stub ignores includeThrowerName and always sets the thrower; it gives no pickup
        // delay or throw motion, unlike Minecraft, which sets a delay and throws the item forward.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setThrower(this);
        level().addFreshEntity(item);
        return item;
    }

    public void closeContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }

    // Messages: kept in order for whoever plays the host to read.
    public void sendSystemMessage(Component message) { systemMessages.add(message); }
    public void sendSystemMessage(Component message, boolean overlay) { (overlay ? overlayMessages : systemMessages).add(message); }
    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }
    public List<Component> systemMessages() { return systemMessages; }
    public List<Component> overlayMessages() { return overlayMessages; }

    // Experience.
    private int getXpNeededForNextLevel() { return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2; }
    /**
     * Unlike Minecraft, negative points never lower the level here: progress can fall below zero,
     * and the total is not clamped at zero.
     */
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience += points;
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }
    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) { experienceLevel = 0; experienceProgress = 0; totalExperience = 0; }
    }
}
