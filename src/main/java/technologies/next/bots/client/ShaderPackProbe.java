package technologies.next.bots.client;

import net.fabricmc.loader.api.FabricLoader;

/** Asks whether a shader pack is shading the world: the loader whether Iris is loaded, then Iris's API. */
final class ShaderPackProbe {
    private ShaderPackProbe() {}

    /** True while Iris is loaded and a shader pack is in use; otherwise the world is vanilla-shaded. */
    static boolean shaderPackInUse() {
        if (!FabricLoader.getInstance().isModLoaded("iris")) return false;
        // Iris is not on the build path, so its API is called by reflection; a failed call reads as no pack.
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            return (Boolean) api.getMethod("isShaderPackInUse").invoke(api.getMethod("getInstance").invoke(null));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
