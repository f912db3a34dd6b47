// Stand-in for Minecraft's Resource: plain, only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One resource file, opened on demand. */
public class Resource {
	private final IoSupplier stream;

	public Resource(IoSupplier stream) {
		this.stream = stream;
	}

	public InputStream open() throws IOException {
		return stream.get();
	}

	public BufferedReader openAsReader() throws IOException {
		return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
	}

	@FunctionalInterface
	public interface IoSupplier {
		InputStream get() throws IOException;
	}
}
