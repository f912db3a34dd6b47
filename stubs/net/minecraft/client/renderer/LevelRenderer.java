// Stand-in for Minecraft's LevelRenderer: plain, only what the mod calls. Collects one frame of the level: the
// COLLECT_SUBMITS listeners, the fluids, every entity in view through its renderer, every block entity in view through
// its block entity renderer. Positions are drawn relative to the camera.
package net.minecraft.client.renderer;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
	private static final int BLOCK_ENTITY_RANGE = 64, FLUID_RANGE = 32;
	private static final Identifier WATER = Identifier.fromNamespaceAndPath("minecraft", "textures/block/water_still.png");
	private final Minecraft minecraft;
	private final FluidRenderer fluidRenderer = new FluidRenderer();
	private int renderedEntities, entityCount;

	public LevelRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	private record Context(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) implements LevelRenderContext {}

	/** Entities drawn in the last frame / entities in the level. */
	public String getEntityStatistics() { return "E: " + renderedEntities + "/" + entityCount; }

	public void renderLevel(ClientLevel level, Camera camera, LevelRenderState state, Frustum frustum, SubmitNodeCollector out, float pt) {
		CameraRenderState cam = state.cameraRenderState;
		Vec3 c = cam.pos;
		String prev = out.owner("level");
		LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new Context(state, new PoseStack(), out));
		// The block grid gives only fluids here: solid blocks are not drawn at all, unlike the
		// game, which builds and draws the terrain of every visible section.
		submitFluids(level, c, frustum, out);
		EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
		renderedEntities = entityCount = 0;
		for (Entity e : level.entitiesForRendering()) {
			entityCount++;
			if (e == camera.getEntity() && !camera.isDetached()) continue;
			if (submitEntity(dispatcher.getRenderer(e), e, frustum, c, pt, out, cam)) renderedEntities++;
		}
		for (BlockEntity be : level.blockEntitiesIn((int) c.x - BLOCK_ENTITY_RANGE, (int) c.z - BLOCK_ENTITY_RANGE, (int) c.x + BLOCK_ENTITY_RANGE,
				(int) c.z + BLOCK_ENTITY_RANGE).values())
			submitBlockEntity(be, frustum, c, pt, out, cam);
		out.owner(prev);
	}

	private static <T extends Entity, S extends EntityRenderState> boolean submitEntity(EntityRenderer<T, S> renderer, Entity entity, Frustum frustum, Vec3 c,
			float pt, SubmitNodeCollector out, CameraRenderState cam) {
		@SuppressWarnings("unchecked")
		T e = (T) entity;
		if (renderer == null || !renderer.shouldRender(e, frustum, c.x, c.y, c.z, pt)) return false;
		S st = renderer.createRenderState(e, pt);
		PoseStack ps = new PoseStack();
		ps.translate(st.x - c.x, st.y - c.y, st.z - c.z);
		out.owner(renderer);
		renderer.submit(st, ps, out, cam);
		return true;
	}

	private static <T extends BlockEntity> void submitBlockEntity(T be, Frustum frustum, Vec3 c, float pt, SubmitNodeCollector out, CameraRenderState cam) {
		BlockEntityRenderer<T, BlockEntityRenderState> r = BlockEntityRenderers.get(be.getType());
		BlockPos p = be.getBlockPos();
		if (r == null || !frustum.isVisible(new AABB(p).inflate(1.0))) return;
		BlockEntityRenderState st = r.createRenderState();
		r.extractRenderState(be, st, pt, c, null);
		PoseStack ps = new PoseStack();
		ps.translate(p.getX() - c.x, p.getY() - c.y, p.getZ() - c.z);
		out.owner(r);
		r.submit(st, ps, out, cam);
	}

	/** Fluid blocks that were placed near the camera, drawn by the fluid renderer. */
	private void submitFluids(ClientLevel level, Vec3 c, Frustum frustum, SubmitNodeCollector out) {
		BlockPos at = BlockPos.containing(c);
		Map<BlockPos, BlockState> blocks = level.blocksIn(at.offset(-FLUID_RANGE, -FLUID_RANGE, -FLUID_RANGE), at.offset(FLUID_RANGE, FLUID_RANGE, FLUID_RANGE));
		BlockAndTintGetter view = level;
		out.owner(fluidRenderer);
		blocks.forEach((p, s) -> {
			if (s.getFluidState().isEmpty() || !frustum.isVisible(new AABB(p))) return;
			float x = (float) (p.getX() - c.x), y = (float) (p.getY() - c.y), z = (float) (p.getZ() - c.z);
			// Every fluid, lava included, is drawn with the still-water texture in this stub,
			// unlike the game, which uses each fluid's own sprites.
			out.submitCustomGeometry(new PoseStack(), RenderTypes.entityTranslucent(WATER),
					(pose, vc) -> fluidRenderer.tesselate(view, p, vc, s.getFluidState(), x, y, z));
		});
		out.owner("level");
	}
}
