// Stand-in for Minecraft's CubeDeformation: plain, only what the mod calls (how many pixels a box grows on each side).
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float grow) {
	public static final CubeDeformation NONE = new CubeDeformation(0);

	public CubeDeformation extend(float more) { return new CubeDeformation(grow + more); }
}
