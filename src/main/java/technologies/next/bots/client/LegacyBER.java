package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Bridge from the split extract/submit block entity renderer to a single legacy {@code render} call:
 * the block entity and partial tick are captured during extraction, and in {@code submit} a
 * {@link MultiBufferSource} is opened over the collector and handed to {@link #render}.
 */
public abstract class LegacyBER<T extends BlockEntity>
		implements BlockEntityRenderer<T, LegacyBER.State<T>> {

	/** Holds the block entity and partial tick captured at extraction for the later submit. */
	public static class State<T> extends BlockEntityRenderState {
		T blockEntity;
		float tickDelta;
	}

	@Override
	public State<T> createRenderState() {
		return new State<>();
	}

	@Override
	public void extractRenderState(T blockEntity, State<T> state, float tickDelta,
			Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		BlockEntityRenderer.super.extractRenderState(blockEntity, state, tickDelta, cameraPosition, crumblingOverlay);
		// submit reads these fields, so it relies on extraction having run on the same state
		// first.
		state.blockEntity = blockEntity;
		state.tickDelta = tickDelta;
	}

	@Override
	public void submit(State<T> state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		T be = state.blockEntity;
		// A block entity without a level is skipped before any buffer is opened, so nothing needs
		// closing.
		if (be == null || be.getLevel() == null || RemoteClient.hides(be)) return; // the piloted unit is not drawn
		MultiBufferSource bufferSource = MultiBufferSource.open(collector, camera);
		// Pushing here and popping in finally keeps the caller's pose stack balanced even when
		// render throws.
		pose.pushPose();
		try {
			// lightCoords was filled by the super call during extraction; the overlay is always
			// NO_OVERLAY.
			render(be, state.tickDelta, pose, bufferSource, state.lightCoords, OverlayTexture.NO_OVERLAY);
		} catch (RuntimeException t) {
			// Only the first failure is logged.
			if (!warned) {
				warned = true;
				LoggerFactory.getLogger("vectorbots")
						.warn("BER {} failed: {}", getClass().getSimpleName(), t.toString(), t);
			}
		} finally {
			pose.popPose();
			// The buffer source is closed after the pop and also after a failed render.
			bufferSource.close();
		}
	}

	/**
	 * This flag is static, so it is shared by every LegacyBER subclass: one logged failure
	 * silences all of them.
	 */
	private static boolean warned;

	/** Draws the block entity in the legacy renderer's signature. */
	public abstract void render(T blockEntity, float tickDelta, PoseStack pose, MultiBufferSource bufferSource,
			int lightCoords, int overlayCoords);

	/**
	 * Always true, so the drawing may extend past the block's own bounding box.
	 */
	public boolean rendersOutsideBoundingBox(T blockEntity) {
		return true;
	}

	public boolean shouldRenderOffScreen() {
		return true;
	}
}
