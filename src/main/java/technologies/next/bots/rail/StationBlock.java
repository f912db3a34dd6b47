/*
 * A block type with no behaviour of its own; everything comes from the given properties.
 */
package technologies.next.bots.rail;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class StationBlock extends Block {

    public StationBlock(BlockBehaviour.Properties s) {
        super(s);
    }
}
