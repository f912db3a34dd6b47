// Stand-in for Minecraft's GameRenderer: plain, only what the mod calls. One frame: the mouse turns the player, the camera, the level (LevelRenderer),
// the first-person hands, then the HUD (vanilla HUD, HudElementRegistry elements in order, HudRenderCallback) and the open
// screen into a GuiGraphicsExtractor. The frame's submissions are kept for `frame`.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.FirstPersonHandsAndItems;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
	private static final float NEAR = 0.05F, FAR = 512.0F;
	private final Minecraft minecraft;
	private final Camera mainCamera = new Camera();
	private final RenderTarget mainRenderTarget;
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	private final FirstPersonHandsAndItemsRenderer handsRenderer = new FirstPersonHandsAndItemsRenderer(entityRenderDispatcher);
	private final FirstPersonHandsAndItems hands;
	private SubmitNodeCollector lastFrame = new SubmitNodeCollector();
	private GuiGraphicsExtractor lastGui;
	/** Per HUD element of the last frame: its id and how many texts and fills it drew. */
	private final List<String> hudReport = new ArrayList<>();

	public GameRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
		this.mainRenderTarget = new RenderTarget(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
		this.hands = new FirstPersonHandsAndItems(minecraft);
	}

	public Camera mainCamera() { return mainCamera; }

	public Camera getMainCamera() { return mainCamera; }

	public RenderTarget mainRenderTarget() { return mainRenderTarget; }

	public EntityRenderDispatcher entityRenderDispatcher() { return entityRenderDispatcher; }

	/** Once per client tick: the held items shown in first person move on. */
	public void tick() { hands.tick(); }

	public void render(DeltaTracker deltaTracker) {
		minecraft.mouseHandler.turnPlayer();
		float pt = deltaTracker.getGameTimeDeltaPartialTick(true);
		SubmitNodeCollector out = new SubmitNodeCollector();
		if (minecraft.level != null && minecraft.getCameraEntity() != null) {
			mainCamera.update(deltaTracker);
			LevelRenderState state = new LevelRenderState();
			CameraRenderState cam = state.cameraRenderState;
			cam.pos = mainCamera.position();
			cam.orientation = new Quaternionf(mainCamera.rotation());
			cam.fov = mainCamera.calculateFov(pt);
			float aspect = mainRenderTarget.width / (float) mainRenderTarget.height;
			cam.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(cam.fov), aspect, NEAR, FAR);
			cam.viewRotationMatrix = new Matrix4f().rotation(new Quaternionf(cam.orientation).conjugate());
			Frustum frustum = new Frustum(cam.viewRotationMatrix, cam.projectionMatrix);
			frustum.prepare(cam.pos.x, cam.pos.y, cam.pos.z);
			minecraft.levelRenderer.renderLevel(minecraft.level, mainCamera, state, frustum, out, pt);
			if (!mainCamera.isDetached() && !minecraft.options.hideGui && minecraft.player != null && mainCamera.getEntity() == minecraft.player)
				submitHands(minecraft.player, pt, out);
			out.render();
		}
		GuiGraphicsExtractor g = new GuiGraphicsExtractor(minecraft);
		hudReport.clear();
		if (!minecraft.options.hideGui) {
			minecraft.gui.extractRenderState(g, deltaTracker);
			for (var e : HudElementRegistry.elements().entrySet()) {
				int texts = g.texts().size(), fills = g.fills().size();
				e.getValue().extractRenderState(g, deltaTracker);
				hudReport.add("  hud element " + e.getKey() + " texts=" + (g.texts().size() - texts) + " fills=" + (g.fills().size() - fills));
			}
			HudRenderCallback.EVENT.invoker().onHudRender(g, deltaTracker);
		}
		if (minecraft.screen != null) minecraft.screen.extractRenderState(g, (int) minecraft.mouseHandler.guiX(), (int) minecraft.mouseHandler.guiY(), pt);
		lastFrame = out;
		lastGui = g;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void submitHands(LocalPlayer player, float pt, SubmitNodeCollector out) {
		if (!(entityRenderDispatcher.getRenderer(player) instanceof AvatarRenderer r)) return;
		PlayerRenderState prs = new PlayerRenderState();
		prs.avatarRenderState = (net.minecraft.client.renderer.entity.state.AvatarRenderState) r.createRenderState(player, pt);
		FirstPersonHandsAndItemsRenderState st = new FirstPersonHandsAndItemsRenderState();
		st.mainHandItem = hands.mainHandItem();
		st.offHandItem = hands.offHandItem();
		st.mainHandEquip = 1 - hands.mainHandHeight(pt);
		st.offHandEquip = 1 - hands.offHandHeight(pt);
		st.attackAnim = player.getAttackAnim(pt);
		st.xRot = player.getViewXRot(pt);
		st.xBob = player.xRotO;
		st.mainArm = player.getMainArm();
		st.lightCoords = entityRenderDispatcher.getPackedLightCoords(player, pt);
		String prev = out.owner(handsRenderer);
		handsRenderer.submitHandsWithItems(pt, new PoseStack(), out, prs, st);
		out.owner(prev);
	}

	/** The last frame's submissions: per submitter class its boxes/quads/lines, then the world texts. */
	public List<String> frameReport() {
		List<String> lines = new ArrayList<>();
		for (String l : lastFrame.report()) lines.add("  " + l);
		return lines;
	}

	/** What each HUD element drew in the last frame (`frame` prints it). */
	public List<String> hudReport() { return hudReport; }

	/** The HUD and screen drawing of the last frame (texts and fills), or null before the first frame. */
	public GuiGraphicsExtractor lastGui() { return lastGui; }

	public SubmitNodeCollector lastFrame() { return lastFrame; }
}
