/*
 * Defines a thin mast block whose placement and removal keep the tower list in Relays in step:
 * placing it in a server level adds its position, and removal takes it out again before neighbours
 * are updated. Its shape is a 6×6-pixel column, the full block height, in the middle of the block.
 */
package technologies.next.bots.rail;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The relay tower: a thin mast that is registered with {@link Relays} while it stands. */
public class RelayTowerBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);

    public RelayTowerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Only a server level is passed to Relays; client-side placement does nothing here.
        if (level instanceof ServerLevel serverLevel) Relays.addTower(serverLevel, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // The tower leaves Relays before the default neighbour handling runs.
        Relays.removeTower(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
    }
}
