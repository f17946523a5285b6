/* Plain stand-in for the Forge MTG engine's GameEventSpellAbilityCast: only the members this mod calls. */
package forge.game.event;

import forge.game.spellability.SpellAbilityView;
import forge.game.spellability.StackItemView;

/** A spell was cast or an ability activated or triggered, and went on the stack. */
public record GameEventSpellAbilityCast(SpellAbilityView sa, StackItemView si) implements GameEvent {
}
