/*
 * Registers the proximity mine block, its block item and one kit item per Kind when the class is
 * first loaded, and handles fitting and removing kits on bots. Static fields are set up in textual
 * order, so the mine block exists before its item wraps it, and the kit items exist before item()
 * or addToGroup can return them. interact picks a target bot type from the held item and the bot's
 * current type, checks who may change the bot, and then calls swap. swap rebuilds the bot as the
 * new type from its saved data. interact then applies the kit tag, the kit item, sounds and a
 * message to the result.
 */
package technologies.next.bots.kit;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import technologies.next.bots.RemoteUnit;
import technologies.next.bots.VectorBots;

/**
 * Bot kits: the kit items, the proximity mine block, and the transform swap
 * (spider_quad → mortar, cradle → vanguard) that keeps the bot's HP share and position.
 *
 * <p>A fitted kit is marked with the {@code vectorbots_kit} entity tag; sneaking with an empty
 * hand on a transformed bot swaps it back and returns the kit.
 */
public final class Kits {
    private Kits() { }

    /**
     * key() lowercases the constant name with the root locale, so MINE_LAYER gives "mine_layer",
     * which becomes the item id vectorbots:mine_layer_kit and the tooltip key
     * vectorbots.kit.mine_layer.tip.
     */
    public enum Kind {
        MINE_LAYER, FORESTER, MORTAR, VANGUARD;
        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** The kit's item — its {@code kind} drives what {@link #interact} fits it to. */
    public static final class KitItem extends Item {
        public final Kind kind;
        public KitItem(Kind kind, Properties props) { super(props); this.kind = kind; }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay disp,
                                    Consumer<Component> tip, TooltipFlag type) {
            // Two tooltip lines: a per-kind description keyed by kind.key(), then a usage line
            // shared by every kit.
            tip.accept(Component.translatable("vectorbots.kit." + kind.key() + ".tip").withStyle(ChatFormatting.GRAY));
            tip.accept(Component.translatable("vectorbots.kit.howto").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static net.minecraft.resources.Identifier id(String path) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath("vectorbots", path);
    }

    /**
     * The same ResourceKey goes to setId and to register, so the item's own id matches its
     * registry entry; kits stack to 16.
     */
    private static Item kit(Kind k) {
        net.minecraft.resources.ResourceKey<Item> key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.ITEM, id(k.key() + "_kit"));
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM,
                key, new KitItem(k, new Item.Properties().setId(key).stacksTo(16)));
    }

    // ---- the mine itself --------------------------------------------------------------------

    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> MINE_KEY =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BLOCK, id("proximity_mine"));
    /**
     * noCollision leaves no collision box, so entities can stand inside the pad, and
     * PushReaction.POPPED makes a piston break it rather than move it.
     */
    public static final net.minecraft.world.level.block.Block PROXIMITY_MINE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK, MINE_KEY,
            new ProximityMineBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .setId(MINE_KEY).strength(0.5F).noCollision().noOcclusion()
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .pushReaction(net.minecraft.world.level.material.PushReaction.POPPED)));

    private static final net.minecraft.resources.ResourceKey<Item> MINE_ITEM_KEY =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, id("proximity_mine"));
    /**
     * This must stay below PROXIMITY_MINE, because the BlockItem is built from that field and
     * would get null if the order were swapped.
     */
    public static final Item PROXIMITY_MINE_ITEM = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ITEM, MINE_ITEM_KEY,
            new BlockItem(PROXIMITY_MINE, new Item.Properties().setId(MINE_ITEM_KEY).useBlockDescriptionPrefix()));

    // ---- the kits ----------------------------------------------------------------------------

    public static final Item MINE_LAYER_KIT = kit(Kind.MINE_LAYER);
    public static final Item FORESTER_KIT = kit(Kind.FORESTER);
    public static final Item MORTAR_KIT = kit(Kind.MORTAR);
    public static final Item VANGUARD_KIT = kit(Kind.VANGUARD);
    /**
     * The switch expression over the enum must cover every constant, so adding a Kind fails to
     * compile until it is mapped to an item here.
     */
    public static Item item(Kind k) {
        return switch (k) {
            case MINE_LAYER -> MINE_LAYER_KIT;
            case FORESTER -> FORESTER_KIT;
            case MORTAR -> MORTAR_KIT;
            case VANGUARD -> VANGUARD_KIT;
        };
    }

    /** Entity tag marking a bot that has a kit fitted. */
    public static final String TAG = "vectorbots_kit";

    /** Main-hand use on a bot: fit the matching kit, or remove one already fitted. Returns
     *  null when no kit action applies. */
    public static net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.Mob self,
                                                                 net.minecraft.world.entity.player.Player player,
                                                                 net.minecraft.world.InteractionHand hand) {
        // Off-hand use is ignored, so one click cannot fit or remove a kit twice.
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return null;
        ItemStack held = player.getItemInHand(hand);
        // k is null for anything that is not a KitItem, including an empty hand.
        Kind k = (held.getItem() instanceof KitItem ki) ? ki.kind : null;
        net.minecraft.world.entity.EntityType<?> type = self.getType();
        net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> to = null;
        boolean revert = false;
        // Only two fits exist: a mortar kit on a spider_quad and a vanguard kit on a cradle.
        // Removal needs an empty hand, sneaking and the kit tag, and it maps the transformed type
        // back. If the tagged bot is neither transformed type, to stays null and revert stays
        // false.
        if (k == Kind.MORTAR && type == VectorBots.SPIDER_QUAD) to = VectorBots.SPIDER_QUAD_MORTAR;
        else if (k == Kind.VANGUARD && type == VectorBots.CRADLE) to = VectorBots.CRADLE_VANGUARD;
        else if (k == null && held.isEmpty() && player.isShiftKeyDown() && self.entityTags().contains(TAG)) {
            to = (type == VectorBots.SPIDER_QUAD_MORTAR) ? VectorBots.SPIDER_QUAD
                    : (type == VectorBots.CRADLE_VANGUARD) ? VectorBots.CRADLE : null;
            revert = to != null;
        }
        // A held kit with no valid target still claims the click and shows a message on the
        // server. Returning null means the caller's normal interaction runs instead.
        if (to == null) {
            if (k != null) { // a kit this bot can't wear — say so and claim the click
                if (!self.level().isClientSide())
                    player.sendOverlayMessage(Component.translatable("vectorbots.kit.no_fit"));
                return self.level().isClientSide() ? net.minecraft.world.InteractionResult.SUCCESS
                        : net.minecraft.world.InteractionResult.CONSUME;
            }
            return null; // no kit action here
        }
        // A bot that is being remotely driven, or that is owned by another player, is left alone
        // unless the player is in creative mode.
        if (self instanceof RemoteUnit ru && (ru.remoteDrive() != null || (ru.remoteOwner() != null
                && !ru.remoteOwner().equals(player.getUUID()) && !player.getAbilities().instabuild)))
            return net.minecraft.world.InteractionResult.PASS;
        // Ridden bots are not swapped, because swap drops the passenger list and the rider would
        // be lost.
        if (self.isVehicle()) return net.minecraft.world.InteractionResult.PASS;
        // The client only reports success; the entity swap and item changes happen on the server
        // alone.
        if (self.level().isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        Entity made = swap(self, to);
        if (made == null) return net.minecraft.world.InteractionResult.PASS;
        // The kit tag comes across in the saved data, so it is cleared here on removal. The
        // returned kit is picked from the old type: a mortar kit for spider_quad_mortar, otherwise
        // a vanguard kit.
        if (revert) {
            made.removeTag(TAG);
            player.getInventory().placeItemBackInInventory(
                    new ItemStack(type == VectorBots.SPIDER_QUAD_MORTAR ? MORTAR_KIT : VANGUARD_KIT),
                    net.minecraft.util.Prediction.SERVER_ONLY);
        } else {
            made.addTag(TAG);
            // Creative players keep the kit they fitted.
            if (!player.getAbilities().instabuild) held.shrink(1);
        }
        // This cast holds because swap returns non-null only when the bot was in a ServerLevel.
        ServerLevel sw = (ServerLevel) made.level();
        sw.playSound(null, made.blockPosition(), net.minecraft.sounds.SoundEvents.PISTON_EXTEND,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.9F, 0.8F);
        sw.playSound(null, made.blockPosition(), net.minecraft.sounds.SoundEvents.SMITHING_TABLE_USE,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F, 1.0F);
        // Sixteen cloud particles are centred at the bot's mid-height, with a spread scaled to its
        // bounding box.
        sw.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                made.getX(), made.getY() + made.getBbHeight() * 0.5, made.getZ(),
                16, made.getBbWidth() * 0.4, made.getBbHeight() * 0.3, made.getBbWidth() * 0.4, 0.02);
        player.sendOverlayMessage(Component.translatable(
                revert ? "vectorbots.kit.removed" : "vectorbots.kit.fitted", made.getName()));
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /** Transform swap: spawn {@code to} with the old bot's saved data (HP share preserved),
     *  carry the UUID, discard the old one. */
    public static Entity swap(net.minecraft.world.entity.Mob old,
                              net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> to) {
        // A null result means the bot was not on the server or the new type could not be created;
        // interact then answers PASS.
        if (!(old.level() instanceof ServerLevel sw)) return null;
        net.minecraft.world.entity.Mob made = to.create(sw, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (made == null) return null;
        net.minecraft.world.level.storage.TagValueOutput out =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING, sw.registryAccess());
        old.saveWithoutId(out);
        net.minecraft.nbt.CompoundTag nbt = out.buildResult();
        nbt.remove("attributes"); // the new form keeps its own attributes
        nbt.remove("Passengers"); // passengers are not carried over
        // The health share is taken before loading. For example, 10 of 20 HP gives 0.5, and a new
        // form with 40 max HP is set to 20. The max(1, …) keeps the divisor from being zero.
        float share = old.getHealth() / Math.max(1, old.getMaxHealth());
        java.util.UUID uuid = old.getUUID();
        // The UUID is kept aside and stripped so the new mob does not hold the old id while the
        // old bot still exists.
        nbt.remove("UUID");
        made.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, sw.registryAccess(), nbt));
        made.snapTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
        made.setYBodyRot(old.yBodyRot);
        made.setYHeadRot(old.yHeadRot);
        // The floor of 1 keeps a near-dead bot from arriving with zero health.
        made.setHealth(Math.max(1f, share * made.getMaxHealth()));
        // The old bot is discarded before its UUID is reused, so the level can accept the new
        // entity under the same id.
        old.discard();
        made.setUUID(uuid);
        // If adding fails, for example because the id is still registered, one more try is made
        // with a fresh random UUID before giving up.
        if (!sw.addFreshEntity(made)) {
            made.setUUID(java.util.UUID.randomUUID()); // keep the bot if the id is contested
            if (!sw.addFreshEntity(made)) return null;
        }
        return made;
    }

    /** Drops the item of the given kit, if any. */
    public static void dropKit(LivingEntity entity, Kind k) {
        // Does nothing for a null kind or on the client; the stack appears at the entity's
        // position.
        if (k != null && entity.level() instanceof ServerLevel sw)
            entity.spawnAtLocation(sw, new ItemStack(item(k)));
    }

    /** Creative tab entries. */
    public static void addToGroup(CreativeModeTab.Output output) {
        // Entries appear in the creative tab in this order.
        output.accept(PROXIMITY_MINE_ITEM);
        output.accept(MINE_LAYER_KIT);
        output.accept(FORESTER_KIT);
        output.accept(MORTAR_KIT);
        output.accept(VANGUARD_KIT);
    }

    /** Class-init trigger — call from mod init. */
    public static void init() {
        // Reading this static field forces class initialisation, which runs every registration
        // above.
        Object touch = PROXIMITY_MINE; // registration side effects above
    }
}
