// Stand-in for Mojang's DynamicOps: plain; NBT (NbtOps) is the only format in the stand-in.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
