// Stand-in for Minecraft's FluidRenderer: plain, only what the mod calls. Draws a fluid block's surface (top quad when no
// fluid is above, one side quad per neighbour without fluid) with the light of getLightCoords.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
	private static final float SURFACE = 0.9f;

	/** Emits the fluid's faces at pos (block-relative coordinates offset by x, y, z); returns the number of quads. */
	public int tesselate(BlockAndTintGetter level, BlockPos pos, VertexConsumer vc, FluidState fluid, float x, float y, float z) {
		int light = getLightCoords(level, pos);
		int quads = 0;
		boolean covered = !level.getFluidState(pos.above()).isEmpty();
		float top = covered ? 1 : SURFACE;
		if (!covered) {
			quad(vc, light, x, y + top, z, x, y + top, z + 1, x + 1, y + top, z + 1, x + 1, y + top, z, 0, 1, 0);
			quads++;
		}
		for (Direction d : Direction.values()) {
			if (d.getAxis() == Direction.Axis.Y || !level.getFluidState(pos.relative(d)).isEmpty()) continue;
			float x0 = x + (d == Direction.EAST ? 1 : 0), z0 = z + (d == Direction.SOUTH ? 1 : 0);
			float x1 = x0 + (d.getAxis() == Direction.Axis.Z ? 1 : 0), z1 = z0 + (d.getAxis() == Direction.Axis.X ? 1 : 0);
			quad(vc, light, x0, y, z0, x0, y + top, z0, x1, y + top, z1, x1, y, z1, d.getStepX(), 0, d.getStepZ());
			quads++;
		}
		return quads;
	}

	private static void quad(VertexConsumer vc, int light, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz,
			float dx, float dy, float dz, float nx, float ny, float nz) {
		vc.addVertex(ax, ay, az).setColor(0xB03F76E4).setUv(0, 0).setLight(light).setNormal(nx, ny, nz);
		vc.addVertex(bx, by, bz).setColor(0xB03F76E4).setUv(0, 1).setLight(light).setNormal(nx, ny, nz);
		vc.addVertex(cx, cy, cz).setColor(0xB03F76E4).setUv(1, 1).setLight(light).setNormal(nx, ny, nz);
		vc.addVertex(dx, dy, dz).setColor(0xB03F76E4).setUv(1, 0).setLight(light).setNormal(nx, ny, nz);
	}

	/** The brighter of the fluid block's light and the light above it. */
	private int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
		BlockPos up = pos.above();
		return LightTexture.pack(Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.BLOCK, up)),
				Math.max(level.getBrightness(LightLayer.SKY, pos), level.getBrightness(LightLayer.SKY, up)));
	}
}
