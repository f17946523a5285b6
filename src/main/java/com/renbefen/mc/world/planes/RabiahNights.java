/*
 * Loads a JSON list of nights lazily on first use and caches it for the life of the class, then
 * turns an index into a written book. nights() fills the cache and the author. book() and tale()
 * both wrap any long index round the list with floorMod, so the same n always picks the same night
 * in each.
 */
package com.renbefen.mc.world.planes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Shahrazad's nights, read once from /data/renbefen/rabiah/nights.json and handed out as written books.
 *
 * <p>If the file is missing or can't be read, there are no nights; read errors are logged.
 */
public final class RabiahNights {
	private RabiahNights() {}

	/** One night's telling: part {@code part} of {@code parts} of a tale, with its pages. */
	record Night(String tale, int part, int parts, List<String> pages) {}

	/**
	 * Null until the first call to nights(). Afterwards it is never null, even when loading
	 * failed.
	 */
	private static List<Night> nights;
	/**
	 * Replaced by the file's optional "author" field, and otherwise kept as the default.
	 */
	private static String author = "Shahrazad";

	/**
	 * Synchronized so only one thread parses, and later calls return the cached list. Any parse
	 * error, such as a missing "nights" array or a non-numeric part, is caught. The nights read
	 * before the error are kept and the rest are dropped, and an author read earlier stays set.
	 */
	static synchronized List<Night> nights() {
		if (nights != null) {
			return nights;
		}
		List<Night> out = new ArrayList<>();
		try (InputStream in = RabiahNights.class.getResourceAsStream("/data/renbefen/rabiah/nights.json")) {
			if (in != null) {
				JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				if (o.has("author")) {
					author = o.get("author").getAsString();
				}
				for (JsonElement e : o.getAsJsonArray("nights")) {
					JsonObject n = e.getAsJsonObject();
					List<String> pages = new ArrayList<>();
					n.getAsJsonArray("pages").forEach(p -> pages.add(p.getAsString()));
					out.add(new Night(n.get("tale").getAsString(), n.get("part").getAsInt(), n.get("parts").getAsInt(), List.copyOf(pages)));
				}
			}
		} catch (Exception e) {
			RenbefenMod.LOGGER.error("Couldn't read Shahrazad's nights: {}", e.toString());
		}
		nights = List.copyOf(out);
		return nights;
	}

	public static int count() {
		return nights().size();
	}

	/** Night {@code n} as a written book (wrapping round the list), or an empty stack if there are no nights. */
	public static ItemStack book(long n) {
		List<Night> all = nights();
		if (all.isEmpty()) {
			return ItemStack.EMPTY;
		}
		// floorMod keeps the index in range even for negative n. With 5 nights, n = 7 gives night
		// 2 and n = -1 gives night 4.
		Night night = all.get(Math.floorMod(n, all.size()));
		ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
		// The title numbers the raw index, not the wrapped one. With 5 nights, n = 7 is titled
		// "Night 8" while showing night 2's pages.
		String title = "Night " + (n + 1);
		List<Filterable<Component>> pages = night.pages().stream().map(p -> Filterable.<Component>passThrough(Component.literal(p))).toList();
		book.set(DataComponents.WRITTEN_BOOK_CONTENT,
				new WrittenBookContent(Filterable.passThrough(title.length() > 32 ? title.substring(0, 32) : title), author, 0, pages, true));
		List<Component> lore = new ArrayList<>();
		lore.add(Component.literal(night.tale()).withStyle(ChatFormatting.GOLD));
		// The part line appears only for tales told over more than one night.
		if (night.parts() > 1) {
			lore.add(Component.translatable("renbefen.nights.part", night.part(), night.parts()).withStyle(ChatFormatting.GRAY));
		}
		book.set(DataComponents.LORE, new ItemLore(lore));
		return book;
	}

	/** Just the tale's name of night {@code n}, or an empty string if there are no nights. */
	public static String tale(long n) {
		List<Night> all = nights();
		return all.isEmpty() ? "" : all.get(Math.floorMod(n, all.size())).tale();
	}

}
