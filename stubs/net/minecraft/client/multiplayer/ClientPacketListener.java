// Stand-in for Minecraft's ClientPacketListener: plain, only what the mod calls. The client's end of the
// in-process connection: packets and payloads from the server wait in a queue until the client tick
// handles them; what the client sends reaches its ServerPlayer at once (payloads encoded and decoded).
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadPipe;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ClientPacketListener {
	private final Minecraft minecraft;
	/** The other end of the connection. */
	private final ServerPlayer serverPlayer;
	private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
	private final Queue<Object> incoming = new ArrayDeque<>();

	public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
		this.minecraft = minecraft;
		this.serverPlayer = serverPlayer;
	}

	public PlayerInfo getPlayerInfo(UUID id) {
		return playerInfo.get(id);
	}

	/** The player list entry of a server player (added when first seen). */
	public PlayerInfo playerInfo(ServerPlayer p) {
		return playerInfo.computeIfAbsent(p.getUUID(), PlayerInfo::new);
	}

	// ---- from the server ----

	public void receive(Packet<?> packet) {
		incoming.add(packet);
	}

	public void receive(CustomPacketPayload payload) {
		incoming.add(payload);
	}

	/** Handles what arrived, in order. */
	public void handleIncoming() {
		for (Object o = incoming.poll(); o != null; o = incoming.poll()) {
			if (o instanceof CustomPacketPayload payload) ClientPlayNetworking.handle(payload, minecraft);
			else handle((Packet<?>) o);
		}
	}

	private void handle(Packet<?> packet) {
		ClientLevel level = minecraft.level;
		if (packet instanceof ClientboundSystemChatPacket chat) {
			if (chat.overlay()) minecraft.gui.hud.setOverlayMessage(chat.content(), false);
			else minecraft.gui.addChat(chat.content());
		} else if (packet instanceof ClientboundSoundPacket s && level != null) {
			level.playLocalSound(s.x(), s.y(), s.z(), s.sound().value(), s.source(), s.volume(), s.pitch(), false);
		} else if (packet instanceof ClientboundLevelParticlesPacket p && level != null) {
			level.addParticles(p);
		} else if (packet instanceof ClientboundBlockEntityDataPacket d && level != null) {
			BlockEntity be = level.getBlockEntity(d.pos());
			if (be != null && be.getType() == d.type()) be.loadWithComponents(d.tag(), level.registryAccess());
		}
	}

	// ---- to the server ----

	public void send(CustomPacketPayload payload) {
		PayloadPipe.fromClient(serverPlayer, payload);
	}

	/** Use on a block with one hand: the server player does it (ServerPlayerGameMode); its result. */
	public InteractionResult sendUseItemOn(InteractionHand hand, BlockHitResult hit) {
		return serverPlayer.gameMode.useItemOn(serverPlayer, serverPlayer.serverLevel(), serverPlayer.getItemInHand(hand), hand, hit);
	}

	public InteractionResult sendUseItem(InteractionHand hand) {
		return serverPlayer.gameMode.useItem(serverPlayer, serverPlayer.serverLevel(), serverPlayer.getItemInHand(hand), hand);
	}

	/** Use on an entity (by id) at a point relative to it; PASS when the server has no such entity. */
	public InteractionResult sendInteract(int entityId, InteractionHand hand, Vec3 location) {
		Entity e = serverPlayer.serverLevel().getEntity(entityId);
		return e == null ? InteractionResult.PASS : serverPlayer.interactOn(e, hand, location);
	}

	public void sendAttack(int entityId) {
		Entity e = serverPlayer.serverLevel().getEntity(entityId);
		if (e != null) serverPlayer.attack(e);
	}

	/** The riding jump, charged to power (0..100), for the server player's vehicle. */
	public void sendRidingJump(int power) {
		if (serverPlayer.getVehicle() instanceof PlayerRideableJumping v && v.canJump()) {
			v.handleStartJump(power);
			v.onPlayerJump(power);
		}
	}

	/** The hotbar slot selected. */
	public void sendCarriedItem(int slot) {
		serverPlayer.getInventory().setSelectedSlot(slot);
	}

	/** Where the vehicle this client moves is now: the server's copy goes there. */
	public void sendMoveVehicle(Entity vehicle) {
		Entity e = serverPlayer.serverLevel().getEntity(vehicle.getId());
		if (e == null) return;
		e.snapTo(vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(), vehicle.getXRot());
		e.setDeltaMovement(vehicle.getDeltaMovement());
		e.setOnGround(vehicle.onGround());
	}

	/** The input of this client tick: move, jump, sneak, sprint and look. */
	public void sendInput(float strafe, float forward, boolean jump, boolean shift, boolean sprint, float yRot, float xRot) {
		serverPlayer.xxa = strafe;
		serverPlayer.zza = forward;
		serverPlayer.setJumping(jump);
		serverPlayer.setShiftKeyDown(shift);
		serverPlayer.setSprinting(sprint);
		serverPlayer.setYRot(yRot);
		serverPlayer.setXRot(xRot);
		serverPlayer.setYHeadRot(yRot);
	}

	/** The velocity the client gave its own player this tick. */
	public void sendMotion(Vec3 motion) {
		serverPlayer.setDeltaMovement(motion);
	}

	/** Leaves: DISCONNECT fires. */
	public void disconnect() {
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
	}
}
