// Stand-in for Mojang's InputConstants: plain, only what the mod calls. Keys are (type, code); the
// keyboard keys held down are kept here (the console's key lines press them).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
	public static final int KEY_F = GLFW.GLFW_KEY_F;
	public static final int KEY_G = GLFW.GLFW_KEY_G;
	public static final int KEY_H = GLFW.GLFW_KEY_H;
	public static final int KEY_R = GLFW.GLFW_KEY_R;
	public static final int KEY_V = GLFW.GLFW_KEY_V;
	public static final int KEY_Y = GLFW.GLFW_KEY_Y;
	public static final int KEY_Z = GLFW.GLFW_KEY_Z;
	public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
	public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);
	private static final Set<Integer> DOWN = new HashSet<>();

	private InputConstants() {}

	/** The key a KeyMapping's saveString names ("keyboard.82", "mouse.0"); UNKNOWN when unreadable. */
	public static Key getKey(String name) {
		int dot = name.lastIndexOf('.');
		try {
			return Type.valueOf(name.substring(0, dot).toUpperCase(Locale.ROOT)).getOrCreate(Integer.parseInt(name.substring(dot + 1)));
		} catch (RuntimeException e) {
			return UNKNOWN;
		}
	}

	/** Whether the keyboard key with this code is held down. */
	public static boolean isKeyDown(int code) {
		return DOWN.contains(code);
	}

	/** The stand-in's keyboard: a key goes down or up. */
	public static void setKeyDown(int code, boolean down) {
		if (down) DOWN.add(code);
		else DOWN.remove(code);
	}

	public enum Type {
		KEYBOARD, MOUSE;

		private final Map<Integer, Key> keys = new HashMap<>();

		public Key getOrCreate(int code) {
			return keys.computeIfAbsent(code, c -> new Key(this, c));
		}
	}

	public static final class Key {
		private final Type type;
		private final int value;

		private Key(Type type, int value) {
			this.type = type;
			this.value = value;
		}

		public Type getType() { return type; }

		public int getValue() { return value; }

		public String getName() { return type.name().toLowerCase(Locale.ROOT) + "." + value; }

		@Override
		public String toString() { return getName(); }
	}
}
