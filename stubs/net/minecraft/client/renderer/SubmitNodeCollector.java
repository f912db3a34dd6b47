// Stand-in for Minecraft's SubmitNodeCollector: plain, only what the mod calls. It records every submission of a frame
// (who submitted it, render type, vertices, quads, lines, model boxes, text) and replays the deferred geometry when
// the frame is drawn (render()).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

public class SubmitNodeCollector {
	@FunctionalInterface
	public interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer consumer);
	}

	/** One drawn submission: its owner (renderer class), render type (null for text), recorded vertices, model boxes and text. */
	public record Submit(String owner, RenderType renderType, VertexRecorder vertices, int boxes, String text) {
		public int quads() { return renderType == null || renderType.primitiveTopology().isLines() ? 0 : vertices.count() / 4; }

		public int lines() { return renderType != null && renderType.primitiveTopology().isLines() ? vertices.count() / 2 : 0; }
	}

	private record Pending(String owner, RenderType type, PoseStack.Pose pose, CustomGeometryRenderer renderer) {}

	private final List<Pending> pending = new ArrayList<>();
	private final List<Submit> drawn = new ArrayList<>();
	private String owner = "level";

	/** The name submissions are recorded under from now on (a renderer's class); returns the previous one. */
	public String owner(Object who) {
		String prev = owner;
		owner = who instanceof String s ? s : nameOf(who);
		return prev;
	}

	/** The class name of a renderer or listener without its package (a lambda counts as the class that wrote it). */
	public static String nameOf(Object o) {
		String n = o.getClass().getName();
		n = n.substring(n.lastIndexOf('.') + 1);
		int l = n.indexOf("$$Lambda");
		return l >= 0 ? n.substring(0, l) : n;
	}

	public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
		pending.add(new Pending(owner, renderType, poseStack.last().copy(), renderer));
	}

	/** A model part (with its children) in the given pose, recorded at once (the part's pose may change after). */
	public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay) {
		VertexRecorder rec = new VertexRecorder();
		int boxes = part.render(poseStack, rec, light, overlay);
		drawn.add(new Submit(owner, renderType, rec, boxes, null));
	}

	public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode,
			int light, int color, int background, int outline) {
		VertexRecorder rec = new VertexRecorder();
		rec.addVertex(poseStack.last().pose(), x, y, 0).setColor(color).setLight(light);
		drawn.add(new Submit(owner, null, rec, 0, text.text()));
	}

	/** Draws the deferred submissions (replays their geometry into recorders). */
	public void render() {
		for (Pending p : pending) {
			VertexRecorder rec = new VertexRecorder();
			p.renderer.render(p.pose, rec);
			drawn.add(new Submit(p.owner, p.type, rec, 0, null));
		}
		pending.clear();
	}

	public List<Submit> submits() { return drawn; }

	/** Per owner: boxes, quads, lines and vertices drawn (with the number of render types); then each text drawn in the world. */
	public List<String> report() {
		Map<String, int[]> per = new LinkedHashMap<>();
		Map<String, List<RenderType>> types = new LinkedHashMap<>();
		List<String> out = new ArrayList<>();
		for (Submit s : drawn) {
			if (s.text != null) continue;
			int[] c = per.computeIfAbsent(s.owner, k -> new int[4]);
			c[0] += s.boxes;
			c[1] += s.quads();
			c[2] += s.lines();
			c[3] += s.vertices.count();
			List<RenderType> t = types.computeIfAbsent(s.owner, k -> new ArrayList<>());
			if (!t.contains(s.renderType)) t.add(s.renderType);
		}
		per.forEach((k, c) -> out.add(k + " boxes=" + c[0] + " quads=" + c[1] + " lines=" + c[2] + " vertices=" + c[3] + " types=" + types.get(k).size()));
		for (Submit s : drawn)
			if (s.text != null) out.add("text " + s.owner + ": " + s.text);
		return out;
	}

	/** A vertex consumer that keeps every vertex (position, color, uv, overlay, light, normal). */
	public static final class VertexRecorder implements VertexConsumer {
		private static final int W = 12;
		private float[] data = new float[W * 16];
		private int count;

		public int count() { return count; }

		/** Vertex i's position (after the pose it was added with). */
		public Vector3f position(int i) { return new Vector3f(data[i * W], data[i * W + 1], data[i * W + 2]); }

		/** Vertex i's texture u and v. */
		public float[] uv(int i) { return new float[] {data[i * W + 4], data[i * W + 5]}; }

		private VertexConsumer set(int at, float v) {
			if (count > 0) data[(count - 1) * W + at] = v;
			return this;
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			if ((count + 1) * W > data.length) data = java.util.Arrays.copyOf(data, data.length * 2);
			int o = count++ * W;
			data[o] = x;
			data[o + 1] = y;
			data[o + 2] = z;
			data[o + 3] = Float.intBitsToFloat(-1);
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) { return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF); }

		@Override
		public VertexConsumer setColor(int argb) { return set(3, Float.intBitsToFloat(argb)); }

		@Override
		public VertexConsumer setUv(float u, float v) { set(4, u); return set(5, v); }

		@Override
		public VertexConsumer setUv1(int u, int v) { return set(6, Float.intBitsToFloat(u & 0xFFFF | v << 16)); }

		@Override
		public VertexConsumer setUv2(int u, int v) { return set(7, Float.intBitsToFloat(u & 0xFFFF | v << 16)); }

		@Override
		public VertexConsumer setNormal(float x, float y, float z) { set(8, x); set(9, y); return set(10, z); }

		@Override
		public VertexConsumer setLineWidth(float width) { return set(11, width); }
	}
}
