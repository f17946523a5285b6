/* Plain stand-in for NeoForge's AnimalTameEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

public class AnimalTameEvent extends LivingEvent {
    private final Animal animal;
    private final Player tamer;

    /**
     * Unlike NeoForge's event, this stub can't be cancelled, so taming can't be stopped.
     */
    public AnimalTameEvent(Animal animal, Player tamer) {
        super(animal);
        this.animal = animal;
        this.tamer = tamer;
    }

    public Animal getAnimal() {
        return animal;
    }

    public Player getTamer() {
        return tamer;
    }
}
