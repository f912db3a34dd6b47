// Stand-in for Minecraft's SoundInstance: plain, only what the mod calls. A sound to play: what, where, how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
	SoundEvent getSound();

	SoundSource getSource();

	enum Attenuation {
		NONE, LINEAR
	}
}
