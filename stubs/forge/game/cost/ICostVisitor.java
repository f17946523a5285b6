/* Plain stand-in for the Forge MTG engine's ICostVisitor: only the members this mod calls and overrides. */
package forge.game.cost;

/** Does something for each kind of cost part; a part's accept calls the visit of its kind. */
public interface ICostVisitor<T> {
    T visit(CostDiscard cost);

    T visit(CostBehold cost);

    T visit(CostBeholdExile cost);

    T visit(CostPutCounter cost);

    T visit(CostBlight cost);

    T visit(CostSacrifice cost);

    T visit(CostExile cost);

    T visit(CostTapType cost);

    T visit(CostReturn cost);

    T visit(CostReveal cost);

    T visit(CostCollectEvidence cost);
}
