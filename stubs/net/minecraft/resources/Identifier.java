// Stand-in for Minecraft's Identifier: plain, only what the mod calls.
package net.minecraft.resources;

public final class Identifier {
	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		if (!valid(namespace, false) || !valid(path, true))
			throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
		return new Identifier(namespace, path);
	}

	/** "ns:path", or "minecraft:path" without a colon; throws on invalid characters. */
	public static Identifier parse(String s) {
		int i = s.indexOf(':');
		// An empty namespace (":path") throws here, while Minecraft reads it as minecraft:path;
		// its invalid-character error is its own exception, not IllegalArgumentException.
		return i < 0 ? fromNamespaceAndPath("minecraft", s) : fromNamespaceAndPath(s.substring(0, i), s.substring(i + 1));
	}

	/** Like parse, but null instead of throwing. */
	public static Identifier tryParse(String s) {
		try {
			return parse(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean valid(String s, boolean path) {
		if (s.isEmpty() && !path) return false;
		for (char c : s.toCharArray())
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) return false;
		return true;
	}

	public String getNamespace() { return namespace; }
	public String getPath() { return path; }

	@Override public boolean equals(Object o) { return o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path); }
	@Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
	@Override public String toString() { return namespace + ":" + path; }
}
