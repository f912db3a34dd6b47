// Stand-in for the Fabric loader's launcher: the start of the program (README). Boots the plain stand-in game with the mods on the class path.
package standin.launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * {@code Launch [--client]} reads console lines from standard input until it ends. {@link #boot} starts the same
 * game in-process (tests) and returns a {@link Session} that runs console lines one at a time.
 */
public final class Launch {
	/** Mixin allows one transformer per JVM; every start in this JVM shares it. */
	private static IMixinTransformer transformer;

	public static void main(String[] args) throws IOException {
		Session session;
		try {
			session = start(args, true);
		} catch (RuntimeException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) session.run(line);
		session.close();
	}

	/** Starts the game in-process; its output is captured instead of printed. */
	public static Session boot(String... args) {
		return start(args, false);
	}

	private static synchronized Session start(String[] args, boolean interactive) {
		GameClassLoader loader = new GameClassLoader(classPath(), Launch.class.getClassLoader());
		StandinMixinService.loader = loader;
		if (transformer == null) {
			MixinBootstrap.init();
			for (String config : mixinConfigs(loader)) Mixins.addConfiguration(config);
			gotoDefaultPhase();
			// The stand-in game holds both sides, as the client jar does: client mixins act once client classes load.
			MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			transformer = ((StandinMixinService) MixinService.getService()).transformer();
		}
		loader.setTransformer(transformer);
		Thread.currentThread().setContextClassLoader(loader);
		try {
			Class<?> game = Class.forName("standin.Game", true, loader);
			Object handle = game.getMethod("start", String[].class, boolean.class).invoke(null, args, interactive);
			return new Session(handle);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Error err) throw err;
			throw cause instanceof RuntimeException r ? r : new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Mixin configs named by every fabric.mod.json on the class path. */
	private static List<String> mixinConfigs(ClassLoader loader) {
		List<String> configs = new ArrayList<>();
		try {
			Enumeration<URL> mods = loader.getResources("fabric.mod.json");
			while (mods.hasMoreElements()) {
				try (Reader r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
					JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
					if (mod.has("mixins")) for (JsonElement e : mod.getAsJsonArray("mixins")) configs.add(e.getAsString());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return configs;
	}

	private static void gotoDefaultPhase() {
		try {
			var go = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			go.setAccessible(true);
			go.invoke(null, MixinEnvironment.Phase.DEFAULT);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The class path, with the entries of manifest-only jars (as a test runner may use) spelled out. */
	private static URL[] classPath() {
		Set<URL> urls = new LinkedHashSet<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) add(new File(entry), urls);
		return urls.toArray(URL[]::new);
	}

	private static void add(File file, Set<URL> urls) {
		try {
			if (!urls.add(file.toURI().toURL()) || !file.getName().endsWith(".jar")) return;
			try (JarFile jar = new JarFile(file)) {
				Manifest m = jar.getManifest();
				String cp = m == null ? null : m.getMainAttributes().getValue("Class-Path");
				if (cp != null) for (String rel : cp.trim().split("\\s+")) add(new File(new URL(file.toURI().toURL(), rel).toURI()), urls);
			}
		} catch (IOException | URISyntaxException e) {
			throw new RuntimeException("class path entry " + file, e);
		}
	}

	/** A started game: runs console lines and returns what each printed. */
	public static final class Session implements AutoCloseable {
		private final Object game;

		Session(Object game) {
			this.game = game;
		}

		/** Runs one console line; returns its output (empty when the game prints directly). */
		@SuppressWarnings("unchecked")
		public String run(String line) {
			return ((Function<String, String>) game).apply(line);
		}

		/** Runs several lines and returns their joined output. */
		public String runAll(String... lines) {
			StringBuilder out = new StringBuilder();
			for (String line : lines) out.append(run(line));
			return out.toString();
		}

		/** What the start printed (the entrypoints' logs). */
		public String bootOutput() {
			return invoke("bootOutput", new Class<?>[0]).toString();
		}

		/** Instantiates the named {@code Supplier} inside the game's class loader and returns its result. */
		public Object call(Class<?> supplier) {
			return invoke("call", new Class<?>[] {String.class}, supplier.getName());
		}

		private Object invoke(String name, Class<?>[] types, Object... args) {
			try {
				return game.getClass().getMethod(name, types).invoke(game, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof Error err) throw err;
				throw cause instanceof RuntimeException r ? r : new RuntimeException(cause);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void close() {
			try {
				((AutoCloseable) game).close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
