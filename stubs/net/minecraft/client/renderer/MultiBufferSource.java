// Stand-in for Minecraft's MultiBufferSource: plain, only what the mod calls (one vertex consumer per render type).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
	VertexConsumer getBuffer(RenderType renderType);
}
