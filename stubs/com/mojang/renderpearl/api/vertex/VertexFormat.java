// Stand-in for Mojang's renderpearl VertexFormat: plain, only what the mod calls (a named list of vertex elements).
package com.mojang.renderpearl.api.vertex;

import java.util.List;

public final class VertexFormat {
	private final String name;
	private final List<String> elements;

	public VertexFormat(String name, String... elements) {
		this.name = name;
		this.elements = List.of(elements);
	}

	@Override
	public String toString() { return name + elements; }
}
