// Stand-in for Fabric's HudElementRegistry: plain, only what the mod calls (HUD elements by id, drawn in order after the vanilla HUD).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
	private HudElementRegistry() {}

	private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

	public static void addLast(Identifier id, HudElement element) {
		if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element already added: " + id);
	}

	/** The elements in drawing order. */
	public static Map<Identifier, HudElement> elements() { return Collections.unmodifiableMap(ELEMENTS); }
}
