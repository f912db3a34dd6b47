// Stand-in for Minecraft's DataComponentGetter: plain, only what the mod calls.
package net.minecraft.core.component;

public interface DataComponentGetter {
	<T> T get(DataComponentType<? extends T> type);
}
