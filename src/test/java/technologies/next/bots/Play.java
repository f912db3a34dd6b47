package technologies.next.bots;

import java.io.IOException;
import java.nio.file.Files;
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
		try {
			System.setProperty("standin.gameDir", Files.createTempDirectory("vectorbots").toString());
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
