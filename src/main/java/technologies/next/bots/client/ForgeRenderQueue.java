/*
 * Collects entity renderer factories before Forge's RegisterRenderers event and hands them over
 * when flush receives that event.
 */
package technologies.next.bots.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

public final class ForgeRenderQueue {

    private ForgeRenderQueue() {}

    private record Entry(EntityType<?> type, EntityRendererProvider<?> factory) {}

    private static final List<Entry> QUEUE = new ArrayList<>();

    /**
     * The shared T ties the factory to a supertype of the entity type; the Entry record then
     * stores both under wildcards.
     */
    public static synchronized <T extends Entity> void entity(
            EntityType<? extends T> type,
            EntityRendererProvider<T> factory
    ) {
        QUEUE.add(new Entry(type, factory));
    }

    public static synchronized void flush(EntityRenderersEvent.RegisterRenderers event) {
        for (Entry entry : QUEUE) {
            event.registerEntityRenderer(entry.type(), entry.factory());
        }
        // Cleared so a second flush does not register the same entries again; entries added after
        // this wait for the next flush.
        QUEUE.clear();
    }
}
