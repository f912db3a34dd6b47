// Stand-in for Minecraft's ChestBlockEntity: plain, only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A 27-slot chest. */
public class ChestBlockEntity extends BlockEntity {
	private final SimpleContainer items = new SimpleContainer(27) {
		@Override
		public void setChanged() {
			ChestBlockEntity.this.setChanged();
		}
	};

	public ChestBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.CHEST, pos, state);
	}

	/**
	 * Unlike Minecraft's chest entity, this one is no Container itself; its slots live in this
	 * object.
	 */
	public SimpleContainer items() {
		return items;
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		items.fromItemList(input.listOrEmpty("Items", ItemStack.CODEC));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		items.storeAsItemList(output.list("Items", ItemStack.CODEC));
	}
}
