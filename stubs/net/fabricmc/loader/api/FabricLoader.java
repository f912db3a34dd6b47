// Stand-in for the Fabric loader's FabricLoader: the mods found on the class path and the config directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
	private static FabricLoader instance = new FabricLoader(Path.of("run"), Map.of());

	private final Path gameDir;
	private final Map<String, ModContainer> mods;

	private FabricLoader(Path gameDir, Map<String, ModContainer> mods) {
		this.gameDir = gameDir;
		this.mods = mods;
	}

	/** Set by the launcher once it has read every fabric.mod.json. */
	public static void setup(Path gameDir, Map<String, ModContainer> mods) {
		instance = new FabricLoader(gameDir, mods);
	}

	public static FabricLoader getInstance() {
		return instance;
	}

	public Path getGameDir() {
		return gameDir;
	}

	/** The game directory's config folder, made when first asked for (the game directory always holds one). */
	public Path getConfigDir() {
		try {
			return java.nio.file.Files.createDirectories(gameDir.resolve("config"));
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}
}
