/*
 * Custom crafting recipe: matches accepts a grid holding exactly one combat jacket, one shoulder
 * rig and no other item, and craft returns a new jacket with a boolean ExoRig tag set. The
 * Container overrides cast their argument to CraftingContainer and delegate to these two methods.
 * SERIALIZER builds instances from the id and category.
 */
package technologies.next.bots.exo;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Combines a combat jacket and a shoulder rig into a combat jacket tagged {@code ExoRig}.
 */
public final class ExoRigRecipe extends CustomRecipe {

    public static final SimpleCraftingRecipeSerializer<ExoRigRecipe> SERIALIZER =
            new SimpleCraftingRecipeSerializer<>(ExoRigRecipe::new);

    public ExoRigRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean matches(CraftingContainer inv, Level world) {
        // Any stack that is neither item fails at once; for example, a jacket, a rig and a stick
        // return false. Two jackets plus one rig get through the loop but fail the final count
        // check.
        int jackets = 0, rigs = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) {
                continue;
            }
            if (s.m_150930_(ExoItems.COMBAT_JACKET)) {
                jackets++;
            } else if (s.m_150930_(ExoItems.SHOULDER_RIG)) {
                rigs++;
            } else {
                return false;
            }
        }
        return jackets == 1 && rigs == 1;
    }

    public ItemStack craft(CraftingContainer inv, RegistryAccess registryManager) {
        // The output is built fresh from the item alone, so nothing on the input jacket carries
        // over; only the ExoRig flag is set.
        ItemStack r = new ItemStack(ExoItems.COMBAT_JACKET);
        r.m_41784_().m_128379_("ExoRig", true);
        return r;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Two slots are the minimum that can hold both inputs: a 1x2 or 2x1 grid passes, and a 1x1
        // grid does not.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER;
    }

    // Bridge the Container-based recipe methods to the CraftingContainer ones above.
    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return craft((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
