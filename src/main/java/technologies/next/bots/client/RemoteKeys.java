package technologies.next.bots.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * The remote controller's own key binding: the MODE hold. The other pilot keys are shared
 * {@link CradleClient} bindings.
 */
public final class RemoteKeys {
    private RemoteKeys() {
    }

    public static final KeyMapping MODE = new KeyMapping("key.vectorbots.remote_mode",
            InputConstants.Type.KEYBOARD, InputConstants.KEY_Z, CradleClient.CATEGORY);
    private static boolean was, level, edge; // last held state, held-or-tapped level, press edge

    public static void register() {
        KeyMappingHelper.registerKeyMapping(MODE);
    }

    /**
     * Called once per client tick from RemoteClient.tick, so level and edge hold for exactly one
     * tick.
     */
    static void poll(Minecraft mc) {
        boolean now = CradleClient.held(mc, MODE);
        boolean tap = false;
        while (MODE.consumeClick()) tap = true; // fast tap still counts before the next sample
        level = now || tap;
        // A key held across polls gives an edge only on the first one. A tap counts as an edge
        // even if it was released before the sample.
        edge = (now && !was) || tap;
        was = now;
    }

    /** Level: held, or tapped since the last poll. */
    static boolean level() {
        return level;
    }

    /** Edge: pressed this poll (or tapped since the last one). */
    static boolean edge() {
        return edge;
    }
}
