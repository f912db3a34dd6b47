// Stand-in for the game's client side at the start: the client, its local player, the in-process link
// that keeps the client's world in step with the server's after every server tick, and its console lines.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.networking.v1.PayloadPipe;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

final class Client {
	private final Minecraft mc;
	private final IntegratedServer server;
	/** Packets and payloads sent before the connection exists (the player joining). */
	private final List<Object> early = new ArrayList<>();
	private ServerPlayer serverPlayer;
	private ClientPacketListener connection;
	/** Server entity ids the client was told about (an entity the client discarded itself is not sent again). */
	private final Set<Integer> known = new HashSet<>();
	/** Client block entities that got their first update tag. */
	private final Set<BlockEntity> loaded = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	/** The rotation last sent for the local player; a different one on the server was set there (tp, look). */
	private float sentYRot, sentXRot;
	/** The local player's velocity as the server last had it. */
	private net.minecraft.world.phys.Vec3 syncedMotion;
	/** The key of the last `press`: it comes up after the next tick, as a tap does. */
	private InputConstants.Key tapped;
	/** Runs n full ticks (the console's tick line); set by the console. */
	IntConsumer ticker;

	private Client(Minecraft mc, IntegratedServer server) {
		this.mc = mc;
		this.server = server;
	}

	static MinecraftServer createServer() {
		return new IntegratedServer();
	}

	/** The client (Minecraft.getInstance()), listening to the server's packets for the joining player. */
	static Client create(MinecraftServer server) {
		File dir = FabricLoader.getInstance().getGameDir().toFile();
		Client c = new Client(new Minecraft(dir, (IntegratedServer) server), (IntegratedServer) server);
		ServerGamePacketListenerImpl.sink = (p, packet) -> c.fromServer(p, packet);
		PayloadPipe.toClient = (p, payload) -> c.fromServer(p, payload);
		return c;
	}

	private void fromServer(ServerPlayer p, Object message) {
		if (serverPlayer != null && p != serverPlayer) return;
		if (connection == null) early.add(message);
		else if (message instanceof CustomPacketPayload payload) connection.receive(payload);
		else connection.receive((Packet<?>) message);
	}

	/** The player joined: the client level and the local player (the server player's id and UUID), then the first sync. */
	void join(ServerPlayer player) {
		serverPlayer = player;
		ClientLevel level = new ClientLevel(mc);
		LocalPlayer local = new LocalPlayer(mc, level, player.getName().getString());
		local.setId(player.getId());
		local.setUUID(player.getUUID());
		local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
		sentYRot = player.getYRot();
		sentXRot = player.getXRot();
		connection = new ClientPacketListener(mc, player);
		mc.setLevel(level, local, connection, new MultiPlayerGameMode(mc, connection));
		known.add(player.getId());
		level.addEntity(local);
		for (Object o : early) fromServer(player, o);
		early.clear();
		mc.mouseHandler.grabMouse();
		sync();
	}

	// ---- the link: the server's state to the client ----

	/** What the server would send after its tick: clock, player list, blocks, block entities, entities. */
	private void sync() {
		ServerLevel sl = server.overworld();
		ClientLevel cl = mc.level;
		cl.setGameTime(sl.getGameTime(), sl.getDayTime());
		for (ServerPlayer p : server.getPlayerList().getPlayers()) connection.playerInfo(p).setGameMode(p.gameMode());
		mc.gameMode.setLocalMode(serverPlayer.gameMode());
		syncBlocks(sl, cl);
		syncEntities(sl, cl);
	}

	private void syncBlocks(ServerLevel sl, ClientLevel cl) {
		Set<Long> keys = new HashSet<>(sl.setBlocks().keySet());
		keys.addAll(cl.setBlocks().keySet());
		for (long key : keys) {
			BlockPos pos = BlockPos.of(key);
			if (cl.getBlockState(pos) != sl.getBlockState(pos)) cl.setBlock(pos, sl.getBlockState(pos), Block.UPDATE_KNOWN_SHAPE);
		}
		loaded.removeIf(BlockEntity::isRemoved);
		for (BlockEntity be : cl.blockEntities()) {
			if (loaded.contains(be)) continue;
			BlockEntity s = sl.getBlockEntity(be.getBlockPos());
			if (s == null || s.getType() != be.getType()) continue;
			be.loadWithComponents(s.getUpdateTag(RegistryAccess.INSTANCE), RegistryAccess.INSTANCE);
			loaded.add(be);
		}
	}

	private void syncEntities(ServerLevel sl, ClientLevel cl) {
		Map<Integer, Entity> live = new HashMap<>();
		for (Entity e : sl.getAllEntities()) if (!e.isRemoved()) live.put(e.getId(), e);
		for (Integer id : List.copyOf(known)) {
			if (live.containsKey(id)) continue;
			cl.removeEntity(id, Entity.RemovalReason.DISCARDED);
			known.remove(id);
		}
		for (Entity e : live.values()) {
			Entity c = cl.getEntity(e.getId());
			if (c == null && known.add(e.getId())) c = spawn(e, cl);
			if (c != null) update(e, c);
		}
		for (Entity e : live.values()) {
			Entity c = cl.getEntity(e.getId());
			if (c == null) continue;
			Entity cv = e.getVehicle() == null ? null : cl.getEntity(e.getVehicle().getId());
			if (c.getVehicle() == cv) continue;
			if (cv == null) c.stopRiding();
			else c.startRiding(cv, true);
		}
	}

	private Entity spawn(Entity e, ClientLevel cl) {
		Entity c = e.getType().create(cl, EntitySpawnReason.LOAD);
		if (c == null) return null;
		c.recreateFromPacket(new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(e.getId(), e.getUUID(),
				e.getX(), e.getY(), e.getZ(), e.getXRot(), e.getYRot(), e.getYHeadRot(), e.getDeltaMovement()));
		c.getEntityData().assignValues(e.getEntityData().getNonDefaultValues());
		e.getEntityData().packDirty();
		copyState(e, c);
		cl.addEntity(c);
		return c;
	}

	/** Moves the client entity to where the server has it (unless this client moves it) and copies what the client shows of it. */
	private void update(Entity e, Entity c) {
		c.getEntityData().assignValues(e.getEntityData().packDirty());
		if (c.isLocalInstanceAuthoritative()) {
			copyState(e, c);
			return;
		}
		mc.level.moveFromServer(c, e.getX(), e.getY(), e.getZ());
		c.setDeltaMovement(e.getDeltaMovement());
		if (c == mc.player) syncedMotion = e.getDeltaMovement();
		c.setOnGround(e.onGround());
		if (c == mc.player) {
			if (e.getYRot() != sentYRot || e.getXRot() != sentXRot) {
				c.setYRot(e.getYRot());
				c.setXRot(e.getXRot());
				c.setYHeadRot(e.getYRot());
				sentYRot = e.getYRot();
				sentXRot = e.getXRot();
			}
		} else {
			c.setYRot(e.getYRot());
			c.setXRot(e.getXRot());
			c.setYHeadRot(e.getYHeadRot());
		}
		copyState(e, c);
	}

	private void copyState(Entity e, Entity c) {
		c.setCustomName(e.getCustomName());
		c.setNoGravity(e.isNoGravity());
		if (c != mc.player) {
			c.setShiftKeyDown(e.isShiftKeyDown());
			c.setSprinting(e.isSprinting());
		}
		if (e instanceof LivingEntity le && c instanceof LivingEntity lc) {
			if (c != mc.player) {
				lc.yBodyRot = le.yBodyRot;
				if (le.swinging && le.swingTime <= 0) lc.swing(le.swingingArm);
			}
			lc.hurtTime = le.hurtTime;
			lc.deathTime = le.deathTime;
			for (EquipmentSlot slot : EquipmentSlot.values())
				if (!same(le.getItemBySlot(slot), lc.getItemBySlot(slot))) lc.setItemSlot(slot, le.getItemBySlot(slot).copy());
		}
		if (e instanceof Player pe && c instanceof Player pc) {
			for (int i = 0; i < pe.getInventory().getContainerSize(); i++)
				if (!same(pe.getInventory().getItem(i), pc.getInventory().getItem(i))) pc.getInventory().setItem(i, pe.getInventory().getItem(i).copy());
			pc.getInventory().setSelectedSlot(pe.getInventory().getSelectedSlot());
			pc.getAbilities().instabuild = pe.getAbilities().instabuild;
			pc.getAbilities().mayfly = pe.getAbilities().mayfly;
			pc.getAbilities().flying = pe.getAbilities().flying;
			pc.getAbilities().invulnerable = pe.getAbilities().invulnerable;
			pc.getAbilities().mayBuild = pe.getAbilities().mayBuild;
		}
	}

	private static boolean same(ItemStack a, ItemStack b) {
		return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
	}

	// ---- ticks ----

	/**
	 * Before the server tick, as in the game: the client tick (its handlers see the player as the last server tick
	 * left it; the local player reads the keys held and the console's movement), then the input goes to the server.
	 */
	void beforeTick(float forward, float strafe, boolean jump) {
		if (!mc.isRunning()) return;
		mc.player.input.setConsoleMove(forward, strafe, jump);
		mc.tick();
		if (!mc.isRunning()) {
			stop();
			return;
		}
		sendInput();
		mc.gameRenderer.tick();
	}

	/** After the server tick: the sync, the packets that came (their tasks run in the next client tick), one frame. */
	void syncAndFrame() {
		if (!mc.isRunning()) return;
		sync();
		connection.handleIncoming();
		mc.gameRenderer.render(mc.getDeltaTracker());
		if (tapped != null) KeyMapping.set(tapped, false);
		tapped = null;
	}

	/** After each console line: what changed on the server meanwhile reaches the client (as between frames). */
	void afterLine() {
		if (!mc.isRunning()) return;
		sync();
		connection.handleIncoming();
	}

	/**
	 * End of a client tick: the local player's movement, jump, sneak, sprint and rotation reach its server player, its
	 * velocity when the client set one (in the game the client moves its own player), and where the vehicle it moves is.
	 */
	private void sendInput() {
		LocalPlayer p = mc.player;
		if (p.getVehicle() != null && p.getVehicle().isLocalInstanceAuthoritative()) connection.sendMoveVehicle(p.getVehicle());
		var in = p.input;
		connection.sendInput(in.getMoveVector().x, in.getMoveVector().y, in.keyPresses.jump(), p.isShiftKeyDown(), p.isSprinting(), p.getYRot(), p.getXRot());
		if (!p.getDeltaMovement().equals(syncedMotion)) connection.sendMotion(p.getDeltaMovement());
		sentYRot = p.getYRot();
		sentXRot = p.getXRot();
	}

	void stop() {
		mc.stop();
		ServerGamePacketListenerImpl.sink = null;
		PayloadPipe.toClient = null;
	}

	// ---- the player's hands ----

	/** False (and says so) once the client has stopped (Minecraft.stop). */
	private boolean running() {
		if (!mc.isRunning()) System.out.println("Error: the client has stopped");
		return mc.isRunning();
	}

	void use() {
		if (running()) hands(hand -> mc.gameMode.useItem(mc.player, hand));
	}

	void useEntity(int id) {
		Entity e = clientEntity(id);
		if (e != null) hands(hand -> mc.gameMode.interact(mc.player, e, hand, e.position()));
	}

	void useOn(BlockHitResult hit) {
		if (running()) hands(hand -> mc.gameMode.useItemOn(mc.player, hand, hit));
	}

	void attack(int id) {
		Entity e = clientEntity(id);
		if (e == null) return;
		mc.gameMode.attack(mc.player, e);
		mc.player.swing(InteractionHand.MAIN_HAND);
	}

	/** Main hand, then the off hand when the main hand passes; prints the server's result (the client's when nothing was sent). */
	private void hands(java.util.function.Function<InteractionHand, InteractionResult> use) {
		InteractionResult r = null;
		for (InteractionHand hand : InteractionHand.values()) {
			r = use.apply(hand);
			InteractionResult server = mc.gameMode.lastServerResult();
			if (r != InteractionResult.PASS) {
				if (server != null) r = server;
				break;
			}
			if (server != null) r = server;
		}
		System.out.println("use: " + r);
	}

	private Entity clientEntity(int id) {
		if (!running()) return null;
		Entity e = mc.level.getEntity(id);
		if (e == null) System.out.println("Error: the client has no entity " + id);
		return e;
	}

	void sneak(boolean on) {
		if (!mc.isRunning()) return;
		KeyMapping.set(mc.options.keyShift.getKey(), on);
		InputConstants.setKeyDown(mc.options.keyShift.getKey().getValue(), on);
		mc.player.setShiftKeyDown(on);
	}

	void look(float yaw, float pitch) {
		if (!mc.isRunning()) return;
		LocalPlayer p = mc.player;
		p.setYRot(yaw);
		p.setXRot(pitch);
		p.setYHeadRot(yaw);
		p.yRotO = yaw;
		p.xRotO = pitch;
		sentYRot = yaw;
		sentXRot = pitch;
	}

	// ---- console lines ----

	/** The client's console lines; false if the line is none of them. */
	boolean command(String[] a, String line) {
		switch (a[0]) {
			case "key" -> key(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
			case "screen" -> printScreen();
			case "click" -> click(Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
			case "type" -> {
				Screen s = screenOrSay();
				if (s != null) for (char ch : line.trim().substring(4).trim().toCharArray()) s.charTyped(ch);
			}
			case "press" -> press(Integer.parseInt(a[1]));
			case "scroll" -> scroll(Double.parseDouble(a[1]));
			case "mouse" -> mc.mouseHandler.move(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
			case "close" -> {
				Screen s = screenOrSay();
				if (s != null) s.onClose();
				System.out.println("screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
			}
			case "frame" -> frame();
			default -> {
				return false;
			}
		}
		return true;
	}

	/** Holds the mappings' keys down together (names joined by '+'; one click each) for n ticks, then lets go. */
	private void key(String names, int ticks) {
		List<InputConstants.Key> keys = new ArrayList<>();
		for (String name : names.split("\\+")) {
			KeyMapping m = KeyMapping.get(name);
			if (m == null) {
				System.out.println("Error: no key mapping " + name + " (known: " + KeyMapping.all().stream().map(KeyMapping::getName).toList() + ")");
				return;
			}
			keys.add(m.getKey());
		}
		for (InputConstants.Key k : keys) {
			physical(k, true);
			KeyMapping.click(k);
			KeyMapping.set(k, true);
		}
		try {
			ticker.accept(ticks);
		} finally {
			for (InputConstants.Key k : keys) {
				physical(k, false);
				KeyMapping.set(k, false);
			}
		}
	}

	private void physical(InputConstants.Key k, boolean down) {
		if (k.getType() == InputConstants.Type.MOUSE) mc.mouseHandler.setButton(k.getValue(), down);
		else InputConstants.setKeyDown(k.getValue(), down);
	}

	private Screen screenOrSay() {
		if (mc.screen == null) System.out.println("screen: none");
		return mc.screen;
	}

	private void printScreen() {
		Screen s = screenOrSay();
		if (s == null) return;
		System.out.println("screen: " + s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\" " + s.width + "x" + s.height
				+ (s.isPauseScreen() ? " (pauses)" : ""));
		GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc);
		int mx = (int) mc.mouseHandler.guiX(), my = (int) mc.mouseHandler.guiY();
		s.extractBackground(g, mx, my, 1.0F);
		s.extractRenderState(g, mx, my, 1.0F);
		for (GuiGraphicsExtractor.Text t : g.texts()) System.out.println("  text: " + t.text() + " @" + Math.round(t.x()) + "," + Math.round(t.y()));
		System.out.println("  fills: " + g.fills().size());
		for (GuiEventListener w : s.children()) {
			StringBuilder b = new StringBuilder("  widget: " + w.getClass().getSimpleName());
			if (w instanceof AbstractWidget aw) {
				b.append(" \"").append(aw.getMessage().getString()).append("\" ").append(aw.getX()).append(',').append(aw.getY())
						.append(' ').append(aw.getWidth()).append('x').append(aw.getHeight());
				if (!aw.active) b.append(" inactive");
			}
			if (w instanceof EditBox eb) b.append(" value=\"").append(eb.getValue()).append('"');
			if (w.isFocused()) b.append(" focused");
			System.out.println(b);
		}
	}

	private void click(double x, double y, int button) {
		Screen s = screenOrSay();
		if (s == null) return;
		mc.mouseHandler.moveTo(x, y);
		mc.gameRenderer.render(mc.getDeltaTracker()); // as in the game, a frame draws the pointer there before the button goes down
		mc.mouseHandler.setButton(button, true);
		boolean handled = s.mouseClicked(new MouseButtonEvent(x, y, button, 0), false);
		mc.mouseHandler.setButton(button, false);
		if (mc.screen != null) mc.screen.mouseReleased(new MouseButtonEvent(x, y, button, 0));
		System.out.println("click: " + (handled ? "handled" : "nothing there") + "; screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
	}

	/** A key press: to the open screen, else one click of the mappings bound to that keyboard key. */
	private void press(int code) {
		tapped = InputConstants.Type.KEYBOARD.getOrCreate(code);
		if (mc.screen != null) {
			boolean handled = mc.screen.keyPressed(new KeyEvent(code, 0, 0));
			System.out.println("press: " + (handled ? "handled" : "ignored") + "; screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
		} else {
			KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(code));
		}
	}

	/** Scrolls the open screen at the pointer, else moves the hotbar selection. */
	private void scroll(double amount) {
		if (mc.screen != null) {
			mc.screen.mouseScrolled(mc.mouseHandler.guiX(), mc.mouseHandler.guiY(), 0, amount);
			return;
		}
		int slot = Math.floorMod(mc.player.getInventory().getSelectedSlot() - (int) Math.signum(amount), 9);
		mc.player.getInventory().setSelectedSlot(slot);
		connection.sendCarriedItem(slot);
	}

	/** Draws one frame and prints what it drew: the GUI's texts, then what each renderer submitted. */
	private void frame() {
		mc.gameRenderer.render(mc.getDeltaTracker());
		GuiGraphicsExtractor g = mc.gameRenderer.lastGui();
		if (g != null) {
			for (GuiGraphicsExtractor.Text t : g.texts()) System.out.println("  hud: " + t.text() + " @" + Math.round(t.x()) + "," + Math.round(t.y()));
			System.out.println("  hud fills: " + g.fills().size());
			for (String l : mc.gameRenderer.hudReport()) System.out.println(l);
		}
		for (String l : mc.gameRenderer.frameReport()) System.out.println(l);
	}
}
