/* Plain stand-in for the Forge MTG engine's CardRarity: only the members this mod calls. */
package forge.card;

public enum CardRarity {
    Common, Uncommon, Rare, MythicRare, BasicLand, Special
}
