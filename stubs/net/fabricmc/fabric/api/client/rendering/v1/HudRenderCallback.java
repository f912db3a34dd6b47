// Stand-in for Fabric's HudRenderCallback: plain, only what the mod calls (called each frame after the HUD elements).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudRenderCallback {
	Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class, listeners -> (graphics, tracker) -> {
		for (HudRenderCallback l : listeners) l.onHudRender(graphics, tracker);
	});

	void onHudRender(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
