// Stand-in for Minecraft's ModelFeatureRenderer: plain, only what the mod calls (its CrumblingOverlay, the block-breaking
// progress a block entity is drawn with; the stand-in draws none).
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
	private ModelFeatureRenderer() {}

	public record CrumblingOverlay() {
	}
}
