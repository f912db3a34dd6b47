// Stand-in for Minecraft's EntityRenderState: plain, only what the mod calls (what a renderer extracted from an entity for one frame).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
	public EntityType<?> entityType;
	public double x, y, z;
	public boolean isInvisible;
	public int lightCoords = LightTexture.FULL_BRIGHT;
}
