package technologies.next.bots;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Read in the game (Play.call): per renderer in the last frame its top vertex y, the sum of its vertex positions and its highest v; then the sounds the client played. */
public final class Drawn implements Supplier<String> {
	@Override
	public String get() {
		Minecraft mc = Minecraft.getInstance();
		Map<String, float[]> per = new TreeMap<>();
		for (SubmitNodeCollector.Submit s : mc.gameRenderer.lastFrame().submits()) {
			if (s.text() != null) continue;
			float[] a = per.computeIfAbsent(s.owner(), k -> new float[] {-1e9F, 0, 0});
			for (int i = 0; i < s.vertices().count(); i++) {
				var p = s.vertices().position(i);
				a[0] = Math.max(a[0], p.y);
				a[1] += p.x + p.y + p.z;
				a[2] = Math.max(a[2], s.vertices().uv(i)[1]);
			}
		}
		StringBuilder b = new StringBuilder();
		per.forEach((k, a) -> b.append(String.format("drawn %s top=%.3f sum=%.1f v=%.3f%n", k, a[0], a[1], a[2])));
		for (SoundInstance s : mc.getSoundManager().played()) b.append("heard ").append(s.getSound()).append('\n');
		return b.toString();
	}
}
