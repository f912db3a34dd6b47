// Stand-in for Minecraft's CreativeModeTab: plain, only what the mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
	private final Component title;
	private final DisplayItemsGenerator generator;

	CreativeModeTab(Builder b) {
		title = b.title;
		generator = b.generator;
	}

	/**
	 * Row and column are ignored here, unlike Minecraft's builder, which keeps them.
	 */
	public static Builder builder(Row row, int column) {
		return new Builder();
	}

	public Component getDisplayName() {
		return title;
	}

	/** Runs the tab's generator and returns the stacks it accepted, in order. */
	public List<ItemStack> getDisplayItems() {
		List<ItemStack> out = new ArrayList<>();
		// Duplicates are kept here; Minecraft throws when the same stack is added twice.
		generator.accept(new ItemDisplayParameters(), out::add);
		return out;
	}

	public enum Row { TOP }

	public static final class ItemDisplayParameters {
	}

	@FunctionalInterface
	public interface DisplayItemsGenerator {
		void accept(ItemDisplayParameters params, Output output);
	}

	@FunctionalInterface
	public interface Output {
		void accept(ItemStack stack);

		default void accept(ItemLike item) {
			accept(new ItemStack(item));
		}
	}

	public static class Builder {
		private Component title = Component.empty();
		private DisplayItemsGenerator generator = (p, o) -> {};

		public Builder title(Component title) {
			this.title = title;
			return this;
		}

		/** The stand-in shows no tab icons. */
		public Builder icon(Supplier<ItemStack> icon) {
			return this;
		}

		public Builder displayItems(DisplayItemsGenerator generator) {
			this.generator = generator;
			return this;
		}

		public CreativeModeTab build() {
			return new CreativeModeTab(this);
		}
	}
}
