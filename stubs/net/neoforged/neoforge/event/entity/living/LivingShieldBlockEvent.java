/* Plain stand-in for NeoForge's LivingShieldBlockEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    /**
     * This value is fixed here, while NeoForge's event lets listeners change it with setBlocked.
     */
    private final boolean blocked;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, boolean blocked) {
        super(blocker);
        this.source = source;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public boolean getBlocked() {
        return blocked;
    }
}
