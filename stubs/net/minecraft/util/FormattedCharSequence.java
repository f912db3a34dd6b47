// Stand-in for Minecraft's FormattedCharSequence: plain, only what the mod calls (the text to draw).
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
