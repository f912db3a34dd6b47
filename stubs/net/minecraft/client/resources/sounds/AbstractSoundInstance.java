// Stand-in for Minecraft's AbstractSoundInstance: plain, only what the mod calls. The plain fields of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
	protected final SoundEvent sound;
	protected final SoundSource source;
	protected float volume = 1.0F, pitch = 1.0F;
	protected double x, y, z;
	protected boolean looping;
	protected int delay;
	protected Attenuation attenuation = Attenuation.LINEAR;

	protected AbstractSoundInstance(SoundEvent sound, SoundSource source) {
		this.sound = sound;
		this.source = source;
	}

	/**
	 * Gives the event itself, while Minecraft's getSound gives the Sound resolved from the event.
	 */
	@Override
	public SoundEvent getSound() { return sound; }

	@Override
	public SoundSource getSource() { return source; }

	@Override
	public String toString() { return sound + " " + source + " at " + x + " " + y + " " + z + " volume " + volume + " pitch " + pitch; }
}
