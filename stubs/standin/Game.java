// Stand-in for the game's own start (the Fabric loader's part and the server's): reads fabric.mod.json, runs the entrypoints, runs console lines.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Boots the game in one class loader: reads every fabric.mod.json into FabricLoader, creates a
 * server (with a client side on --client), runs the main entrypoints, loads data, creates a
 * player, runs the client entrypoints, then places the player and joins it to the client. Then
 * apply runs console lines and close shuts the game down, with the output captured when the game
 * is not interactive.
 */
public final class Game implements Function<String, String>, AutoCloseable {
	private final boolean interactive;
	private final Console console;
	private final MinecraftServer server;
	private String bootOutput = "";

	private Game(boolean interactive, MinecraftServer server, Console console) {
		this.interactive = interactive;
		this.server = server;
		this.console = console;
	}

	/** Called by the launcher inside the game's class loader. */
	public static Game start(String[] args, boolean interactive) {
		boolean client = List.of(args).contains("--client");
		ByteArrayOutputStream boot = new ByteArrayOutputStream();
		Map<String, List<String>> entrypoints = new LinkedHashMap<>();
		Game game = capture(interactive, boot, () -> {
			readMods(entrypoints);
			MinecraftServer server = client ? Client.createServer() : new MinecraftServer();
			for (String name : entrypoints.getOrDefault("main", List.of())) entrypoint(name, "main", ModInitializer.class).onInitialize();
			Data.load();
			ServerPlayer player = new ServerPlayer(server, server.overworld(), "Player");
			player.snapTo(0.5, 64, 0.5);
			Client side = null;
			if (client) {
				side = Client.create(server);
				for (String name : entrypoints.getOrDefault("client", List.of())) entrypoint(name, "client", ClientModInitializer.class).onInitializeClient();
			}
			server.getPlayerList().placeNewPlayer(player, server.overworld());
			if (side != null) side.join(player);
			return new Game(interactive, server, new Console(server, player, side));
		});
		game.bootOutput = boot.toString(StandardCharsets.UTF_8);
		return game;
	}

	/** Every fabric.mod.json on the class path: the mod list of FabricLoader and the entrypoints by kind. */
	private static void readMods(Map<String, List<String>> entrypoints) {
		Map<String, ModContainer> mods = new LinkedHashMap<>();
		try {
			Enumeration<URL> files = Game.class.getClassLoader().getResources("fabric.mod.json");
			while (files.hasMoreElements()) {
				try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
					JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
					String id = mod.get("id").getAsString();
					mods.put(id, new ModContainer(new ModMetadata(Version.parse(mod.get("version").getAsString()))));
					if (!mod.has("entrypoints")) continue;
					JsonObject points = mod.getAsJsonObject("entrypoints");
					for (String kind : points.keySet()) {
						// Each entrypoint must be a plain string here. Fabric also accepts an
						// object with a value and an adapter, and getAsString rejects that form.
						for (JsonElement e : points.getAsJsonArray(kind)) entrypoints.computeIfAbsent(kind, k -> new ArrayList<>()).add(e.getAsString());
					}
				}
			}
		} catch (IOException | VersionParsingException e) {
			throw new RuntimeException("Could not read fabric.mod.json: " + e.getMessage(), e);
		}
		FabricLoader.setup(Path.of(System.getProperty("standin.gameDir", "run")), mods);
	}

	private static <T> T entrypoint(String name, String kind, Class<T> type) {
		Class<?> c;
		try {
			// The whole string is taken as a class name, so Fabric's Class::member form is not
			// supported.
			c = Class.forName(name, true, Game.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			throw new RuntimeException("Could not load the " + kind + " entrypoint class " + name + ": " + e, e);
		}
		try {
			return type.cast(c.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new RuntimeException("Could not create the " + kind + " entrypoint " + name + ": " + e, e);
		}
	}

	/** Runs one console line; returns what it printed (when not interactive). */
	@Override
	public String apply(String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		capture(interactive, out, () -> {
			console.run(line);
			return null;
		});
		return out.toString(StandardCharsets.UTF_8);
	}

	public Object bootOutput() {
		return bootOutput;
	}

	/** Creates the named Supplier in this class loader and returns what it gives (tests). */
	public Object call(String className) throws ReflectiveOperationException {
		return ((Supplier<?>) Class.forName(className, true, Game.class.getClassLoader()).getDeclaredConstructor().newInstance()).get();
	}

	@Override
	public void close() {
		capture(interactive, new ByteArrayOutputStream(), () -> {
			console.close();
			server.stopServer();
			return null;
		});
	}

	/** Runs the action with System.out and System.err copied into the buffer (and, interactively, still printed). */
	private static <T> T capture(boolean interactive, ByteArrayOutputStream buffer, Supplier<T> action) {
		PrintStream out = System.out, err = System.err;
		if (interactive) return action.get();
		PrintStream both = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				buffer.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				buffer.write(b, off, len);
			}
		}, true, StandardCharsets.UTF_8);
		System.setOut(both);
		System.setErr(both);
		try {
			return action.get();
		} finally {
			both.flush();
			System.setOut(out);
			System.setErr(err);
		}
	}
}
