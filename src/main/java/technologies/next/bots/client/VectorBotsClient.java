/*
 * Sets up the mod's client side once at startup. It maps each block entity type and entity type
 * from VectorBots and Rail to the renderer that draws it. It runs NightjarShake.tick at the end of
 * every client level tick and calls register on each client hook class. It also adds two block-use
 * listeners that act only on the client: the first opens the servo arm config screen, and the
 * second asks RemoteClient to reopen its roster. Fabric runs these listeners in registration
 * order, so the servo arm listener sees each click first.
 */
package technologies.next.bots.client;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;

import technologies.next.bots.ServoArmBlockEntity;
import technologies.next.bots.VectorBots;

/**
 * Client-side setup: block entity and entity renderer registration, the client hooks
 * (HUD, input, effects, sounds) and the servo arm config-screen shortcut.
 */
public class VectorBotsClient implements ClientModInitializer {
    /**
     * Fabric calls this once when the client starts, so every renderer is in place before any
     * world is drawn.
     */
    @Override
    public void onInitializeClient() {
        // Each factory ignores the renderer context and builds a new renderer whenever the game
        // asks for one.
        BlockEntityRenderers.register(VectorBots.SERVO_ARM_BE, ctx -> new ServoArmBlockRenderer());
        BlockEntityRenderers.register(VectorBots.SURVEILLANCE_MONITOR_BE, ctx -> new BotsSurveillanceMonitorRenderer());
        BlockEntityRenderers.register(VectorBots.SECURITY_CAMERA_BE, ctx -> new SecurityCameraRenderer());
        BlockEntityRenderers.register(VectorBots.SENTRY_TURRET_BE, ctx -> new SentryTurretRenderer());
        BlockEntityRenderers.register(VectorBots.MISSILE_BATTERY_BE, ctx -> new MissileBatteryRenderer());

        // Rail vehicle renderers.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(technologies.next.bots.rail.Rail.LOCOMOTIVE, LocomotiveRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(technologies.next.bots.rail.Rail.TRAIN_CAR, TrainCarRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(technologies.next.bots.rail.Rail.MONORAIL, MonorailRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(technologies.next.bots.rail.Rail.ORBITING_DISH, OrbitingDishRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.PLASMA_BOLT, PlasmaBoltRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.MISSILE, MissileRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.AUTOCANNON_ROUND, AutocannonTracerRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.SPIDER_QUAD, SpiderQuadRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.NIGHTJAR, NightjarRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.NIGHTJAR_MK2, NightjarMk2Renderer::new);
        // This tick hook sits among the renderer registrations, but it is independent of them, so
        // it could be registered anywhere in this method.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_LEVEL_TICK
                .register(NightjarShake::tick);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.SPIDER_QUAD_MORTAR, SpiderQuadMortarRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.MORTAR_SHELL, MortarShellRenderer::new);
        // The Cradle variants; the Vanguard shares the Cradle renderer.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.CRADLE, CradleRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.CRADLE_VANGUARD, CradleRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.CRADLE_FA, CradleFaRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.CRADLE_H, CradleHRenderer::new);

        TargetingHud.register();
        RemoteKeys.register();
        ArtyMarks.register();
        RemoteClient.register();
        CradleClient.register();
        TerminalClient.register();
        ExoClient.register();
        MuzzleFx.register();
        AutocannonLoop.register();
        // The Field Hand registration comes after the hook calls, which is harmless because the
        // registry only needs each entity type registered before rendering begins.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.FIELD_HAND, FieldHandRenderer::new);

        BlockEntityRenderers.register(VectorBots.FIELD_HAND_DOCK_BE, ctx -> new FieldHandDockRenderer());
        BlockEntityRenderers.register(VectorBots.CONTROL_POD_BE, ctx -> new ControlPodRenderer());
        // The control pod seat draws nothing itself.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(VectorBots.CONTROL_POD_SEAT, net.minecraft.client.renderer.entity.NoopRenderer::new);

        // Empty-hand Shift+right-click on a servo arm (any variant but 1) opens its config screen.
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Returning PASS keeps normal handling, so Shift+right-click with an item in hand or
            // with the off hand still uses the item or block as usual. Server-side calls also pass
            // through untouched.
            if(!world.isClientSide() || !player.isShiftKeyDown() || hand != InteractionHand.MAIN_HAND
                    || !player.getItemInHand(hand).isEmpty())
                return InteractionResult.PASS;
            // A position with no block entity gives null, and null fails the instanceof test
            // below, so that click falls through to PASS.
            BlockEntity be = world.getBlockEntity(hit.getBlockPos());
            if(be instanceof ServoArmBlockEntity arm && arm.variant() != 1) {
                // SUCCESS stops Fabric from calling any later UseBlockCallback listeners. A seated
                // player who opens this screen therefore does not also trigger the roster listener
                // registered below.
                Minecraft.getInstance().setScreenAndShow(new ServoArmConfigScreen(arm));
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
        // The pod lets a rider's click through: seated, it brings the roster back (reopenRoster checks the rest).
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // This fires on every client-side block use while the player rides any entity, not
            // only the pod. It always returns PASS, so the normal block interaction still happens
            // afterwards.
            if(world.isClientSide() && player.isPassenger()) RemoteClient.reopenRoster();
            return InteractionResult.PASS;
        });
    }
}
