package technologies.next.bots.client;

import net.fabricmc.loader.api.FabricLoader;

/** Asks the loader whether a shader-pack mod is shading the world (Iris on Fabric). */
final class ShaderPackProbe {
    private ShaderPackProbe() {}

    /** True while the Fabric shader-pack mod is loaded; without it the world is vanilla-shaded. */
    static boolean shaderPackInUse() {
        return FabricLoader.getInstance().isModLoaded("iris");
    }
}
