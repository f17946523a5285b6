/* Plain stand-in for the Forge MTG engine's Card: only the members this mod calls. */
package forge.game.card;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import forge.card.CardStateName;
import forge.card.CardType;
import forge.card.CardTypeView;
import forge.card.ColorSet;
import forge.game.cost.Cost;
import forge.game.event.GameEventCardTapped;
import forge.game.keyword.KeywordInterface;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.Zone;
import forge.game.zone.ZoneType;
import forge.item.PaperCard;

import java.util.List;

/**
 * A card in a game, built from one printing, or a token built from its token script. Plain: it has
 * a single face, its owner controls it, only a cost taps it, and nothing attaches, copies, damages
 * or flips it; its size is the script's PT line.
 */
public class Card {
    private final int id;
    private final PaperCard paper;
    private final Player owner;
    private final CardState original;
    private final CardView view;
    private final CardType type;
    private final Multiset<CounterType> counters = HashMultiset.create();
    private ZoneType zone;
    private boolean tapped;
    private boolean commander;
    /** The token script a token was made from; null for a card. */
    private final String tokenScript;

    Card(int id, PaperCard paper, Player owner, String tokenScript) {
        this.id = id;
        this.paper = paper;
        this.owner = owner;
        this.tokenScript = tokenScript;
        this.original = new CardState(this, paper.getRules(), paper.getEdition());
        this.view = new CardView(this);
        this.type = new CardType(paper.getRules().getTypeLine());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return original.getName();
    }

    public CardView getView() {
        return view;
    }

    public PaperCard getPaperCard() {
        return paper;
    }

    /** A token's key names its script ("t:w_1_1_soldier"); plain: a card's pictures are not drawn, so it has none. */
    public String getImageKey() {
        return isToken() ? "t:" + tokenScript : "";
    }

    public CardTypeView getType() {
        return type;
    }

    public boolean isCreature() {
        return getType().isCreature();
    }

    public boolean isLand() {
        return getType().hasType("Land");
    }

    public boolean isPlaneswalker() {
        return getType().hasType("Planeswalker");
    }

    public boolean isBattle() {
        return getType().hasType("Battle");
    }

    public boolean isToken() {
        return tokenScript != null;
    }

    public boolean isCommander() {
        return commander;
    }

    public void setCommander(boolean commander) {
        this.commander = commander;
    }

    public boolean isTapped() {
        return tapped;
    }

    /** Taps or untaps the card, and posts it. */
    public void setTapped(boolean tapped) {
        this.tapped = tapped;
        owner.getGame().fireEvent(new GameEventCardTapped(view, tapped));
    }

    public boolean isSick() {
        return false;
    }

    public boolean isFaceDown() {
        return false;
    }

    public boolean isTransformable() {
        return false;
    }

    public boolean isModal() {
        return false;
    }

    public boolean isBackSide() {
        return false;
    }

    public void setZone(ZoneType zone) {
        this.zone = zone;
    }

    public boolean isInZone(ZoneType z) {
        return zone == z;
    }

    public Zone getZone() {
        return zone == null ? null : new Zone(zone);
    }

    /** The face in that state; only the original face exists. */
    public CardState getState(CardStateName state) {
        return state == CardStateName.Original ? original : null;
    }

    public CardState getCurrentState() {
        return original;
    }

    public Card getAttachedTo() {
        return null;
    }

    public Player getPlayerAttachedTo() {
        return null;
    }

    public Player getController() {
        return owner;
    }

    /**
     * The plays of this card that the player may make. Plain: a card has one play, from its owner's
     * hand, or a commander's from the command zone, and a land's only while its player played no land
     * this turn; without removeUnplayable it is given even when it may not be made. Its cost is the
     * Cost$ of the script's spell line ("A:SP$ ... | Cost$ 1 R Discard<1/Card> | ..."), if it has one.
     */
    public List<SpellAbility> getAllPossibleAbilities(Player player, boolean removeUnplayable) {
        boolean playable = player == owner && (isInZone(ZoneType.Hand) || commander && isInZone(ZoneType.Command))
                && !(isLand() && player.getLandsPlayedThisTurn() > 0);
        if (removeUnplayable && !playable) return List.of();
        SpellAbility play = new SpellAbility(this, new Cost(spellCost(), false)) {};
        play.setActivatingPlayer(player);
        return List.of(play);
    }

    private String spellCost() {
        for (String ability : paper.getRules().getAbilities()) {
            if (!ability.startsWith("SP$")) continue;
            for (String param : ability.split("\\|")) {
                if (param.strip().startsWith("Cost$")) return param.strip().substring("Cost$".length());
            }
        }
        return "";
    }

    public Card getCopiedPermanent() {
        return null;
    }

    public int getBasePower() {
        return paper.getRules().getPower();
    }

    public int getBaseToughness() {
        return paper.getRules().getToughness();
    }

    public int getNetPower() {
        return getBasePower();
    }

    public int getNetToughness() {
        return getBaseToughness();
    }

    public int getCurrentLoyalty() {
        return 0;
    }

    public int getCurrentDefense() {
        return 0;
    }

    public int getCMC() {
        return paper.getRules().getCMC();
    }

    public Multiset<CounterType> getCounters() {
        return counters;
    }

    public List<KeywordInterface> getKeywords() {
        return paper.getRules().getKeywords().stream().<KeywordInterface>map(k -> () -> k).toList();
    }

    public ColorSet getColor() {
        return paper.getRules().getColor();
    }

    @Override
    public String toString() {
        return getName() + " (" + id + ")";
    }
}
