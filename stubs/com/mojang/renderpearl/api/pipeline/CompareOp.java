// Stand-in for Mojang's renderpearl CompareOp: plain, only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL }
