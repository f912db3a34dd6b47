// Stand-in for Minecraft's older GuiGraphics: plain, only what the mod calls (the mod's own HudRenderCallback
// only passes it along; the mod draws through its client.GuiGraphics wrapper over GuiGraphicsExtractor).
package net.minecraft.client.gui;

public class GuiGraphics {
}
