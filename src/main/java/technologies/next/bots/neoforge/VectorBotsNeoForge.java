/*
 * Wires the mod into NeoForge on the common side. It first marks both network helpers as native.
 * It then listens on the mod bus to register two client-to-server payloads and to run the shared
 * initializer during registration.
 */
package technologies.next.bots.neoforge;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.RegisterEvent;

import technologies.next.bots.RemoteNet;
import technologies.next.bots.TerminalNet;
import technologies.next.bots.VectorBots;

@Mod("vectorbots")
public final class VectorBotsNeoForge {
    public VectorBotsNeoForge(IEventBus modBus) {
        RemoteNet.NATIVE = true;
        TerminalNet.NATIVE = true;
        modBus.addListener(this::onRegister);
        modBus.addListener(this::onRegisterPayloads);
    }

    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Each registrar is versioned "1" and marked optional, so a side that lacks these payloads
        // can still connect. Handlers defer onto the server thread with enqueueWork before
        // touching game state.
        event.registrar("1").optional().playToServer(
                RemoteNet.InputPayload.ID, RemoteNet.InputPayload.CODEC,
                (RemoteNet.InputPayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> RemoteNet.handle((ServerPlayer) ctx.player(), payload))
        );
        event.registrar("1").optional().playToServer(
                TerminalNet.NamePayload.ID, TerminalNet.NamePayload.CODEC,
                (TerminalNet.NamePayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> TerminalNet.handle((ServerPlayer) ctx.player(), payload))
        );
    }

    /**
     * RegisterEvent fires once per registry, so the key check keeps onInitialize from running
     * repeatedly.
     */
    private void onRegister(RegisterEvent event) {
        // Common init runs once, when the block registry is being filled
        if (event.getRegistryKey().equals(Registries.BLOCK)) {
            new VectorBots().onInitialize();
        }
    }
}
