// Stand-in for Minecraft's EntityRenderer: plain, only what the mod calls (cull test, extract the entity into a render
// state, submit the state).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	protected final EntityRenderDispatcher entityRenderDispatcher;
	protected float shadowRadius;
	protected float shadowStrength = 1.0F;

	protected EntityRenderer(EntityRendererProvider.Context context) {
		this.entityRenderDispatcher = context.getEntityRenderDispatcher();
	}

	public abstract S createRenderState();

	/** In range of the camera and its box (grown by half a block) inside the view. */
	public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
		return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(entity.getBoundingBox().inflate(0.5));
	}

	public final S createRenderState(T entity, float partialTick) {
		S state = createRenderState();
		extractRenderState(entity, state, partialTick);
		return state;
	}

	public void extractRenderState(T entity, S state, float partialTick) {
		state.entityType = entity.getType();
		Vec3 p = entity.getPosition(partialTick);
		state.x = p.x;
		state.y = p.y;
		state.z = p.z;
		state.isInvisible = entity.isInvisible();
		state.lightCoords = getPackedLightCoords(entity, partialTick);
	}

	/** Block and sky light at the entity's eyes. */
	protected int getPackedLightCoords(T entity, float partialTick) { return lightAt(entity, partialTick); }

	static int lightAt(Entity entity, float partialTick) {
		BlockPos at = BlockPos.containing(entity.getPosition(partialTick).add(0, entity.getEyeHeight(), 0));
		return LightTexture.pack(entity.level().getBrightness(LightLayer.BLOCK, at), entity.level().getBrightness(LightLayer.SKY, at));
	}

	/** Draws the state; the pose is at the entity's position relative to the camera. */
	public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
	}
}
