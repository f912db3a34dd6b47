/*
 * At startup, adds Fabric registry aliases so old vectoritems ids resolve to the matching
 * vectorbots block, item and block entity type for each path. Nothing is aliased while the old mod
 * is loaded and judged to still own its ids. Each registry is skipped when the old id is already
 * registered or the new id is missing. A path counts as ok only when all three aliases succeed,
 * and the totals are logged.
 */
package technologies.next.bots;

import net.fabricmc.fabric.api.event.registry.FabricRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * 旧「VECTOR ITEMS」（vectoritems:）の id を「VECTOR BOTS」（vectorbots:）へ別名で受ける。
 * 旧MODが同居していて、まだ id を持っているとみなす間は別名を張らない。
 */
public final class LegacyVectorItemsAlias {
    private static final String LEGACY = "vectoritems";

    private LegacyVectorItemsAlias() {
    }

    /**
     * Each path must exist under vectorbots in all three registries.
     */
    private static final String[] PATHS = {"servo_arm", "sentry_turret"};

    /**
     * While this is null, legacyStillOwnsIds treats any loaded vectoritems as still owning its
     * ids.
     */
    private static final String HANDOVER = null;

    public static void register() {
        if (legacyStillOwnsIds()) {
            VectorBots.LOGGER.info(
                    "VECTOR ITEMS が {} 未満で同居しています。別名は張りません（あちらが実体を持っている間は世界は壊れません）",
                    HANDOVER);
            return;
        }
        int ok = 0, skipped = 0;
        for (String path : PATHS) {
            var old = Identifier.fromNamespaceAndPath(LEGACY, path);
            var now = Identifier.fromNamespaceAndPath("vectorbots", path);
            // && short-circuits: if the BLOCK alias fails, ITEM and BLOCK_ENTITY_TYPE are not
            // tried; if a later one fails, aliases already added stay while the path is counted as
            // skipped.
            if (aliasIn(BuiltInRegistries.BLOCK, "BLOCK", old, now)
                    && aliasIn(BuiltInRegistries.ITEM, "ITEM", old, now)
                    && aliasIn(BuiltInRegistries.BLOCK_ENTITY_TYPE, "BLOCK_ENTITY_TYPE", old, now))
                ok++;
            else
                skipped++;
        }
        if (ok > 0)
            VectorBots.LOGGER.info("旧 vectoritems: の id を {} 件受け止めます（次の保存で vectorbots: へ移ります）", ok);
        if (skipped > 0)
            VectorBots.LOGGER.warn(
                    "別名を張れなかった id が {} 件——VECTOR ITEMS 1.1.1 以前が同居している可能性", skipped);
    }

    /**
     * vectoritems が入っていて、まだ旧 id を持っているとみなすなら true。
     * {@link #HANDOVER} が未設定なら同居しているだけで true、設定済みならその版未満で true。
     */
    private static boolean legacyStillOwnsIds() {
        var container = FabricLoader.getInstance().getModContainer(LEGACY);
        // Without the old mod loaded, aliasing always goes ahead.
        if (container.isEmpty()) return false;
        if (HANDOVER == null) return true;
        Version version = container.get().getMetadata().getVersion();
        try {
            // True only when the loaded version is below the handover version.
            return version.compareTo(Version.parse(HANDOVER)) < 0;
        } catch (VersionParsingException e) {
            return true; // 読めない版表記は旧版扱い
        }
    }

    private static boolean aliasIn(Registry<?> reg, String kind, Identifier old, Identifier now) {
        // If the old id is already registered, the old mod owns it and an alias is not added.
        if (reg.containsKey(old)) {
            VectorBots.LOGGER.warn("{} の別名 {} を見送り: 旧MODが同じ id を登録済み", kind, old);
            return false;
        }
        if (!reg.containsKey(now)) {
            VectorBots.LOGGER.warn("{} の別名 {} を見送り: 移り先 {} が無い", kind, old, now);
            return false;
        }
        try {
            ((FabricRegistry) reg).addAlias(old, now);
            return true;
        } catch (RuntimeException e) {
            VectorBots.LOGGER.warn("{} の別名 {} → {} に失敗", kind, old, now, e);
            return false;
        }
    }
}
