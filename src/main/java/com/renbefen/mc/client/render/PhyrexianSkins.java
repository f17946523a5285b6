/*
 * Recolours creature textures in place while the local player is in the new_phyrexia dimension. On
 * entry, onTick loads per-texture overrides and starts an iterator over entity PNGs. Each tick,
 * within a fixed time budget, it first reads textures: shading builds two shading maps, repaint
 * maps them through a Faction's 256-step table, and the result replaces the original under the
 * same id. After that it repaints already-read Skins when the faction for the player's height
 * changes. restore releases every replaced texture and resets the shared static state, on leaving
 * the plane or after a resource reload.
 */
package com.renbefen.mc.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.world.PhyrexiaSpheres;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * While the local player is in New Phyrexia, creature textures are recoloured to the faction
 * of the sphere the player stands in (see {@link PhyrexiaSpheres}).
 *
 * <p>Textures are read and repainted a little each tick, within a time budget. Leaving the
 * plane, or a resource reload, releases the recoloured textures.
 */
public final class PhyrexianSkins {
	private PhyrexianSkins() {}

	private static final ResourceKey<Level> PLANE = ResourceKey.create(Registries.DIMENSION,
			Identifier.parse("renbefen:new_phyrexia"));

	/** Texture folders under {@code textures/entity/} which are not creatures and are left as they are. */
	private static final List<String> LEFT_ALONE = List.of(
			"player", "equipment", "chest", "banner", "bed", "shulker", "signs", "boat", "chest_boat",
			"minecart", "decorated_pot", "conduit", "beacon", "bell", "enchanting_table_book",
			"experience_orb", "fishing", "lead_knot", "projectiles", "trident", "end_portal",
			"end_gateway", "shield", "elytra", "armorstand", "spear", "banner_base",
			"copper_golem_statue", "npc");

	private static final class Skin {
		final Identifier id;
		/**
		 * Registered under id in place of the original texture; later repaints write straight into
		 * its pixel buffer.
		 */
		final DynamicTexture texture;
		/**
		 * Shading values from shading(), indexed y * width + x, kept so a repaint never has to
		 * read the source image again.
		 */
		final byte[] byLight;
		final byte[] byRank;
		/** The faction fixed for this texture by the overrides file; it doesn't follow the sphere. */
		final Faction pinned;
		/** The faction the texture currently shows. */
		Faction shown;

		Skin(Identifier id, DynamicTexture texture, byte[] byLight, byte[] byRank, Faction pinned) {
			this.id = id;
			this.texture = texture;
			this.byLight = byLight;
			this.byRank = byRank;
			this.pinned = pinned;
		}
	}

	/**
	 * Skins in read order; painted indexes into this list.
	 */
	private static final List<Skin> SKINS = new ArrayList<>();
	/**
	 * Entity textures not yet read; null before entry, once all are read, and after restore.
	 */
	private static Iterator<Map.Entry<Identifier, Resource>> unread;
	/**
	 * True from the first tick in the plane until restore.
	 */
	private static boolean started;
	/** Factions pinned per texture by {@code renbefen:phyrexian_skins.json}. */
	private static Map<Identifier, Faction> overrides = Map.of();
	/**
	 * Faction of the player's current sphere; null until the first tick of a visit.
	 */
	private static Faction current;
	/**
	 * Index of the next skin to check; reset to 0 on a faction change so every skin is visited
	 * again.
	 */
	private static int painted;

	/** Time per tick spent reading and repainting textures. */
	private static final long BUDGET_NANOS = 3_000_000L;

	/** A colour scheme: a gradient of colours at the given stops, precomputed into 256 steps. */
	enum Faction {
		/**
		 * Each faction pairs seven rising stops from 0 to 1 with seven packed RGB colours;
		 * gradient reads both arrays by the same index, so their lengths must match.
		 */
		COMPLEAT(
				new float[] {0.00f, 0.18f, 0.32f, 0.45f, 0.62f, 0.80f, 1.00f},
				new int[] {1_183_766, 2_757_144, 8_264_222, 7_106_680, 11_120_052, 14_209_736, 16_052_198}),
		ORTHODOXY(
				new float[] {0.00f, 0.15f, 0.30f, 0.42f, 0.55f, 0.75f, 1.00f},
				new int[] {1_706_508, 5_901_844, 10_231_846, 13_134_436, 14_209_220, 15_591_646, 16_513_266}),
		PROGRESS(
				new float[] {0.00f, 0.15f, 0.30f, 0.40f, 0.60f, 0.80f, 1.00f},
				new int[] {724_759, 1_320_510, 3_114_712, 5_133_920, 9_410_723, 13_225_942, 15_856_887}),
		THANES(
				new float[] {0.00f, 0.30f, 0.46f, 0.60f, 0.74f, 0.90f, 1.00f},
				new int[] {460_554, 1_446_682, 3_811_874, 8_011_550, 6_184_802, 10_261_634, 13_221_796}),
		FURNACE(
				new float[] {0.00f, 0.20f, 0.30f, 0.38f, 0.50f, 0.75f, 1.00f},
				new int[] {920_072, 2_892_060, 12_730_636, 16_096_811, 7_232_058, 11_570_494, 15_124_338}),
		SWARM(
				new float[] {0.00f, 0.15f, 0.28f, 0.38f, 0.58f, 0.80f, 1.00f},
				new int[] {725_002, 3_103_250, 8_114_463, 7_028_514, 11_563_068, 14_076_328, 15_854_298}),
		/** Placed by brightness rank rather than by lightness. */
		PORCELAIN(
				new float[] {0.00f, 0.08f, 0.17f, 0.24f, 0.40f, 0.70f, 1.00f},
				new int[] {3_803_664, 9_050_656, 12_071_482, 14_274_244, 15_262_425, 15_986_664, 16_645_111},
				true);

		final float[] stops;
		final int[] colours;
		/** Place colours by each pixel's brightness rank instead of its stretched lightness. */
		final boolean byRank;
		/**
		 * Colour for each shading value from 0 to 255, so repaint needs one lookup per pixel.
		 */
		final int[] steps = new int[256];

		Faction(float[] stops, int[] colours) {
			this(stops, colours, false);
		}

		Faction(float[] stops, int[] colours, boolean byRank) {
			this.stops = stops;
			this.colours = colours;
			this.byRank = byRank;
			// Step i samples the gradient at i/255: step 0 gives exactly the first colour and step
			// 255 exactly the last.
			for (int i = 0; i < 256; i++) {
				steps[i] = gradient(this, i / 255f);
			}
		}

		/**
		 * Spheres not named here get COMPLEAT; PORCELAIN is never returned, so only an override
		 * can select it.
		 */
		static Faction of(PhyrexiaSpheres.Sphere sphere) {
			return switch (sphere) {
				case FAIR_BASILICA, MONUMENTAL_FACADE -> ORTHODOXY;
				case SURGICAL_BAY -> PROGRESS;
				case DROSS_PITS -> THANES;
				case AUTONOMOUS_FURNACE -> FURNACE;
				case HUNTER_MAZE -> SWARM;
				default -> COMPLEAT;
			};
		}
	}

	public static void init() {
		// Listens on the game bus for the end of each client tick.
		NeoForge.EVENT_BUS.addListener(PhyrexianSkins::onTick);
	}

	private static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// A missing level or player counts as being outside the plane.
		boolean inPlane = mc.level != null && mc.player != null && mc.level.dimension().equals(PLANE);
		if (!inPlane) {
			// restore clears started, so leaving the plane restores only once.
			if (started) restore(mc);
			return;
		}

		// After a resource reload the recoloured textures are stale: start over.
		if (!SKINS.isEmpty() && reloaded(mc)) {
			// restore clears started, so the block below restarts reading from scratch in this
			// same tick.
			restore(mc);
		}

		if (!started) {
			started = true;
			// Overrides are read once per visit; edits take effect on the next entry or after a
			// reload.
			overrides = overrides(mc);
			// The listing is taken once, and the iterator is consumed across many ticks.
			unread = mc.getResourceManager()
					.listResources("textures/entity", id -> id.getPath().endsWith(".png"))
					.entrySet().iterator();
		}

		// The faction depends only on the player's block height, through sphereAt.
		Faction faction = Faction.of(PhyrexiaSpheres.sphereAt(mc.player.getBlockY()));
		if (faction != current) {
			current = faction;
			painted = 0; // repaint every skin for the new faction
		}

		// Both loops share one deadline, so a tick whose reading uses the whole 3 ms repaints
		// nothing.
		long until = System.nanoTime() + BUDGET_NANOS;
		// Reading comes first; repainting goes on once all textures are read.
		while (unread != null && System.nanoTime() < until) {
			if (!unread.hasNext()) {
				// Nulling unread marks reading as done, so this log line appears once per visit.
				unread = null;
				RenbefenMod.LOGGER.info("New Phyrexia: compleated {} creature textures", SKINS.size());
				break;
			}
			read(mc, unread.next());
		}
		// painted only grows here, so each skin is checked once per faction change; paint skips
		// skins already showing the right faction.
		while (painted < SKINS.size() && System.nanoTime() < until) {
			paint(SKINS.get(painted++));
		}
	}

	/** Whether the texture manager no longer holds our texture, i.e. resources were reloaded. */
	private static boolean reloaded(Minecraft mc) {
		// Only the first skin is checked; if the manager holds any other object under its id, all
		// skins are treated as stale.
		Skin first = SKINS.getFirst();
		return mc.getTextureManager().getTexture(first.id) != first.texture;
	}

	/** Reads one creature texture, works out its shading, recolours it and registers it in place of the original. */
	private static void read(Minecraft mc, Map.Entry<Identifier, Resource> e) {
		Identifier id = e.getKey();
		// Example: textures/entity/cow/brown_cow.png gives rest cow/brown_cow.png and folder cow,
		// while textures/entity/player.png gives folder player.
		String rest = id.getPath().substring("textures/entity/".length());
		String folder = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest.replace(".png", "");
		if (LEFT_ALONE.contains(folder) || rest.contains("eyes") || rest.contains("emissive")
				|| rest.endsWith("_glow.png")) {
			return; // non-creature textures and eye or glow layers stay as they are
		}
		try (InputStream in = e.getValue().open()) {
			NativeImage image = NativeImage.read(in);
			byte[][] shading = shading(image);
			Faction pinned = overrides.get(id);
			// Pinned textures wear their override from the first read; all others take the current
			// sphere's faction.
			Faction wear = pinned != null ? pinned : current;
			repaint(image, shading[0], shading[1], wear);
			DynamicTexture texture = new DynamicTexture(() -> "compleated " + id, image);
			// Registering under the original id makes every renderer that uses this id draw the
			// recoloured image.
			mc.getTextureManager().register(id, texture);
			Skin skin = new Skin(id, texture, shading[0], shading[1], pinned);
			skin.shown = wear;
			SKINS.add(skin);
		} catch (IOException | RuntimeException ex) {
			// A failed texture is logged at debug level and never added to SKINS, so it is not
			// retried until the next visit.
			RenbefenMod.LOGGER.debug("New Phyrexia: left {} as it was ({})", id, ex.toString());
		}
	}

	private static void paint(Skin skin) {
		Faction wear = skin.pinned != null ? skin.pinned : current;
		if (skin.shown == wear) return;
		// Repaints the texture's own pixel buffer from the stored shading and re-uploads it; alpha
		// is read from that buffer, so transparency stays as first read.
		repaint(skin.texture.getPixels(), skin.byLight, skin.byRank, wear);
		skin.texture.upload();
		skin.shown = wear;
	}

	/** Reads the {@code "overrides"} object of {@code renbefen:phyrexian_skins.json}: texture id to
	 *  faction name. A missing file gives no overrides; a broken one is logged. */
	private static Map<Identifier, Faction> overrides(Minecraft mc) {
		Map<Identifier, Faction> out = new HashMap<>();
		Identifier file = Identifier.fromNamespaceAndPath("renbefen", "phyrexian_skins.json");
		mc.getResourceManager().getResource(file).ifPresent(res -> {
			try (BufferedReader reader = res.openAsReader()) {
				// The file must hold a top-level object containing an overrides object; any other
				// shape throws and is logged.
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("overrides");
				for (Map.Entry<String, JsonElement> e : json.entrySet()) {
					// Names are upper-cased, so porcelain selects PORCELAIN; an unknown name
					// throws, which ends the loop and keeps only the entries put before it.
					out.put(Identifier.parse(e.getKey()),
							Faction.valueOf(e.getValue().getAsString().toUpperCase(Locale.ROOT)));
				}
			} catch (IOException | RuntimeException ex) {
				RenbefenMod.LOGGER.warn("New Phyrexia: couldn't read {} ({})", file, ex.toString());
			}
		});
		return out;
	}

	/** Releases all recoloured textures and resets the state, so the next visit starts over. */
	private static void restore(Minecraft mc) {
		for (Skin skin : SKINS) {
			mc.getTextureManager().release(skin.id);
		}
		SKINS.clear();
		unread = null;
		started = false;
		// Clearing current makes the first tick of the next visit count as a faction change.
		current = null;
		painted = 0;
	}

	/**
	 * Two shading values per opaque pixel: its lightness stretched between the 5th and 95th
	 * percentile, and its rank among all opaque pixels by lightness, each scaled to 0..255.
	 */
	static byte[][] shading(NativeImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] byLight = new byte[w * h];
		byte[] byRank = new byte[w * h];
		float[] light = new float[w * h];
		int n = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = image.getPixel(x, y);
				// Any pixel with non-zero alpha counts, partly transparent ones included.
				if (argb >>> 24 != 0) {
					light[n++] = lightness(argb);
				}
			}
		}
		// A fully transparent image yields maps of zeros, and repaint then changes no pixel.
		if (n == 0) return new byte[][] {byLight, byRank};
		float[] sorted = Arrays.copyOf(light, n);
		Arrays.sort(sorted);
		// Example: with 100 opaque pixels, lo is sorted[5] and hi is sorted[95]; with a single
		// pixel both are sorted[0].
		float lo = sorted[(int) (n * 0.05f)];
		float hi = sorted[Math.min(n - 1, (int) (n * 0.95f))];
		// The span is at least 0.05, so near-flat images are not stretched over the full range and
		// the division below never divides by zero.
		float span = Math.max(0.05f, hi - lo);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = image.getPixel(x, y);
				if (argb >>> 24 == 0) continue; // fully transparent
				float l = lightness(argb);
				float t = Math.clamp((l - lo) / span, 0f, 1f);
				// pixels of equal lightness share the middle of their rank range
				float rank = t;
				if (n > 1) {
					int first = firstAtLeast(sorted, l);
					int after = firstAtLeast(sorted, Math.nextUp(l));
					// first through after - 1 is the run of equal values. Example: n = 5 and
					// sorted 0.1, 0.2, 0.2, 0.2, 0.9 put l = 0.2 at (1 + 4 - 1) / 2 / 4 = 0.5.
					rank = (first + after - 1) / 2f / (n - 1);
				}
				// Values above 127 are stored as negative bytes; repaint masks them back with
				// 0xFF.
				byLight[y * w + x] = (byte) Math.round(t * 255f);
				byRank[y * w + x] = (byte) Math.round(rank * 255f);
			}
		}
		return new byte[][] {byLight, byRank};
	}

	/**
	 * Replaces the colour of every opaque pixel with the faction's colour for its shading value,
	 * keeping the alpha.
	 */
	static void repaint(NativeImage image, byte[] byLight, byte[] byRank, Faction faction) {
		int w = image.getWidth();
		int h = image.getHeight();
		// Only PORCELAIN places colours by rank. Both arrays must match this image's size.
		byte[] place = faction.byRank ? byRank : byLight;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = image.getPixel(x, y);
				if (argb >>> 24 == 0) continue;
				// Alpha comes from the pixel and RGB from the faction's steps; the & 0xFF turns
				// the signed byte back into 0 to 255.
				image.setPixel(x, y, (argb & 0xFF_000000) | faction.steps[place[y * w + x] & 0xFF]);
			}
		}
	}

	/** Index of the first value not less than {@code v} (lower bound). */
	private static int firstAtLeast(float[] sorted, float v) {
		int a = 0;
		int b = sorted.length;
		while (a < b) {
			// The unsigned shift keeps a + b from turning negative on overflow.
			int m = (a + b) >>> 1;
			if (sorted[m] < v) {
				a = m + 1;
			} else {
				b = m;
			}
		}
		return a;
	}

	/** Luma of a pixel with the NTSC weights, 0..1. */
	private static float lightness(int argb) {
		// The weights sum to 1, so white gives 1 and black gives 0.
		return (0.30f * ((argb >> 16) & 0xFF) + 0.59f * ((argb >> 8) & 0xFF) + 0.11f * (argb & 0xFF)) / 255f;
	}

	private static int gradient(Faction faction, float t) {
		float[] stops = faction.stops;
		int k = 1;
		while (k < stops.length - 1 && t > stops[k]) k++;
		// k is the first stop at or above t, capped at the last segment. Example: COMPLEAT at t =
		// 0.25 gives k = 2 and f = (0.25 - 0.18) / (0.32 - 0.18) = 0.5.
		float f = (t - stops[k - 1]) / (stops[k] - stops[k - 1]);
		int a = faction.colours[k - 1];
		int b = faction.colours[k];
		int out = 0;
		// Red, green and blue are interpolated separately; the result has zero alpha, which
		// repaint replaces.
		for (int shift = 16; shift >= 0; shift -= 8) {
			int ca = (a >> shift) & 0xFF;
			int cb = (b >> shift) & 0xFF;
			out |= Math.round(ca + (cb - ca) * Math.clamp(f, 0f, 1f)) << shift;
		}
		return out;
	}
}
