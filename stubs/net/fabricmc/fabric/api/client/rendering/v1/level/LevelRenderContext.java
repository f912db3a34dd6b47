// Stand-in for Fabric's LevelRenderContext: plain, only what the mod calls (what a level-render listener gets).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
	LevelRenderState levelState();

	PoseStack poseStack();

	SubmitNodeCollector submitNodeCollector();
}
