/* Plain stand-in for Minecraft's MenuType: only the members this mod calls, and the trader's menu the host opens. */
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>();
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>();
}
