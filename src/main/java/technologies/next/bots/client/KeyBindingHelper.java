/*
 * Lets key mappings be registered only while a RegisterKeyMappingsEvent is held between open and
 * close. registerKeyBinding passes the mapping to that event and returns it, or throws
 * IllegalStateException naming the key when no event is open.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class KeyBindingHelper {

    private KeyBindingHelper() {}

    private static RegisterKeyMappingsEvent open;

    static void open(RegisterKeyMappingsEvent event) {
        open = event;
    }

    static void close() {
        open = null;
    }

    public static KeyMapping registerKeyBinding(KeyMapping key) {
        if (open == null) {
            throw new IllegalStateException("キーの登録は RegisterKeyMappingsEvent の間だけ: " + key.m_90860_());
        }
        open.register(key);
        return key;
    }

    /**
     * Converts the value from the mapping's m_90865_ through InputConstants.m_84851_; no
     * registration state is involved.
     */
    public static InputConstants.Key getBoundKeyOf(KeyMapping key) {
        return InputConstants.m_84851_(key.m_90865_());
    }
}
