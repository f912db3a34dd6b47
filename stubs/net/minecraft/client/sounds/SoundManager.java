// Stand-in for Minecraft's SoundManager: plain, only what the mod calls. There is no audio: a sound played
// is recorded (the last 256) and is active while it plays: a tickable sound until it stops, any other one
// until the end of the client tick it was played in.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	private final List<SoundInstance> active = new ArrayList<>();
	private final List<SoundInstance> played = new ArrayList<>();

	public void play(SoundInstance sound) {
		played.add(sound);
		if (played.size() > 256) played.remove(0);
		active.add(sound);
	}

	public boolean isActive(SoundInstance sound) {
		return active.contains(sound);
	}

	/** End of a client tick: tickable sounds tick (and go when stopped), the others have played. */
	public void tick() {
		for (SoundInstance s : List.copyOf(active)) {
			if (s instanceof AbstractTickableSoundInstance t && !t.isStopped()) t.tick();
			if (!(s instanceof AbstractTickableSoundInstance t) || t.isStopped()) active.remove(s);
		}
	}

	public void stopAll() {
		active.clear();
	}

	/** The sounds played, oldest first. */
	public List<SoundInstance> played() {
		return played;
	}
}
