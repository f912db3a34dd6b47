/*
 * Deploy item that differs from CradleItem only in spawn, which creates the VANGUARD entity type
 * with SPAWN_ITEM_USE as the reason.
 */
package technologies.next.bots;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;

/** Cradle / VANGUARD の展開アイテム——呼び出す機体だけを変える */
public class CradleVanguardItem extends CradleItem {
    public CradleVanguardItem(Item.Properties props) {
        super(props);
    }

    @Override
    protected CradleEntity spawn(ServerLevel level) {
        return VectorBots.CRADLE_VANGUARD.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
    }
}
