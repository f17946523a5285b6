/* Plain stand-in for the Forge MTG engine's IPaperCard: only the members this mod calls. */
package forge.item;

/** A printed card; {@link PaperCard} is the one kind there is. */
public interface IPaperCard {
    String getName();
}
