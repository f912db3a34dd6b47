/*
 * Spawn item for the heavy chassis: spawn gives the parent CradleItem a new CRADLE_FA entity,
 * tagged as spawned by item use.
 */
package technologies.next.bots;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;

/**
 * Spawn item of the CradleFA chassis.
 */
public class CradleFaItem extends CradleItem {

    public CradleFaItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    protected CradleEntity spawn(ServerLevel level) {
        return VectorBots.CRADLE_FA.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
    }
}
