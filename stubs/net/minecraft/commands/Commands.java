// Stand-in for Minecraft's Commands: the console's world commands (README), in their plain vanilla-like form.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Splits each command on whitespace and handles only a fixed set, with plain numbers for positions
 * and entity ids, while Minecraft's Commands parses every registered command through Brigadier,
 * with selectors and relative coordinates.
 */
public class Commands {
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>(this::performKnown);

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}

	public void performPrefixedCommand(CommandSourceStack source, String command) {
		if (!performKnown(command, source)) source.sendFailure("Unknown command: " + command.trim().split("\\s+")[0]);
	}

	/** Runs the command; false if it is none of the console's. */
	private boolean performKnown(String command, CommandSourceStack source) {
		String[] a = (command.startsWith("/") ? command.substring(1) : command).trim().split("\\s+");
		ServerPlayer player = source.getPlayer();
		ServerLevel level = source.getLevel();
		try {
			switch (a[0]) {
				case "setblock" -> setblock(source, level, pos(a, 1), a[4], a.length > 5 ? a[5] : null);
				case "summon" -> summon(source, level, a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
				case "give" -> {
					// Here give names no target and overwrites the selected hotbar slot, while
					// vanilla give names target players and adds the stack to their inventories.
					ItemStack stack = stack(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
					player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
					source.sendSuccess("Gave " + stack + " (main hand)");
				}
				case "offhand" -> {
					// The offhand command has no vanilla counterpart; it replaces the off-hand
					// item with a single item.
					player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, new ItemStack(item(a[1])));
					source.sendSuccess("Off hand: " + player.getOffhandItem());
				}
				case "tp" -> {
					double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
					if (a.length > 5) player.snapTo(x, y, z, Float.parseFloat(a[4]), Float.parseFloat(a[5]));
					else player.teleportTo(x, y, z);
					source.sendSuccess(String.format(Locale.ROOT, "Teleported to %.2f %.2f %.2f", x, y, z));
				}
				case "gamemode" -> {
					// Sets only the running player's mode, while vanilla gamemode can also name
					// target players.
					player.setGameMode(net.minecraft.world.level.GameType.valueOf(a[1].toUpperCase(Locale.ROOT)));
					source.sendSuccess("Set own game mode to " + player.gameMode());
				}
				case "kill" -> kill(source, level, a[1]);
				// Prints every entity with its id, position and health, while vanilla list names
				// the online players.
				case "list" -> list(source, level);
				// Reads "data block x y z" or an entity by numeric id, without vanilla's get
				// keyword and path.
				case "data" -> data(source, level, a);
				case "item" -> {
					if (a[1].equals("replace") && a[2].equals("entity") && a[4].startsWith("armor.") && a[5].equals("with")) {
						ItemStack stack = new ItemStack(item(a[6]));
						((LivingEntity) level.getEntity(Integer.parseInt(a[3]))).setItemSlot(EquipmentSlot.valueOf(a[4].substring("armor.".length()).toUpperCase(Locale.ROOT)), stack);
						source.sendSuccess("Replaced a slot on " + a[3] + " with " + stack);
						return true;
					}
					if (!a[1].equals("replace") || !a[2].equals("block") || !a[6].startsWith("container.") || !a[7].equals("with"))
						throw new IllegalArgumentException("usage: item replace block x y z container.<slot> with <item id> [count]"
								+ " | item replace entity <n> armor.<slot> with <item id>");
					Container c = HopperBlockEntity.getContainerAt(level, pos(a, 3));
					if (c == null) throw new IllegalArgumentException("no container at " + pos(a, 3).toShortString());
					ItemStack stack = new ItemStack(item(a[8]), a.length > 9 ? Integer.parseInt(a[9]) : 1);
					c.setItem(Integer.parseInt(a[6].substring("container.".length())), stack);
					c.setChanged();
					source.sendSuccess("Replaced a slot at " + pos(a, 3).toShortString() + " with " + stack);
				}
				default -> {
					return false;
				}
			}
		} catch (RuntimeException e) {
			// Any runtime failure, such as a missing or unparsable argument, becomes one printed
			// failure line instead of a Brigadier syntax error.
			source.sendFailure("Error in '" + command + "': " + e);
		}
		return true;
	}

	private static BlockPos pos(String[] a, int i) {
		return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
	}

	private static void setblock(CommandSourceStack source, ServerLevel level, BlockPos pos, String id, String facing) {
		String name = id.contains("[") ? id.substring(0, id.indexOf('[')) : id;
		Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(name)).orElseThrow(() -> new IllegalArgumentException("unknown block " + name));
		BlockState state = block.defaultBlockState();
		List<String> props = new ArrayList<>();
		if (id.contains("[")) props.addAll(List.of(id.substring(id.indexOf('[') + 1, id.lastIndexOf(']')).split(",")));
		if (facing != null) props.add("facing=" + facing);
		for (String p : props) state = with(state, block, p.split("=")[0].trim(), p.split("=")[1].trim());
		level.setBlock(pos, state, Block.UPDATE_ALL);
		source.sendSuccess("Changed the block at " + pos.toShortString() + " to " + state);
	}

	private static Property<?> prop(Block block, String name) {
		return block.getStateDefinition().getProperty(name);
	}

	private static <T extends Comparable<T>> BlockState with(BlockState state, Block block, String name, String value) {
		@SuppressWarnings("unchecked") Property<T> p = (Property<T>) prop(block, name);
		if (p == null) throw new IllegalArgumentException(block + " has no property " + name);
		return state.setValue(p, p.getValue(value).orElseThrow(() -> new IllegalArgumentException("bad value " + value + " for " + name)));
	}

	private static void summon(CommandSourceStack source, ServerLevel level, String id, double x, double y, double z) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("unknown entity " + id));
		if (!type.canSummon()) throw new IllegalArgumentException(id + " cannot be summoned");
		Entity e = type.create(level, EntitySpawnReason.COMMAND);
		if (e == null) throw new IllegalArgumentException(id + " could not be created");
		e.snapTo(x, y, z, e.getYRot(), e.getXRot());
		if (e instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(e.blockPosition()), EntitySpawnReason.COMMAND, null);
		level.addFreshEntity(e);
		source.sendSuccess("Summoned " + e.getId() + " " + id);
	}

	/** An item id with optional components as the vanilla give writes them: {@code id[namespace:component=value,...]}. */
	private static ItemStack stack(String spec, int count) {
		int open = spec.indexOf('[');
		ItemStack stack = new ItemStack(item(open < 0 ? spec : spec.substring(0, open)), count);
		if (open >= 0) for (String c : spec.substring(open + 1, spec.lastIndexOf(']')).split(",")) component(stack, c.split("=", 2));
		return stack;
	}

	private static <T> void component(ItemStack stack, String[] kv) {
		@SuppressWarnings("unchecked") DataComponentType<T> type = (DataComponentType<T>) BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(Identifier.parse(kv[0].trim()))
				.orElseThrow(() -> new IllegalArgumentException("unknown component " + kv[0]));
		String v = kv[1].trim();
		Tag tag = v.equals("true") || v.equals("false") ? new ByteTag((byte) (v.equals("true") ? 1 : 0)) : v.matches("-?\\d+") ? new IntTag(Integer.parseInt(v))
				: v.matches("-?\\d*\\.\\d+") ? DoubleTag.valueOf(Double.parseDouble(v)) : StringTag.valueOf(v.replaceAll("^\"|\"$", ""));
		if (type.codec() == null) throw new IllegalArgumentException(kv[0] + " is not a saved component");
		stack.set(type, type.codec().decode(tag).orElseThrow(() -> new IllegalArgumentException("bad value " + v + " for " + kv[0])));
	}

	private static Item item(String id) {
		return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
	}

	/**
	 * Matches a numeric entity id or an entity type id (players left out), not vanilla's
	 * selectors.
	 */
	private static void kill(CommandSourceStack source, ServerLevel level, String target) {
		List<Entity> hit = new ArrayList<>();
		for (Entity e : level.getAllEntities()) {
			boolean match = target.matches("\\d+") ? e.getId() == Integer.parseInt(target)
					: EntityType.getKey(e.getType()).equals(Identifier.parse(target)) && !(e instanceof Player);
			if (match) hit.add(e);
		}
		for (Entity e : hit) e.kill(level);
		source.sendSuccess("Killed " + hit.size() + " entities");
	}

	private static void list(CommandSourceStack source, ServerLevel level) {
		List<Entity> all = new ArrayList<>();
		level.getAllEntities().forEach(all::add);
		source.sendSuccess(all.size() + " entities");
		for (Entity e : all) {
			StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "%d %s at %.2f %.2f %.2f", e.getId(), EntityType.getKey(e.getType()), e.getX(), e.getY(), e.getZ()));
			if (e instanceof LivingEntity le) s.append(String.format(Locale.ROOT, " health %.1f/%.1f", le.getHealth(), le.getMaxHealth()));
			s.append(" name \"").append(e.getName().getString()).append('"');
			if (e.getVehicle() != null) s.append(" vehicle ").append(e.getVehicle().getId());
			if (e.isRemoved()) s.append(" removed");
			source.sendSuccess(s.toString());
		}
	}

	private static void data(CommandSourceStack source, ServerLevel level, String[] a) {
		TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
		if (a[1].equals("block")) {
			BlockPos pos = pos(a, 2);
			BlockEntity be = level.getBlockEntity(pos);
			if (be == null) {
				source.sendFailure("No block entity at " + pos.toShortString() + " (" + level.getBlockState(pos) + ")");
				return;
			}
			source.sendSuccess(be.saveWithoutMetadata(level.registryAccess()).toString());
		} else {
			Entity e = level.getEntity(Integer.parseInt(a[2]));
			if (e == null) {
				source.sendFailure("No entity " + a[2]);
				return;
			}
			e.saveWithoutId(out);
			source.sendSuccess(out.buildResult().toString());
		}
	}
}
