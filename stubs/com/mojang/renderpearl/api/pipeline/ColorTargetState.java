// Stand-in for Mojang's renderpearl ColorTargetState: plain, only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

import org.jetbrains.annotations.Nullable;

public record ColorTargetState(@Nullable BlendFunction blendFunction) {
}
