// Stand-in for Minecraft's Options: plain, only what the mod calls. The vanilla key mappings (GLFW key
// codes; mouse buttons 0 left, 1 right), the camera type,
// the field of view, sound volumes (all full) and the hide-GUI flag.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
	private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
	private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));
	private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));

	public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_W, MOVEMENT);
	public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_A, MOVEMENT);
	public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_S, MOVEMENT);
	public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_D, MOVEMENT);
	public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_SPACE, MOVEMENT);
	public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
	public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
	public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
	public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
	/** E: the inventory, where items show their tooltips. */
	public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_E, INVENTORY);
	/** F5: first person, third person back, third person front. */
	public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_F5, GAMEPLAY);
	public boolean hideGui;
	private final OptionInstance<Integer> fov = new OptionInstance<>(70);
	private CameraType cameraType = CameraType.FIRST_PERSON;

	public OptionInstance<Integer> fov() { return fov; }

	public CameraType getCameraType() { return cameraType; }

	public void setCameraType(CameraType type) { cameraType = type; }

	public float getSoundSourceVolume(SoundSource source) { return 1.0F; }
}
