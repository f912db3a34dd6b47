// Stand-in for Minecraft's AttributeSupplier: plain, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
	final Map<Holder<Attribute>, Double> base;

	AttributeSupplier(Map<Holder<Attribute>, Double> base) {
		this.base = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(base));
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final Map<Holder<Attribute>, Double> base = new LinkedHashMap<>();

		public Builder add(Holder<Attribute> attribute) {
			return add(attribute, attribute.value().getDefaultValue());
		}

		public Builder add(Holder<Attribute> attribute, double value) {
			base.put(attribute, value);
			return this;
		}

		/**
		 * Unlike Minecraft's builder, which refuses changes after build, this builder can still be
		 * added to, and those additions leave already built suppliers unchanged.
		 */
		public AttributeSupplier build() {
			return new AttributeSupplier(base);
		}
	}
}
