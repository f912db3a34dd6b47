package technologies.next.bots;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import standin.launch.Launch;

/** The program started as README's ./start starts it, in-process: console lines in, what they printed out. */
final class Play implements AutoCloseable {
	private final Launch.Session session;

	private Play(Launch.Session session) {
		this.session = session;
	}

	/** Starts with a fresh game directory; args as ./start takes them ("--client"). */
	static Play start(String... args) {
		return startWith(null, args);
	}

	/** The same, with config/vectorbots-exo.json written first when exoConfig is given (the mod reads it once at the start). */
	static Play startWith(String exoConfig, String... args) {
		try {
			Path dir = Files.createTempDirectory("vectorbots");
			if (exoConfig != null) Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("vectorbots-exo.json"), exoConfig);
			System.setProperty("standin.gameDir", dir.toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return new Play(Launch.boot(args));
	}

	String boot() {
		return session.bootOutput();
	}

	String run(String... lines) {
		return session.runAll(lines);
	}

	/** Runs the Supplier inside the game's class loader (as another mod's code runs) and returns what it gives. */
	Object call(Class<? extends Supplier<?>> supplier) {
		return session.call(supplier);
	}

	@Override
	public void close() {
		session.close();
	}
}
