/* Plain stand-in for Minecraft's DamageType: only the members this mod calls (it names the kind of damage). */
package net.minecraft.world.damagesource;

public class DamageType {
}
