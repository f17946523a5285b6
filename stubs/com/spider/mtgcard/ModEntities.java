/* Small working replacement for the mtgcard mod's ModEntities, written from this mod's calls: the card display's plain EntityType, registered under the mtgcard namespace. */
package com.spider.mtgcard;

import com.spider.mtgcard.display.CardDisplayEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
    private static final Identifier CARD_DISPLAY_ID = Identifier.fromNamespaceAndPath("mtgcard", "card_display");
    public static final EntityType<CardDisplayEntity> CARD_DISPLAY = Registry.register(BuiltInRegistries.ENTITY_TYPE, CARD_DISPLAY_ID,
            EntityType.Builder.<CardDisplayEntity>of(CardDisplayEntity::new, MobCategory.MISC).sized(0.5f, 0.05f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, CARD_DISPLAY_ID)));

    private ModEntities() {}
}
