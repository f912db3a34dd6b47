/*
 * Client-only entry point that plugs NeoForge's sendToServer into the send hooks of both network
 * helpers. It starts the shared client initializer while key mappings are being registered.
 */
package technologies.next.bots.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import technologies.next.bots.RemoteNet;
import technologies.next.bots.TerminalNet;
import technologies.next.bots.client.VectorBotsClient;

@Mod(value = "vectorbots", dist = Dist.CLIENT)
public final class VectorBotsNeoForgeClient {
    /**
     * The hooks are assigned in the constructor, before any mod-bus event is dispatched, so they
     * are in place before the client initializer runs.
     */
    public VectorBotsNeoForgeClient(IEventBus modBus) {
        // Client send paths; sending is silently skipped where it is unsupported.
        RemoteNet.CLIENT_SEND = p -> {
            try {
                PacketDistributor.sendToServer(p);
            } catch (UnsupportedOperationException ignored) {
            }
        };
        TerminalNet.CLIENT_SEND = p -> {
            try {
                PacketDistributor.sendToServer(p);
            } catch (UnsupportedOperationException ignored) {
            }
        };
        // HIGHEST priority places the client initializer ahead of other listeners of this event.
        modBus.addListener(EventPriority.HIGHEST, RegisterKeyMappingsEvent.class, this::onRegisterKeyMappings);
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The event is used only as a timing point and is not passed to the initializer.
        new VectorBotsClient().onInitializeClient();
    }
}
