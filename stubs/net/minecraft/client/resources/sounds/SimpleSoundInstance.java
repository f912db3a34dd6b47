// Stand-in for Minecraft's SimpleSoundInstance: plain, only what the mod calls. A sound played once.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
	public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
		super(sound, source);
		this.volume = volume;
		this.pitch = pitch;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** A GUI sound: heard the same wherever the listener is. */
	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
		SimpleSoundInstance s = new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, 0, 0, 0);
		s.attenuation = Attenuation.NONE;
		return s;
	}
}
