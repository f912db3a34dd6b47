// Stand-in for the Fabric loader's game class loader: loads the game and the mods child-first so that sponge-mixin can transform them.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends URLClassLoader {
	/** Loaded by the launcher's own loader and shared with the game: the JDK, Mixin, ASM, the launcher and the test framework. */
	private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
			"com.google.common.", "standin.launch.", "org.junit.", "org.opentest4j.", "org.apiguardian."};

	static {
		ClassLoader.registerAsParallelCapable();
	}

	private IMixinTransformer transformer;

	GameClassLoader(URL[] urls, ClassLoader parent) {
		super("game", urls, parent);
	}

	void setTransformer(IMixinTransformer transformer) {
		this.transformer = transformer;
	}

	static boolean shared(String name) {
		for (String p : SHARED) if (name.startsWith(p)) return true;
		return false;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (shared(name)) return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) c = findClass(name);
			if (resolve) resolveClass(c);
			return c;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes = rawBytes(name);
		if (bytes == null) throw new ClassNotFoundException(name);
		if (transformer != null) bytes = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
		return defineClass(name, bytes, 0, bytes.length);
	}

	/** The class file as it is on the class path, before any transformation; null if absent. */
	byte[] rawBytes(String name) {
		URL url = findResource(name.replace('.', '/') + ".class");
		if (url == null) return null;
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/** Only this loader's own entries: the parent's class path is the same one, so asking it too would list each file twice. */
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return findResources(name);
	}
}
