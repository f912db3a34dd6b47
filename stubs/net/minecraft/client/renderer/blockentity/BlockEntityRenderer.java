// Stand-in for Minecraft's BlockEntityRenderer: plain, only what the mod calls (extract a block entity into a render state,
// submit the state).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
	S createRenderState();

	default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPosition,
			ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
		BlockPos pos = blockEntity.getBlockPos();
		Level level = blockEntity.getLevel();
		state.lightCoords = level == null ? LightTexture.FULL_BRIGHT
				: LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
	}

	/** Draws the state; the pose is at the block's corner relative to the camera. */
	void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);
}
