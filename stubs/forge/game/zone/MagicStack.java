/* Plain stand-in for the Forge MTG engine's MagicStack: only the members this mod calls. */
package forge.game.zone;

import forge.StaticData;
import forge.card.CardRules;
import forge.game.Game;
import forge.game.GameLogEntryType;
import forge.game.card.Card;
import forge.game.card.CardFactory;
import forge.game.event.GameEventSpellAbilityCast;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.spellability.SpellAbilityView;
import forge.game.spellability.StackItemView;

/** The spells cast and not yet resolved. Plain: nobody responds, so a spell resolves as it is added. */
public class MagicStack {
    private final Game game;

    public MagicStack(Game game) {
        this.game = game;
    }

    /**
     * Adds the spell, its card already on the stack, and resolves it: logged and posted as a cast,
     * then the card goes onto the battlefield, or into the graveyard when it is an instant or
     * sorcery, and each token its script names is made on the battlefield. Plain: no effect of its
     * script happens.
     */
    public final void add(SpellAbility sp) {
        Card card = sp.getHostCard();
        Player player = sp.getActivatingPlayer(), owner = card.getController();
        game.getGameLog().add(GameLogEntryType.STACK_ADD, player.getName() + " cast " + card.getName(), card.getView());
        game.fireEvent(new GameEventSpellAbilityCast(new SpellAbilityView(card.getView(), true),
                new StackItemView(card.getView(), player.getView(), card.getView().getText(), false)));
        boolean spell = card.getType().hasType("Instant") || card.getType().hasType("Sorcery");
        game.getAction().moveTo(spell ? ZoneType.Graveyard : ZoneType.Battlefield, card, sp, null);
        for (String script : card.getPaperCard().getRules().getTokens()) {
            CardRules token = StaticData.instance().getTokenScript(script);
            if (token != null) owner.move(CardFactory.makeToken(token, owner, game), null, ZoneType.Battlefield);
        }
    }
}
