// Stand-in for Minecraft's MapColor: the colour a block shows on a map (0xRRGGBB; 0 = none).
package net.minecraft.world.level.material;

public final class MapColor {
	public static final MapColor NONE = new MapColor(0);
	public static final MapColor STONE = new MapColor(0x707070);
	public static final MapColor DIRT = new MapColor(0x976D4D);
	public static final MapColor GRASS = new MapColor(0x7FB238);
	public static final MapColor WATER = new MapColor(0x4040FF);
	public static final MapColor PLANT = new MapColor(0x007C00);
	public static final MapColor WOOD = new MapColor(0x8F7748);
	public static final MapColor METAL = new MapColor(0xA7A7A7);

	public final int col;

	private MapColor(int col) {
		this.col = col;
	}
}
