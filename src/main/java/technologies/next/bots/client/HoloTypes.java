package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.Field;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

/**
 * Custom render types for the holo drawing.
 *
 * Every type is a position-colour quad pipeline built on the debug-filled snippet, without culling, with a
 * GREATER_THAN_OR_EQUAL depth test, and with an order-independent-transparency pipeline set attached.
 * Each type falls back to a vanilla render type when the system property {@code vectoritems.vanillaHolo}
 * is set or when building the pipeline fails.
 */
public final class HoloTypes {
	private HoloTypes() {}

	/** Reads a snippet constant from {@link RenderPipelines} by reflection. */
	static RenderPipeline.Snippet snippet(String name) throws ReflectiveOperationException {
		// getDeclaredField only sees fields declared on RenderPipelines itself, and get(null)
		// works only for a static field. A missing name throws here, and make turns that into its
		// fallback.
		Field f = RenderPipelines.class.getDeclaredField(name);
		f.setAccessible(true);
		return (RenderPipeline.Snippet) f.get(null);
	}

	private static RenderType make(String name, BlendFunction blend, boolean depthWrite, RenderType fallback) {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case. The
		// types are cached after the first call, so setting the property later has no effect.
		if (Boolean.getBoolean("vectoritems.vanillaHolo")) return fallback;   // opt-out: use the vanilla type
		try {
			RenderPipeline pipe = RenderPipeline.builder(snippet("DEBUG_FILLED_SNIPPET"))
					.withLocation(Identifier.fromNamespaceAndPath("vectorbots", "pipeline/" + name))
					.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
					.withPrimitiveTopology(PrimitiveTopology.QUADS)
					.withCull(false)
					.withColorTargetState(new ColorTargetState(blend))
					.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
					.build();
			// Order-independent-transparency pipeline; additive (LIGHTNING) blends get the OIT_ADDITIVE define.
			RenderPipeline.Builder oitBuilder = RenderPipeline.builder(snippet("OIT_DEBUG_FILLED_SNIPPET"));
			// The check is by identity: only LIGHTNING gets the additive define, and TRANSLUCENT
			// builds the plain OIT variant.
			if (blend == BlendFunction.LIGHTNING) {
				oitBuilder = oitBuilder.withShaderDefine("OIT_ADDITIVE");
			}
			OitPipelineSet oit = OitPipelineSet.builder("vectoritems_" + name, oitBuilder).build();
			return RenderType.create("vectoritems_" + name,
					RenderSetup.builder(pipe).setOitPipelines(oit).sortOnUpload().createRenderSetup());
		} catch (Throwable t) {
			LoggerFactory.getLogger("vectorbots").warn("holo pipeline {} failed, using vanilla: {}", name, t.toString());
			return fallback;
		}
	}

	private static RenderType glass;
	private static RenderType glow;
	private static RenderType card;

	/** Translucent blend without depth write; falls back to vanilla {@code debugQuads}. */
	public static RenderType glass() {
		// The result of make is cached even when it is the fallback, so a failed build is never
		// retried.
		if (glass == null) {
			glass = make("holo_glass", BlendFunction.TRANSLUCENT, false, RenderTypes.debugQuads());
		}
		return glass;
	}

	/** Additive (LIGHTNING) blend without depth write; falls back to vanilla {@code lightning}. */
	public static RenderType glow() {
		if (glow == null) {
			glow = make("holo_glow", BlendFunction.LIGHTNING, false, RenderTypes.lightning());
		}
		return glow;
	}

	/** Additive (LIGHTNING) blend with depth write; falls back to vanilla {@code lightning}. */
	public static RenderType card() {
		if (card == null) {
			card = make("holo_card", BlendFunction.LIGHTNING, true, RenderTypes.lightning());
		}
		return card;
	}

	/** Routes a finished immediate-mode buffer to the render type its geometry needs. Lines go to vanilla
	 *  linesTranslucent, textured quads to vanilla text, everything else to the holo types. */
	static RenderType forImmediate(BufferBuilder builder) {
		// Line topologies are checked first, so line buffers never reach the textured or holo
		// branches.
		if (builder.topo == PrimitiveTopology.LINES
				|| builder.topo == PrimitiveTopology.DEBUG_LINES
				|| builder.topo == PrimitiveTopology.DEBUG_LINE_STRIP) {
			return RenderTypes.linesTranslucent();
		}
		// Both a texture and a format carrying UVs are needed. A texture with POSITION_COLOR falls
		// through to the holo types.
		if (builder.state.tex() != null
				&& (builder.format == DefaultVertexFormat.POSITION_TEX_COLOR
					|| builder.format == DefaultVertexFormat.POSITION_TEX)) {
			return RenderTypes.text(builder.state.tex());
		}
		return builder.state.additive() ? glow() : glass();
	}
}
