// Stand-in for Mojang's renderpearl DepthStencilState: plain, only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
