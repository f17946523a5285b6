/* Plain stand-in for Minecraft's ListTag: only the members this mod calls. */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }
    public CompoundTag getCompoundOrEmpty(int i) { return at(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getListOrEmpty(int i) { return at(i) instanceof ListTag l ? l : new ListTag(); }
    public int getIntOr(int i, int fallback) { return at(i) instanceof NumericTag n ? n.value().intValue() : fallback; }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.list.add(t.copy());
        return l;
    }
}
