/*
 * Defines the exo-jacket module catalogue, registers one stack-of-one item per module and a
 * persistent, network-synced component holding the installed module ids, then keeps that component
 * and the jacket's attribute modifiers in step. Module items and the jacket's own use handler both
 * route into fit, which swaps the module into its slot on the server and hands back any displaced
 * one. Every write goes through set, which rebuilds the armor-plate modifiers from the jacket's
 * default modifiers, so plate bonuses are replaced rather than stacked. Readers such as tier, cone
 * and jetTicks scan the stored ids on demand.
 */
package technologies.next.bots.exo;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Exo-jacket mods: modules socketed into one of four slots
 * (weapon / mobility / armor / core), one module per slot. Modules sit in a
 * custom {@code exo_mods} component on the combat jacket; armor plates also
 * mirror into the jacket's {@code DataComponents.ATTRIBUTE_MODIFIERS}.
 *
 * <p>Installation is jacket + module in either hand, then right-click.
 */
public final class ExoMods {
    private ExoMods() {}

    /**
     * Slot numbers double as indexes into SLOT_KEY and as the slot field of each Mod, so their
     * order must match SLOT_KEY.
     */
    public static final int SLOT_W = 0, SLOT_M = 1, SLOT_A = 2, SLOT_C = 3;
    private static final String[] SLOT_KEY = {"weapon", "mobility", "armor", "core"};

    /** The whole catalogue, declaration order = serialised id order. */
    public enum Mod {
        /**
         * Each constant's ordinal decides its saved id (ordinal + 1), so new modules can only be
         * appended; inserting or reordering would make stored ids point at different modules.
         */
        PLATE_1(SLOT_A, 1, "armor_plate_1"),
        PLATE_2(SLOT_A, 2, "armor_plate_2"),
        PLATE_3(SLOT_A, 3, "armor_plate_3"),
        JET_1(SLOT_M, 1, "jump_jet_1"),
        JET_2(SLOT_M, 2, "jump_jet_2"),
        JET_3(SLOT_M, 3, "jump_jet_3"),
        CORE_1(SLOT_C, 1, "targeting_core_1"),
        CORE_2(SLOT_C, 2, "targeting_core_2"),
        AUTOCANNON_2(SLOT_W, 1, "autocannon_kit"),
        HEAVY_2(SLOT_W, 2, "heavy_cannon_kit"),
        HEAVY_3(SLOT_W, 3, "heavy_cannon_kit_3"),
        SCATTER(SLOT_W, 1, "scatter_rifle_kit"),
        MARKSMAN(SLOT_W, 2, "marksman_rifle_kit");

        public final int slot;
        public final int tier;
        public final String name;
        /**
         * Filled in by the static block below when the item is registered; null until ExoMods has
         * finished initialising.
         */
        Item item;

        Mod(int slot, int tier, String name) {
            this.slot = slot;
            this.tier = tier;
            this.name = name;
        }

        /** Wire id (0 = none). Stable — renumbering strands saved jackets. */
        public int id() {
            return ordinal() + 1;
        }

        public Item item() {
            return item;
        }

        /**
         * Inverse of id(): 1 gives PLATE_1 and 13 gives MARKSMAN, while 0, negatives or 14 and
         * above give null, which every caller skips.
         */
        static Mod of(int id) {
            Mod[] v = values();
            return id >= 1 && id <= v.length ? v[id - 1] : null;
        }
    }

    /** Installed module ids on a jacket. */
    public static final DataComponentType<List<Integer>> MODS = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, id("exo_mods"),
            DataComponentType.<List<Integer>>builder()
                    .persistent(Codec.INT.listOf(0, 4))
                    .networkSynchronized(ByteBufCodecs.INT.apply(ByteBufCodecs.list(4)))
                    .build());

    // ---------------------------------------------------------- the numbers

    /** Armor plates per tier. */
    public static final double[] PLATE_ARMOR = {0, 2, 4, 6};
    /**
     * Tier-indexed like PLATE_ARMOR; tier 1 has zero toughness, so set() leaves that modifier out
     * for it.
     */
    public static final double[] PLATE_TOUGH  = {0, 0, 1, 2};
    /**
     * Knockback resistance added per tier, e.g. 0.20 for a tier-2 plate.
     */
    public static final double[] PLATE_KB     = {0, 0.10, 0.20, 0.30};
    /** Movement multiplier per tier (weight of the metal). */
    public static final double[] PLATE_SPEED  = {0, -0.02, -0.04, -0.06};

    /** Jump-jet ticks by tier. */
    public static final int[] JET_TICKS = {0, 12, 24, 40};
    public static final int JET_POWER = 2;

    /** Targeting-core cone, by tier. */
    public static final double[] CONE = {35, 90, 180};

    /**
     * Fixed modifier ids mean that set() always writes the same four identifiers, so a rebuilt
     * modifier list carries one entry per plate attribute at most.
     */
    private static final Identifier P_ARMOR = id("exo_plate_armor"),
            P_TOUGH = id("exo_plate_toughness"),
            P_KB = id("exo_plate_kb"),
            P_SPEED = id("exo_plate_weight");

    static {
        // Runs when the class is first initialised, registering one item per module under its name
        // in the vectorbots namespace and wiring the back-reference that item() returns.
        for (Mod m : Mod.values()) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(m.name));
            m.item = Registry.register(BuiltInRegistries.ITEM, key,
                    new ModItem(m, new Item.Properties().setId(key).stacksTo(1)));
        }
    }

    private static Identifier id(String n) {
        return Identifier.fromNamespaceAndPath("vectorbots", n);
    }

    /** Module item; the tooltip shows slot and tier. */
    public static final class ModItem extends Item {
        public final Mod mod;

        ModItem(Mod mod, Properties props) {
            super(props);
            this.mod = mod;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay disp,
                                    Consumer<Component> tip, TooltipFlag type) {
            // First tooltip line joins the translated slot and tier names; for example HEAVY_3
            // produces the keys vectorbots.exo.slot.weapon and vectorbots.exo.tier.3.
            tip.accept(Component.translatable("vectorbots.exo.slot." + SLOT_KEY[mod.slot])
                    .append(" · ")
                    .append(Component.translatable("vectorbots.exo.tier." + mod.tier))
                    .withStyle(ChatFormatting.GRAY));
            tip.accept(Component.translatable("item.vectorbots." + mod.name + ".tip")
                    .withStyle(ChatFormatting.GRAY));
            tip.accept(Component.translatable("vectorbots.exo.mod_howto")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Module in hand, jacket in the other: right-click installs.
            ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // Reports SUCCESS on both sides when a jacket is in the other hand, but fit itself
            // returns early on the client, so the install happens only on the server.
            if (other.is(ExoItems.COMBAT_JACKET)) {
                fit(level, player, other, player.getItemInHand(hand));
                return InteractionResult.SUCCESS;
            }
            return super.use(level, player, hand);
        }
    }

    // ----------------------------------------------------------- state views

    public static List<Integer> ids(ItemStack jacket) {
        // A jacket with no component reads as an empty list, which is why set() removes the
        // component instead of storing an empty one.
        List<Integer> l = jacket.get(MODS);
        return l == null ? java.util.List.of() : l;
    }

    /** Tier installed in {@code slot}, 0 = none. */
    public static int tier(ItemStack jacket, int slot) {
        // Returns the tier of the first stored module whose slot matches; fit keeps at most one
        // module per slot, so there is no second match to find.
        for (int id : ids(jacket)) {
            Mod m = Mod.of(id);
            if (m != null && m.slot == slot) return m.tier;
        }
        return 0;
    }

    /** Tier of a worn jacket, 0 if the player is wearing something else. */
    public static int tier(Player p, int slot) {
        // Only the chest-slot item is read, and only while ExoItems.worn reports the jacket as
        // worn.
        return ExoItems.worn(p) ? tier(p.getItemBySlot(EquipmentSlot.CHEST), slot) : 0;
    }

    public static double cone(Player p) {
        // CONE has three entries, so the tier is clamped to 2: no core gives 35, CORE_1 gives 90
        // and CORE_2 gives 180.
        return CONE[Math.min(2, tier(p, SLOT_C))];
    }

    public static int jetTicks(Player p) {
        // Clamped to the last index of JET_TICKS: no jet gives 0 ticks and JET_3 gives 40.
        return JET_TICKS[Math.min(3, tier(p, SLOT_M))];
    }

    // --------------------------------------------------------- handlers

    /** null = not a socket interaction; the caller falls through. */
    public static net.minecraft.world.InteractionResult onJacketUse(
            Level level, Player player, ItemStack jacket) {
        // Only the off hand is checked here, so the jacket is expected in the main hand for this
        // path.
        var inHand = player.getOffhandItem();
        if (inHand.getItem() instanceof ModItem) {
            fit(level, player, jacket, inHand);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // Sneaking with an empty off hand pops the last id in the list; because fit appends, this
        // is the most recently installed module.
        if (player.isShiftKeyDown() && inHand.isEmpty() && !ids(jacket).isEmpty()) {
            if (!level.isClientSide()) {
                var l = new java.util.ArrayList<>(ids(jacket));
                // The list is known to be non-empty from the check above, so size() - 1 is a valid
                // index.
                Mod m = Mod.of(l.remove(l.size() - 1));
                set(jacket, l);
                // An unknown stored id is still dropped from the jacket, but nothing is given back
                // for it.
                if (m != null) {
                    player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                            new ItemStack(m.item));
                    player.sendOverlayMessage(Component.translatable("vectorbots.exo.mod_off",
                            Component.translatable(m.item.getDescriptionId())));
                }
                level.playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.2f);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return null;
    }

    static void fit(Level level, Player player, ItemStack jacket, ItemStack modStack) {
        // Server-only, so the client never writes the component or consumes the stack; both sides
        // still reach the same SUCCESS result in the callers.
        if (level.isClientSide() || !(modStack.getItem() instanceof ModItem mi)) return;
        // Works on a mutable copy because the stored list is an immutable copy made by set().
        List<Integer> l = new java.util.ArrayList<>(ids(jacket));
        // Swap out whatever held the slot.
        Mod out = null;
        // Finds the module already in the target slot, if any, and removes it from the working
        // list, so the new one replaces rather than joins it.
        for (int i = 0; i < l.size(); i++) {
            Mod m = Mod.of(l.get(i));
            if (m != null && m.slot == mi.mod.slot) {
                out = m;
                l.remove(i);
                break;
            }
        }
        if (out == mi.mod) return; // already installed — no-op
        // The new id goes at the end of the list, which is the order the shift-click removal in
        // onJacketUse relies on.
        l.add(mi.mod.id());
        set(jacket, l);
        // Shrinks after the jacket has been written, consuming exactly one module from the stack
        // that was used.
        modStack.shrink(1);
        // Only a displaced module is returned; filling an empty slot produces no extra item.
        if (out != null) {
            // The server returns the displaced module to the inventory.
            player.getInventory().placeItemBackInInventory(
                    new ItemStack(out.item), net.minecraft.util.Prediction.SERVER_ONLY);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                SoundSource.PLAYERS, 0.8f, 1.1f);
        player.sendOverlayMessage(Component.translatable("vectorbots.exo.mod_on",
                Component.translatable(mi.getDescriptionId())));
    }

    /** Writes the sockets and recomputes plate attributes on {@code jacket}. */
    public static void set(ItemStack jacket, List<Integer> l) {
        // An empty list removes the component, so ids() later falls back to its empty default.
        if (l.isEmpty()) {
            jacket.remove(MODS);
        } else {
            jacket.set(MODS, java.util.List.copyOf(l));
        }
        int t = Math.min(3, tier(jacket, SLOT_A));
        // Modifiers start from the jacket item's default component each time, which drops any
        // plate modifiers from an earlier write.
        var base = ExoItems.COMBAT_JACKET.components().get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (t == 0) {
            jacket.set(DataComponents.ATTRIBUTE_MODIFIERS, base);
            return;
        }
        // Example for tier 2: armor +4, knockback resistance +0.20 and movement speed multiplied
        // by a total of -0.04, all active only while worn in the chest slot.
        var c = base
                .withModifierAdded(Attributes.ARMOR,
                        new AttributeModifier(P_ARMOR, PLATE_ARMOR[t],
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.CHEST)
                .withModifierAdded(Attributes.KNOCKBACK_RESISTANCE,
                        new AttributeModifier(P_KB, PLATE_KB[t],
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.CHEST)
                .withModifierAdded(Attributes.MOVEMENT_SPEED,
                        new AttributeModifier(P_SPEED, PLATE_SPEED[t],
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.CHEST);
        // Toughness is added only when the tier's value is positive, which is true for tiers 2 and
        // 3.
        if (PLATE_TOUGH[t] > 0) {
            c = c.withModifierAdded(Attributes.ARMOR_TOUGHNESS,
                    new AttributeModifier(P_TOUGH, PLATE_TOUGH[t],
                            AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.CHEST);
        }
        jacket.set(DataComponents.ATTRIBUTE_MODIFIERS, c);
    }

    /** Tooltip block for the jacket: names of socketed modules. */
    public static void tooltip(ItemStack jacket, Consumer<Component> tip) {
        // One line per socketed module, in install order, with unknown ids left out.
        for (int id : ids(jacket)) {
            Mod m = Mod.of(id);
            if (m != null) {
                tip.accept(Component.literal("+ ")
                        .append(Component.translatable(m.item.getDescriptionId()))
                        .withStyle(ChatFormatting.DARK_AQUA));
            }
        }
    }

    /**
     * Adds every module item to the creative tab in declaration order.
     */
    public static void addToGroup(CreativeModeTab.Output e) {
        for (Mod m : Mod.values()) e.accept(m.item);
    }

    /** Lower-case key of a slot. */
    public static String slotKey(int slot) {
        return SLOT_KEY[slot].toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Reading MODS forces the class to initialise, which runs the component registration and the
     * static block that registers the items.
     */
    public static void init() { var touch = MODS; }
}
