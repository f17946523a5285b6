/* Plain stand-in for NeoForge's EventBusSubscriber annotation: only the members this mod calls. */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The host registers the static @SubscribeEvent methods of the class: mod-bus events (IModBusEvent) on the mod bus, the rest on NeoForge.EVENT_BUS. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";
}
