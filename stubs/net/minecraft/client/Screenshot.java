// Stand-in for Minecraft's Screenshot: plain, only what the mod calls. Nothing is drawn to pixels in the
// stand-in, so the file written is a blank image of the render target's size.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.network.chat.Component;

public final class Screenshot {
	private Screenshot() {}

	public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
		grab(gameDirectory, name, target, 1, messages);
	}

	/** Writes screenshots/<name> under the game directory and reports it to messages. */
	public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> messages) {
		File dir = new File(gameDirectory, "screenshots");
		File file = new File(dir, name);
		int k = Math.max(1, downscale);
		try {
			dir.mkdirs();
			ImageIO.write(new BufferedImage(Math.max(1, target.width / k), Math.max(1, target.height / k), BufferedImage.TYPE_INT_RGB), "png", file);
			messages.accept(Component.translatable("screenshot.success", file.getName()));
		} catch (IOException e) {
			messages.accept(Component.translatable("screenshot.failure", e.getMessage()));
		}
	}
}
