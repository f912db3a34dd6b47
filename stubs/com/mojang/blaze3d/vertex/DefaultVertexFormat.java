// Stand-in for Mojang's DefaultVertexFormat: plain, only what the mod calls (the formats the mod's builders name).
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * This stub defines only six formats; Mojang's POSITION format, for one, is not here.
 */
public final class DefaultVertexFormat {
	private DefaultVertexFormat() {}

	public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", "Position", "Color");
	public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", "Position", "UV0");
	public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", "Position", "UV0", "Color");
	public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", "Position", "Color", "UV0", "UV1", "UV2", "Normal");
	public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat("position_color_normal_line_width", "Position", "Color", "Normal", "LineWidth");
	public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap", "Position", "Color", "UV0", "UV2");
}
