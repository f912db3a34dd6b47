// Stand-in for Minecraft's AttributeInstance: plain, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
	private final Holder<Attribute> attribute;
	private double baseValue;
	private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

	public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
		this.attribute = attribute;
		this.baseValue = baseValue;
	}

	public Holder<Attribute> getAttribute() {
		return attribute;
	}

	public double getBaseValue() {
		return baseValue;
	}

	public void setBaseValue(double v) {
		baseValue = v;
	}

	public void addTransientModifier(AttributeModifier m) {
		if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
	}

	public boolean hasModifier(Identifier id) {
		return modifiers.containsKey(id);
	}

	public boolean removeModifier(Identifier id) {
		return modifiers.remove(id) != null;
	}

	/**
	 * Only two operations exist in this stub; Minecraft also applies ADD_MULTIPLIED_BASE between
	 * these and caches the computed value.
	 */
	public double getValue() {
		double v = baseValue;
		for (AttributeModifier m : modifiers.values())
			if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
		for (AttributeModifier m : modifiers.values())
			if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) v *= 1.0 + m.amount();
		return attribute.value().sanitizeValue(v);
	}
}
