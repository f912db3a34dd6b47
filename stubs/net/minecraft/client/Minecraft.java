// Stand-in for Minecraft's Minecraft (the client): plain, only what the mod calls. One client joined to the
// in-process integrated server; tick() is the client tick, the frame is drawn by the GameRenderer.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
	private static Minecraft instance;

	public final File gameDirectory;
	public final Options options = new Options();
	public final Font font = new Font();
	public final MouseHandler mouseHandler = new MouseHandler();
	public final Gui gui;
	public final GameRenderer gameRenderer;
	public final LevelRenderer levelRenderer;
	public ClientLevel level;
	public LocalPlayer player;
	public MultiPlayerGameMode gameMode;
	public HitResult hitResult;
	public Screen screen;
	private final Window window = new Window(1280, 720, 2);
	private final SoundManager soundManager = new SoundManager();
	private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
	private final ResourceManager resourceManager = ResourceManager.ofClassLoader(Minecraft.class.getClassLoader());
	private final IntegratedServer singleplayerServer;
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private ClientPacketListener connection;
	private Entity cameraEntity;
	private boolean pause, running = true;
	/** Frames are drawn right after a tick, so they show the state the tick left. */
	private final DeltaTracker deltaTracker = runsNormally -> 1.0F;

	public Minecraft(File gameDirectory, IntegratedServer singleplayerServer) {
		instance = this;
		this.gameDirectory = gameDirectory;
		this.singleplayerServer = singleplayerServer;
		this.gui = new Gui(this);
		this.gameRenderer = new GameRenderer(this);
		this.levelRenderer = new LevelRenderer(this);
	}

	public static Minecraft getInstance() { return instance; }

	// ---- the session ----

	/** Joined: the level, the local player and its game mode come from the connection. */
	public void setLevel(ClientLevel level, LocalPlayer player, ClientPacketListener connection, MultiPlayerGameMode gameMode) {
		this.level = level;
		this.player = player;
		this.connection = connection;
		this.gameMode = gameMode;
		this.cameraEntity = player;
	}

	public ClientPacketListener getConnection() { return connection; }

	public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

	/** Leaves the game: DISCONNECT fires, the level is dropped. */
	public void stop() {
		if (!running) return;
		running = false;
		if (connection != null) connection.disconnect();
		soundManager.stopAll();
		level = null;
		player = null;
		connection = null;
		cameraEntity = null;
	}

	public boolean isRunning() { return running; }

	// ---- getters ----

	public Window getWindow() { return window; }

	public SoundManager getSoundManager() { return soundManager; }

	public DeltaTracker getDeltaTracker() { return deltaTracker; }

	public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

	/** A loading overlay; the stand-in loads nothing while running, so there is none. */
	public Overlay getOverlay() { return null; }

	public ResourceManager getResourceManager() { return resourceManager; }

	public RenderTarget getMainRenderTarget() { return gameRenderer.mainRenderTarget(); }

	public EntityRenderDispatcher getEntityRenderDispatcher() { return gameRenderer.entityRenderDispatcher(); }

	public Entity getCameraEntity() { return cameraEntity; }

	/** A pause screen is open (the integrated server stops ticking). */
	public boolean isPaused() { return pause; }

	/** Runs the task at the start of the next client tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	// ---- screens ----

	/** Opens the screen (null closes the open one): the old one is removed, the new one initialised. */
	public void setScreen(Screen next) {
		screen = next;
		if (next != null) {
			mouseHandler.releaseMouse();
			KeyMapping.releaseAll();
			next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
		} else {
			mouseHandler.grabMouse();
		}
	}

	public void setScreenAndShow(Screen next) {
		setScreen(next);
	}

	// ---- the client tick ----

	/**
	 * One client tick: queued tasks, START_CLIENT_TICK, the GUI, the open screen or else the key
	 * mappings, the client level and its entities (END_LEVEL_TICK), sounds, END_CLIENT_TICK.
	 */
	public void tick() {
		pause = screen != null && screen.isPauseScreen();
		if (singleplayerServer != null) singleplayerServer.setPaused(pause);
		for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
		gui.tick();
		pick();
		if (screen != null) screen.tick();
		else if (player != null) handleKeybinds();
		if (!pause && level != null) {
			level.tick();
			ClientTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
		}
		soundManager.tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	/** The perspective key (F5), the inventory (E; the creative one in creative mode); left and right clicks not consumed yet: attack what is aimed at, use on it or in the air. */
	private void handleKeybinds() {
		while (options.keyTogglePerspective.consumeClick())
			options.setCameraType(CameraType.values()[(options.getCameraType().ordinal() + 1) % CameraType.values().length]);
		while (options.keyInventory.consumeClick()) setScreen(gameMode.getPlayerMode() == net.minecraft.world.level.GameType.CREATIVE
				? new net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen() : new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
		while (options.keyAttack.consumeClick()) {
			if (hitResult instanceof EntityHitResult eh) gameMode.attack(player, eh.getEntity());
			player.swing(InteractionHand.MAIN_HAND);
		}
		while (options.keyUse.consumeClick()) {
			for (InteractionHand hand : InteractionHand.values()) {
				InteractionResult r;
				if (hitResult instanceof EntityHitResult eh) r = gameMode.interact(player, eh.getEntity(), hand, eh.getLocation());
				else if (hitResult instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK) r = gameMode.useItemOn(player, hand, bh);
				else r = gameMode.useItem(player, hand);
				if (r != InteractionResult.PASS) break;
			}
		}
	}

	/** What the crosshair is on: the nearest entity within 3 blocks or block within 4.5 (5 in creative). */
	private void pick() {
		Entity e = cameraEntity;
		if (e == null || level == null) {
			hitResult = null;
			return;
		}
		double reach = gameMode != null && gameMode.getPlayerMode() == net.minecraft.world.level.GameType.CREATIVE ? 5.0 : 4.5;
		Vec3 eye = e.getEyePosition(), view = e.getViewVector(1.0F);
		HitResult block = e.pick(reach, 1.0F, false);
		double max = Math.min(3.0, block.getType() == HitResult.Type.MISS ? reach : block.getLocation().distanceTo(eye));
		EntityHitResult best = ProjectileUtil.getEntityHitResult(e, eye, eye.add(view.scale(max)), e.getBoundingBox().expandTowards(view.scale(max)).inflate(1.0),
				x -> !x.isSpectator() && x.isPickable() && x.getRootVehicle() != e.getRootVehicle(), Double.MAX_VALUE);
		hitResult = best != null ? best : block;
	}
}
