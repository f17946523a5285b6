/* Plain stand-in for Minecraft's StructureTemplateManager: only the members this mod calls; a template is read, when first asked for, from structure/<path>.nbt in the data packs (gzipped NBT), and kept. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new ConcurrentHashMap<>();

    /** The template under {@code id}, an empty one made and kept if there is none. */
    public StructureTemplate getOrCreate(Identifier id) {
        return get(id).orElseGet(() -> templates.computeIfAbsent(id, k -> new StructureTemplate()));
    }

    public Optional<StructureTemplate> get(Identifier id) {
        StructureTemplate kept = templates.get(id);
        if (kept != null) return Optional.of(kept);
        Optional<Resource> file = new ResourceManager("data").getResource(
                Identifier.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
        // A missing file is not remembered, so each call looks again; Minecraft caches the empty
        // result.
        if (file.isEmpty()) return Optional.empty();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(file.get().open()))) {
            in.readByte();
            in.readUTF();
            StructureTemplate template = new StructureTemplate();
            // The tag is used as stored, without Minecraft's data upgrade by DataVersion.
            template.load(BuiltInRegistries.BLOCK, (CompoundTag) read(in, 10));
            return Optional.of(templates.computeIfAbsent(id, k -> template));
        } catch (IOException e) {
            // A broken file throws here, where Minecraft logs it and returns empty.
            throw new UncheckedIOException("Can't read the template " + id, e);
        }
    }

    /** One NBT value of the given type id, as the binary format lays it out. */
    private static Tag read(DataInputStream in, int type) throws IOException {
        return switch (type) {
            case 1 -> new NumericTag(in.readByte());
            case 2 -> new NumericTag(in.readShort());
            case 3 -> new NumericTag(in.readInt());
            case 4 -> new NumericTag(in.readLong());
            case 5 -> new NumericTag(in.readFloat());
            case 6 -> new NumericTag(in.readDouble());
            case 7 -> {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                yield new ByteArrayTag(b);
            }
            case 8 -> new StringTag(in.readUTF());
            case 9 -> {
                int element = in.readByte(), n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(in, element));
                yield list;
            }
            case 10 -> {
                CompoundTag tag = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.put(key, read(in, t));
                }
                yield tag;
            }
            case 11, 12 -> {
                int n = in.readInt();
                // A long array becomes a list of numbers, not Minecraft's LongArrayTag.
                if (type == 12) {
                    ListTag longs = new ListTag();
                    for (int i = 0; i < n; i++) longs.add(new NumericTag(in.readLong()));
                    yield longs;
                }
                int[] v = new int[n];
                for (int i = 0; i < n; i++) v[i] = in.readInt();
                yield new IntArrayTag(v);
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }
}
