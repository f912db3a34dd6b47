// Stand-in for the game's data-pack loading: the damage types under data/<namespace>/damage_type/ on the class path.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

final class Data {
	private static final Pattern DAMAGE_TYPE = Pattern.compile("data/([a-z0-9_.-]+)/damage_type/([a-z0-9_/.-]+)\\.json");

	private Data() {}

	static void load() {
		Registry<DamageType> types = RegistryAccess.INSTANCE.lookupOrThrow(Registries.DAMAGE_TYPE);
		for (URL url : ((URLClassLoader) Data.class.getClassLoader()).getURLs()) {
			try {
				Path root = Path.of(url.toURI());
				if (Files.isDirectory(root)) {
					try (Stream<Path> files = Files.walk(root)) {
						for (Path f : (Iterable<Path>) files::iterator) {
							String name = root.relativize(f).toString().replace('\\', '/');
							if (DAMAGE_TYPE.matcher(name).matches()) {
								try (InputStream in = Files.newInputStream(f)) {
									register(types, name, in);
								}
							}
						}
					}
				} else if (root.toString().endsWith(".jar")) {
					try (ZipFile zip = new ZipFile(root.toFile())) {
						for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
							ZipEntry entry = e.nextElement();
							if (DAMAGE_TYPE.matcher(entry.getName()).matches()) {
								try (InputStream in = zip.getInputStream(entry)) {
									register(types, entry.getName(), in);
								}
							}
						}
					}
				}
			} catch (IOException | URISyntaxException e) {
				throw new RuntimeException("Could not read data from " + url, e);
			}
		}
	}

	private static void register(Registry<DamageType> types, String name, InputStream in) {
		Matcher m = DAMAGE_TYPE.matcher(name);
		m.matches();
		Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(2));
		JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		// Only message_id is read, and scaling, exhaustion and the other fields of a game damage
		// type file are ignored. An id that is already registered keeps its first entry, so
		// earlier class path roots win, whereas in the game a later data pack overrides an earlier
		// one.
		if (!types.containsKey(id)) Registry.register(types, id, new DamageType(json.get("message_id").getAsString()));
	}
}
