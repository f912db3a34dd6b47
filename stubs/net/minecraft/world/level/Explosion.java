// Stand-in for Minecraft's Explosion: plain, only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** One explosion as Level.explode carries it out. */
public record Explosion() {
}
