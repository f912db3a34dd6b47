// Stand-in for Minecraft's EntityDataSerializer: plain, only what the mod calls (values are copied
// in-process, so a serializer only names the value type).
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
	EntityDataSerializer() {}
}
