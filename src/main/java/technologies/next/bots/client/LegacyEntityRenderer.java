package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.slf4j.LoggerFactory;

/**
 * Bridge from the split extract/submit entity renderer to a single legacy {@code render} call:
 * the entity and partial tick are captured during extraction, and in {@code submit} a
 * {@link MultiBufferSource} is opened over the collector and handed to {@link #render}.
 * Same shape as {@link LegacyBER}.
 */
public abstract class LegacyEntityRenderer<T extends Entity> extends EntityRenderer<T, LegacyEntityRenderer.State<T>> {

	public static class State<T> extends EntityRenderState {
		public T e;
		public float td;
	}

	protected LegacyEntityRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public State<T> createRenderState() {
		return new State<>();
	}

	@Override
	public void extractRenderState(T entity, State<T> state, float tickDelta) {
		// The super call fills lightCoords, which submit passes on as the light value.
		super.extractRenderState(entity, state, tickDelta);
		state.e = entity;
		state.td = tickDelta;
	}

	@Override
	public void submit(State<T> state, PoseStack pose, SubmitNodeCollector submitNodeCollector,
			CameraRenderState camera) {
		T entity = state.e;
		// The entity is null until extraction has filled this state.
		if (entity == null) return;
		MultiBufferSource bufferSource = MultiBufferSource.open(submitNodeCollector, camera);
		pose.pushPose();
		try {
			// Yaw is read from the entity at submit time, using the partial tick captured at
			// extraction.
			render(entity, entity.getYRot(state.td), state.td, pose, bufferSource, state.lightCoords);
		} catch (RuntimeException t) {
			// Only the first failure is logged.
			if (!warned) {
				warned = true;
				LoggerFactory.getLogger("vectorbots")
						.warn("renderer {} failed: {}", getClass().getSimpleName(), t.toString(), t);
			}
		} finally {
			pose.popPose();
			bufferSource.close();
		}
	}

	/**
	 * This flag is static and shared by all subclasses of this class, separately from the flag in
	 * LegacyBER.
	 */
	private static boolean warned;

	/** Draws in the entity's render space (origin at the entity position). */
	public abstract void render(T entity, float yaw, float tickDelta, PoseStack pose,
			MultiBufferSource bufferSource, int light);

	/**
	 * Returns null unless a subclass overrides it.
	 */
	public Identifier getTextureLocation(T entity) {
		return null;
	}
}
