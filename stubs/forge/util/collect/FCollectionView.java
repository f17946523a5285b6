/* Plain stand-in for the Forge MTG engine's FCollectionView: only the members this mod calls. */
package forge.util.collect;

import java.util.Collection;

/** A read-only collection. */
public interface FCollectionView<T> extends Collection<T> {
}
