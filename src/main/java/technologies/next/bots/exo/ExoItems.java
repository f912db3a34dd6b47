/*
 * Registers the exosuit's data components, player power attachment, armour material and items
 * through static field initialisers, which run in textual order, so each component and the
 * material are created before the items that use them. The item classes and static helpers read
 * those components to draw bars and tooltips, check what an entity wears, and move rounds between
 * loose stacks and clip stacks. Inventory helpers scan only the non-equipment stacks. Clip loading
 * uses count, takeItems and giveRounds together.
 */
package technologies.next.bots.exo;

import com.mojang.serialization.Codec;

import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

import technologies.next.bots.CradleEntity;

/**
 * Exosuit hardware: the combat jacket, helmets, cells, clips and rounds,
 * plus the data components and the rig power attachment they use.
 */
public final class ExoItems {
    /**
     * Namespace for every identifier registered or referenced here.
     */
    private static final String ID = "vectorbots";
    /**
     * Upper bound shared by the cell charge codec, the rig power clamp and the default power
     * value. Bar width and tooltip percentage for cells divide by it.
     */
    public static final int CELL_MAX = 3000;
    private ExoItems() {}

    /** Whether the exo rig is strapped to the jacket. */
    public static final DataComponentType<Boolean> RIG = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath(ID, "exo_rig"),
            DataComponentType.<Boolean>builder().persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL).build());

    /** Charge held in a jacket cell. */
    public static final DataComponentType<Integer> CHARGE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath(ID, "exo_charge"),
            DataComponentType.<Integer>builder().persistent(Codec.intRange(0, CELL_MAX))
                    .networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** Rounds in a full clip. */
    public static final int CLIP_ROUNDS = 90;

    /** Rounds left in a clip. */
    public static final DataComponentType<Integer> CLIP = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath(ID, "exo_clip"),
            DataComponentType.<Integer>builder().persistent(Codec.intRange(0, CLIP_ROUNDS))
                    .networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** Power in the rig itself, persisted on the player. */
    public static final AttachmentType<Integer> POWER = AttachmentRegistry.createPersistent(
            Identifier.fromNamespaceAndPath(ID, "exo_power"), Codec.INT);

    /** Equipment asset used by the armour material. */
    public static final ResourceKey<EquipmentAsset> ASSET = ResourceKey.create(
            EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath(ID, "udf_jacket"));

    /**
     * Record arguments in order: durability multiplier 15, armour points per piece (the chestplate
     * gives 6 and the helmet 2), enchantability 9, equip sound, toughness 1.0, knockback
     * resistance 0.2, iron-armour repair tag and the equipment asset key.
     */
    public static final ArmorMaterial MATERIAL = new ArmorMaterial(
            15,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 4, ArmorType.CHESTPLATE, 6, ArmorType.HELMET, 2),
            9, SoundEvents.ARMOR_EQUIP_IRON, 1.0f, 0.2f,
            ItemTags.REPAIRS_IRON_ARMOR, ASSET);

    /**
     * Full jacket skin texture, the counterpart of SKIN_NOHEAD.
     */
    public static final Identifier SKIN = Identifier.fromNamespaceAndPath(ID, "textures/exo/jacket_grunt.png");

    /** Variant of the jacket skin without the head. */
    public static final Identifier SKIN_NOHEAD =
            Identifier.fromNamespaceAndPath(ID, "textures/exo/jacket_grunt_nohead.png");

    /**
     * Resolves a key-binding id to the name shown in tooltips.
     * Defaults to the id itself.
     */
    public static volatile java.util.function.Function<String, Component> keyName = Component::literal;

    /**
     * The jacket. Using it on the top face of a block places it as a
     * {@link PlacedJacketEntity}; main-hand use is handed to {@link ExoMods}.
     */
    public static final class JacketItem extends Item {
        public JacketItem(Properties s) { super(s); }

        /**
         * Placement only happens when a player clicks the top face of a block. Other uses pass so
         * normal handling continues. The jacket is put at the bottom centre of the block above the
         * clicked one. One item is consumed only when PlacedJacketEntity.place reports success;
         * otherwise the use fails.
         */
        @Override public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext c) {
            Player p = c.getPlayer();
            if (p == null || c.getClickedFace() != net.minecraft.core.Direction.UP) {
                return net.minecraft.world.InteractionResult.PASS;
            }
            // The client reports success without placing anything, so the server's call to place
            // decides the outcome and the item count.
            if (c.getLevel().isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            ItemStack st = c.getItemInHand();
            if (PlacedJacketEntity.place(c.getLevel(), p,
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(c.getClickedPos().above()), st)) {
                st.consume(1, p);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            return net.minecraft.world.InteractionResult.FAIL;
        }

        @Override public void appendHoverText(ItemStack stack, TooltipContext ctx,
                net.minecraft.world.item.component.TooltipDisplay disp,
                java.util.function.Consumer<Component> tip, TooltipFlag type) {
            // Tooltip order is fixed: the rig state line, then the ExoMods lines, then the key
            // help line. Key names go through the swappable keyName function, so they follow the
            // current bindings.
            tip.accept((hasRig(stack)
                    ? Component.translatable("vectorbots.exo.rig_on", ExoItems.keyName.apply("arms"))
                    : Component.translatable("vectorbots.exo.rig_off"))
                    .withStyle(ChatFormatting.GRAY));
            ExoMods.tooltip(stack, tip);
            tip.accept(Component.translatable("vectorbots.exo.keys",
                    ExoItems.keyName.apply("fire"), ExoItems.keyName.apply("launch"),
                    ExoItems.keyName.apply("use"), ExoItems.keyName.apply("attack"),
                    ExoItems.keyName.apply("arms"), ExoItems.keyName.apply("slide"),
                    ExoItems.keyName.apply("hud"), ExoItems.keyName.apply("mode"),
                    ExoItems.keyName.apply("lock")).withStyle(ChatFormatting.DARK_GRAY));
        }

        /**
         * Only main-hand use is offered to ExoMods.onJacketUse. A null result means it did not
         * handle the use, and the default Item behaviour runs instead.
         */
        @Override
        public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level w, Player p, net.minecraft.world.InteractionHand hand) {
            if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                net.minecraft.world.InteractionResult r = ExoMods.onJacketUse(w, p, p.getMainHandItem());
                if (r != null) return r;
            }
            return super.use(w, p, hand);
        }
    }

    /** A power cell; the bar shows its charge. */
    public static final class CellItem extends Item {
        public CellItem(Properties s) { super(s); }
        @Override public boolean isBarVisible(ItemStack stack) { return true; }
        /**
         * Scales charge onto the 13-pixel bar, for example 1500 of 3000 gives 6.5, which rounds to
         * 7.
         */
        @Override public int getBarWidth(ItemStack stack) {
            return Math.round(13f * charge(stack) / (float) CELL_MAX);
        }
        @Override public int getBarColor(ItemStack stack) {
            // Gold while any charge remains, grey once the cell is empty.
            return charge(stack) > 0 ? 0xC69E36 : 0x6A6A6A;
        }
        @Override public void appendHoverText(ItemStack stack, TooltipContext ctx,
                net.minecraft.world.item.component.TooltipDisplay disp,
                java.util.function.Consumer<Component> tip, TooltipFlag type) {
            // Shows charge as a rounded percentage, for example 1000 of 3000 shows "33%".
            tip.accept(Component.literal(Math.round(100f * charge(stack) / CELL_MAX) + "%")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** A clip of rounds; the bar shows how many rounds remain. */
    public static class ClipItem extends Item {
        public ClipItem(Properties s) { super(s); }

        /**
         * Right-click: load rounds from the inventory into the clip stack.
         * Shift-click: unload the rounds back out as loose rounds.
         */
        @Override
        public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level w, Player p,
                                            net.minecraft.world.InteractionHand hand) {
            ItemStack st = p.getItemInHand(hand);
            // The client only reports success. All inventory changes happen on the server.
            if (w.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            net.minecraft.world.entity.player.Inventory inv = p.getInventory();
            if (p.isShiftKeyDown()) {
                // Unload the whole stack: every clip's rounds come back out.
                int n = clip(st) * st.getCount();
                // Every clip in one stack carries the same CLIP value, which is why one clip's
                // rounds are multiplied by the count. An empty stack gives nothing back and
                // passes.
                if (n <= 0) return net.minecraft.world.InteractionResult.PASS;
                st.set(CLIP, 0);
                giveRounds(p, n);
            } else {
                // Load the whole stack: fill as many clips as the carried
                // rounds allow
                int room = (CLIP_ROUNDS - clip(st)) * st.getCount();
                // Loose rounds are counted across the whole inventory, not just the hand.
                int have = count(p, ExoItems.EXO_ROUNDS);
                if (room <= 0 || have <= 0) return net.minecraft.world.InteractionResult.PASS;
                // Example: a stack of 4 clips at 30 rounds each, with 150 rounds carried. perClip
                // is 60 and full is min(4, 150/60) = 2. That takes 120 rounds and splits off 2
                // full clips, leaving 2 clips at 30 and 30 loose rounds.
                int perClip = CLIP_ROUNDS - clip(st);
                int full = Math.min(st.getCount(), have / perClip);
                if (full > 0) {
                    // Fill whole clips; split them off if not the whole stack is filled
                    takeItems(p, ExoItems.EXO_ROUNDS, full * perClip);
                    // When every clip in the stack can be filled, the stack is updated in place
                    // and no split is needed.
                    if (full == st.getCount()) {
                        st.set(CLIP, CLIP_ROUNDS);
                    } else {
                        // The copy keeps the stack's components before CLIP is raised. Shrinking
                        // the original afterwards keeps the total clip count unchanged, and the
                        // filled clips go to the inventory or drop at the player.
                        ItemStack done = st.copyWithCount(full);
                        done.set(CLIP, CLIP_ROUNDS);
                        st.shrink(full);
                        if (!inv.add(done)) p.drop(done, false, Prediction.SERVER_ONLY);
                    }
                } else {
                    // Not enough for a full clip: split one off and top it up
                    // with what is carried
                    int k = have;
                    takeItems(p, ExoItems.EXO_ROUNDS, k);
                    ItemStack one = st.copyWithCount(1);
                    one.set(CLIP, clip(st) + k);
                    st.shrink(1);
                    // When the hand held a single clip, the shrink empties it, so the topped-up
                    // clip is put back into the same hand instead of the inventory.
                    if (st.isEmpty()) p.setItemInHand(hand, one);
                    else if (!inv.add(one)) p.drop(one, false, Prediction.SERVER_ONLY);
                }
            }
            // Passing a null player plays the sound to everyone nearby, the acting player
            // included.
            w.playSound(null, p.blockPosition(), SoundEvents.CHAIN_PLACE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.3f);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }

        @Override public void appendHoverText(ItemStack stack, TooltipContext ctx,
                net.minecraft.world.item.component.TooltipDisplay disp,
                java.util.function.Consumer<Component> tip, TooltipFlag type) {
            tip.accept(Component.literal(clip(stack) + " / " + CLIP_ROUNDS)
                    .withStyle(ChatFormatting.GRAY));
        }

        /**
         * The bar is hidden only for a full clip.
         */
        @Override public boolean isBarVisible(ItemStack stack) { return clip(stack) < CLIP_ROUNDS; }
        @Override public int getBarWidth(ItemStack stack) {
            return Math.round(13f * clip(stack) / (float) CLIP_ROUNDS);
        }
        /**
         * Colour value for the clip bar.
         */
        @Override public int getBarColor(ItemStack stack) { return 0xD8C27A; } // brass
    }

    /**
     * A stack without the CLIP component counts as empty.
     */
    public static int clip(ItemStack s) {
        Integer c = s.get(CLIP);
        return c == null ? 0 : c;
    }

    /** Total loaded clips across the player's stacks. */
    public static int clips(Player p) {
        // Counts individual clips, so a stack of 5 loaded clips adds 5. Empty clips are ignored.
        int n = 0;
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
            if (st.is(EXO_CLIP) && clip(st) > 0) n += st.getCount();
        }
        return n;
    }

    /** Removes the fullest loaded clip and returns its round count. */
    public static int takeClip(Player p) {
        net.minecraft.core.NonNullList<ItemStack> items = p.getInventory().getNonEquipmentItems();
        // bestN starts at 0, so empty clips are never picked. With equal counts, the strict
        // comparison keeps the earliest slot.
        int best = -1;
        int bestN = 0;
        for (int i = 0; i < items.size(); i++) {
            ItemStack st = items.get(i);
            if (st.is(EXO_CLIP) && clip(st) > bestN) { best = i; bestN = clip(st); }
        }
        // Returns 0 and removes nothing when no loaded clip exists.
        if (best < 0) return 0;
        // Only one clip is removed from the chosen stack. Its rounds are returned for the caller
        // to use.
        items.get(best).shrink(1);
        return bestN;
    }

    /** Gives rounds in stacks of 64, dropping what does not fit. */
    public static void giveRounds(Player p, int n) {
        // Splits the total into stacks of at most 64, for example 150 becomes 64, 64 and 22. Each
        // stack that cannot be added is dropped at the player.
        while (n > 0) {
            int k = Math.min(n, 64);
            ItemStack r = new ItemStack(ExoItems.EXO_ROUNDS, k);
            if (!p.getInventory().add(r)) p.drop(r, false, Prediction.SERVER_ONLY);
            n -= k;
        }
    }

    /**
     * Removes items slot by slot in inventory order until want is met. If fewer are held, it
     * removes what exists and stops without signalling, so callers check count first.
     */
    static void takeItems(Player p, Item item, int want) {
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
            if (want <= 0) break;
            if (st.is(item)) { int k = Math.min(want, st.getCount()); st.shrink(k); want -= k; }
        }
    }

    /**
     * The key is set on the properties before the factory builds the item, because the item is
     * constructed from those properties, and the same key is then used to register it.
     */
    private static Item reg(String name, java.util.function.Function<Item.Properties, Item> f, Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath(ID, name));
        return Registry.register(BuiltInRegistries.ITEM, key, f.apply(props.setId(key)));
    }

    /** The combat jacket: durability 420. */
    public static final Item COMBAT_JACKET = reg("combat_jacket", JacketItem::new,
            new Item.Properties().humanoidArmor(MATERIAL, ArmorType.CHESTPLATE).durability(420));

    /** The UDF combat helmet. */
    public static final Item UDF_HELMET = reg("udf_helmet", Item::new,
            new Item.Properties().humanoidArmor(MATERIAL, ArmorType.HELMET));

    /** The visor helmet: a helmet with one extra point of armour from its plate. */
    private static final Identifier PLATE_ID = Identifier.fromNamespaceAndPath(ID, "visor_plate");
    /**
     * Starts from the material's helmet attributes (2 armour) and adds a flat +1 armour modifier
     * keyed by PLATE_ID for the head slot, giving 3 in total.
     */
    public static final Item UDF_VISOR_HELMET = reg("udf_visor_helmet", Item::new,
            new Item.Properties().humanoidArmor(MATERIAL, ArmorType.HELMET)
                    .attributes(MATERIAL.createAttributes(ArmorType.HELMET)
                            .withModifierAdded(Attributes.ARMOR,
                                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                            PLATE_ID, 1.0,
                                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.HEAD)));

    /** Parts and ammunition. */
    public static final Item EXO_FRAME = reg("exo_frame", Item::new, new Item.Properties());
    /**
     * A single rig per slot.
     */
    public static final Item SHOULDER_RIG = reg("shoulder_rig", Item::new, new Item.Properties().stacksTo(1));
    /**
     * New cells start fully charged at CELL_MAX, which is why a creative-menu cell shows 100%.
     */
    public static final Item JACKET_CELL = reg("jacket_cell", CellItem::new,
            new Item.Properties().stacksTo(1).component(CHARGE, CELL_MAX));
    public static final Item EXO_ROUNDS = reg("exo_rounds", Item::new, new Item.Properties());
    /**
     * New clips start full at CLIP_ROUNDS, and up to 16 stack together, but only when their CLIP
     * values match.
     */
    public static final Item EXO_CLIP = reg("exo_clip", ClipItem::new,
            new Item.Properties().stacksTo(16).component(CLIP, CLIP_ROUNDS));
    public static final Item EXO_GRENADE = reg("exo_grenade", Item::new,
            new Item.Properties().stacksTo(16));

    /**
     * Player-only form of wornBy. The cradle exception never applies to players, so both give the
     * same answer for a player.
     */
    public static boolean worn(Player p) {
        return p != null && p.getItemBySlot(EquipmentSlot.CHEST).is(COMBAT_JACKET);
    }

    /** Whether the entity wears the jacket; a non-player riding a cradle does not count. */
    public static boolean wornBy(LivingEntity e) {
        // A mob wearing the jacket counts unless its vehicle is a CradleEntity. Players count even
        // while riding one.
        return e != null && e.getItemBySlot(EquipmentSlot.CHEST).is(COMBAT_JACKET)
                && (e instanceof Player || !(e.getVehicle() instanceof CradleEntity));
    }

    /** Worn and rigged. */
    public static boolean rigged(LivingEntity e) {
        // Both conditions read the same chest slot, so the rig must be set on the jacket actually
        // worn.
        return wornBy(e) && hasRig(e.getItemBySlot(EquipmentSlot.CHEST));
    }

    /** Whether the entity wears either UDF helmet. */
    public static boolean helmetOn(LivingEntity e) {
        // Same test as helmet(Player) but for any living entity, with a null check.
        return e != null && (e.getItemBySlot(EquipmentSlot.HEAD).is(UDF_HELMET)
                || e.getItemBySlot(EquipmentSlot.HEAD).is(UDF_VISOR_HELMET));
    }

    /** Whether the entity wears the visor helmet. */
    public static boolean visorOn(LivingEntity e) {
        return e != null && e.getItemBySlot(EquipmentSlot.HEAD).is(UDF_VISOR_HELMET);
    }

    /**
     * Either helmet counts, so the visor helmet also satisfies this check.
     */
    public static boolean helmet(Player p) {
        return p != null && (p.getItemBySlot(EquipmentSlot.HEAD).is(UDF_HELMET)
                || p.getItemBySlot(EquipmentSlot.HEAD).is(UDF_VISOR_HELMET));
    }

    /** Whether the player wears the visor helmet. */
    public static boolean visor(Player p) {
        return p != null && p.getItemBySlot(EquipmentSlot.HEAD).is(UDF_VISOR_HELMET);
    }

    /**
     * The rig counts only on a jacket stack with RIG explicitly true. A missing component reads as
     * false.
     */
    public static boolean hasRig(ItemStack s) {
        return s.is(COMBAT_JACKET) && Boolean.TRUE.equals(s.get(RIG));
    }

    /**
     * Player counterpart of rigged(LivingEntity), built on worn instead of wornBy.
     */
    public static boolean rigged(Player p) {
        return worn(p) && hasRig(p.getItemBySlot(EquipmentSlot.CHEST));
    }

    /**
     * A stack without CHARGE reads as 0, so a non-cell stack shows an empty, grey bar.
     */
    public static int charge(ItemStack s) {
        Integer c = s.get(CHARGE);
        return c == null ? 0 : c;
    }

    /** Rig power; starts full when first read. */
    public static int power(Player p) {
        // The first read stores CELL_MAX on the player, so later reads return the saved value
        // rather than the default.
        return p.getAttachedOrCreate(POWER, () -> CELL_MAX);
    }

    public static void setPower(Player p, int v) {
        // Clamps into 0..CELL_MAX, for example -5 stores 0 and 3500 stores 3000.
        p.setAttached(POWER, Math.max(0, Math.min(CELL_MAX, v)));
    }

    /** Counts the given item across the player's inventory stacks. */
    public static int count(Player p, Item item) {
        // Sums stack sizes of matching items, leaving armour and offhand slots out.
        int n = 0;
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
            if (st.is(item)) n += st.getCount();
        }
        return n;
    }

    /**
     * Adds every item in creative menu order, including a second jacket entry with RIG already
     * set.
     */
    public static void addToGroup(CreativeModeTab.Output e) {
        e.accept(COMBAT_JACKET);
        // A jacket with the rig already strapped on
        ItemStack rigged = new ItemStack(COMBAT_JACKET);
        // RIG true makes hasRig succeed, so this entry shows the rig-on tooltip.
        rigged.set(RIG, true);
        e.accept(rigged);
        e.accept(UDF_HELMET);
        e.accept(UDF_VISOR_HELMET);
        e.accept(EXO_FRAME);
        e.accept(SHOULDER_RIG);
        e.accept(JACKET_CELL);
        e.accept(EXO_ROUNDS);
        e.accept(EXO_CLIP);
        e.accept(EXO_GRENADE);
    }

    /** Touches the class so its static registrations run. */
    public static void init() { Object touch = POWER; }
}
