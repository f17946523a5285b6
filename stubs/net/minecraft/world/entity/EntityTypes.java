/* Plain stand-in for Minecraft's EntityTypes: only the vanilla entity types this mod calls or its data names (and those the stand-in entities are made with), each registered under its name. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;

public class EntityTypes {
    /**
     * These four factories give null, so create makes nothing, unlike Minecraft, where the orb,
     * falling block and item types do create an entity.
     */
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = of((t, l) -> null, MobCategory.MISC, 0.5f, 0.5f, "experience_orb");
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = of((t, l) -> null, MobCategory.MISC, 0.98f, 0.98f, "falling_block");
    public static final EntityType<ItemEntity> ITEM = of((t, l) -> null, MobCategory.MISC, 0.25f, 0.25f, "item");
    public static final EntityType<Player> PLAYER = of((t, l) -> null, MobCategory.MISC, 0.6f, 1.8f, "player");
    public static final EntityType<Animal> BEE = of(Animal::new, MobCategory.CREATURE, 0.7f, 0.6f, "bee");
    public static final EntityType<Animal> CAMEL = of(Animal::new, MobCategory.CREATURE, 1.7f, 2.375f, "camel");
    public static final EntityType<Animal> SNIFFER = of(Animal::new, MobCategory.CREATURE, 1.9f, 1.75f, "sniffer");
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = of(LightningBolt::new, MobCategory.MISC, 0, 0, "lightning_bolt");
    public static final EntityType<Monster> SKELETON = of(Monster::new, MobCategory.MONSTER, 0.6f, 1.99f, "skeleton");
    public static final EntityType<Monster> ZOMBIE = of(Monster::new, MobCategory.MONSTER, 0.6f, 1.95f, "zombie");
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = of(Display.TextDisplay::new, MobCategory.MISC, 0, 0, "text_display");
    public static final EntityType<Villager> VILLAGER = of(Villager::new, MobCategory.MISC, 0.6f, 1.95f, "villager");
    public static final EntityType<WanderingTrader> WANDERING_TRADER = of(WanderingTrader::new, MobCategory.CREATURE, 0.6f, 1.95f, "wandering_trader");

    static {
        // The vanilla creatures the mod's code and shipped data name only by id (creature models, quests, biome spawns,
        // the avatar check), each of about its size: animals, tamable ones, monsters and the rest.
        for (Object[] a : new Object[][] {{"armadillo", 0.7f, 0.65f}, {"chicken", 0.4f, 0.7f}, {"cow", 0.9f, 1.4f}, {"fox", 0.6f, 0.7f},
                {"frog", 0.5f, 0.5f}, {"goat", 0.9f, 1.3f}, {"horse", 1.4f, 1.6f}, {"ocelot", 0.6f, 0.7f}, {"pig", 0.9f, 0.9f},
                {"polar_bear", 1.4f, 1.4f}, {"rabbit", 0.4f, 0.5f}, {"sheep", 0.9f, 1.3f}})
            of(Animal::new, MobCategory.CREATURE, (float) a[1], (float) a[2], (String) a[0]);
        for (Object[] a : new Object[][] {{"cat", 0.6f, 0.7f}, {"parrot", 0.5f, 0.9f}, {"wolf", 0.6f, 0.85f}})
            EntityTypes.<TamableAnimal>of((t, l) -> new TamableAnimal(t, l) { }, MobCategory.CREATURE, (float) a[1], (float) a[2], (String) a[0]);
        for (Object[] a : new Object[][] {{"blaze", 0.6f, 1.8f}, {"breeze", 0.6f, 1.77f}, {"ender_dragon", 16f, 8f}, {"phantom", 0.9f, 0.5f},
                {"piglin", 0.6f, 1.95f}, {"spider", 1.4f, 0.9f}, {"wither_skeleton", 0.7f, 2.4f}})
            of(Monster::new, MobCategory.MONSTER, (float) a[1], (float) a[2], (String) a[0]);
        // The bat is made here as a MISC pathfinder mob; in Minecraft it is an AMBIENT creature.
        for (Object[] a : new Object[][] {{"allay", 0.35f, 0.6f}, {"bat", 0.5f, 0.9f}, {"iron_golem", 1.4f, 2.7f}})
            EntityTypes.<PathfinderMob>of((t, l) -> new PathfinderMob(t, l) { }, MobCategory.MISC, (float) a[1], (float) a[2], (String) a[0]);
    }

    private static <T extends Entity> EntityType<T> of(EntityType.EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        // Every type here gets an eye height of 0.85 of its height; in Minecraft many set their
        // own, such as the player's 1.62.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, category, new EntityDimensions(width, height, height * 0.85f), true, "entity.minecraft." + name));
    }
}
