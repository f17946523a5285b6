/* Plain stand-in for the Forge MTG engine's CardView: only the members this mod calls. */
package forge.game.card;

import forge.card.CardType;
import forge.card.CardTypeView;
import forge.card.ColorSet;
import forge.game.GameEntityView;
import forge.game.player.PlayerView;

/** What players see of a card; it reads the live card. */
public class CardView implements GameEntityView {
    private final Card card;

    CardView(Card card) {
        this.card = card;
    }

    @Override
    public int getId() {
        return card.getId();
    }

    public PlayerView getController() {
        return card.getController() == null ? null : card.getController().getView();
    }

    public CardStateView getCurrentState() {
        return card.getCurrentState().getView();
    }

    public boolean isTapped() {
        return card.isTapped();
    }

    public boolean isToken() {
        return card.isToken();
    }

    public String getText() {
        return getCurrentState().getOracleText();
    }

    /** What players see of one face. */
    public static class CardStateView {
        private final CardState state;

        CardStateView(CardState state) {
            this.state = state;
        }

        public String getName() {
            return state.getName();
        }

        public String getSetCode() {
            return state.getSetCode();
        }

        public String getOracleText() {
            return state.rules.getOracleText();
        }

        /**
         * Builds a new CardType from the script's type line on each call, so it never shows a type
         * changed in play; Forge's view returns the tracked current type.
         */
        public CardTypeView getType() {
            return new CardType(state.rules.getTypeLine());
        }

        public int getPower() {
            return state.rules.getPower();
        }

        public int getToughness() {
            return state.rules.getToughness();
        }

        public String getImageKey() {
            return state.card.getImageKey();
        }

        public ColorSet getColors() {
            return state.rules.getColor();
        }

        public boolean isCreature() {
            return getType().isCreature();
        }

        public boolean isLand() {
            return getType().hasType("Land");
        }
    }
}
