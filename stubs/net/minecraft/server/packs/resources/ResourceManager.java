// Stand-in for Minecraft's ResourceManager: plain, only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

/** Resources by id, read from assets/<namespace>/<path> on the class path. */
public interface ResourceManager {
	Resource getResourceOrThrow(Identifier id) throws IOException;

	static ResourceManager ofClassLoader(ClassLoader loader) {
		return id -> {
			String name = "assets/" + id.getNamespace() + "/" + id.getPath();
			if (loader.getResource(name) == null) throw new FileNotFoundException(id.toString());
			return new Resource(() -> {
				InputStream in = loader.getResourceAsStream(name);
				if (in == null) throw new FileNotFoundException(id.toString());
				return in;
			});
		};
	}
}
