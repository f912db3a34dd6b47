package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A world-render context wrapper over Fabric's {@link LevelRenderEvents.CollectSubmits}:
 * exposes the pose stack, the camera, the projection and view matrices, a
 * {@code MultiBufferSource} opened over the submit node collector, and the tick delta.
 */
public final class WorldRenderContext {

    public interface Handler { void render(WorldRenderContext context); }

    /** Register a world-render handler on the CollectSubmits event. */
    public static void register(Handler h) {
        // Each handler gets its own listener and is called once per collected frame.
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderContext c) -> {
            CameraRenderState cam = c.levelState().cameraRenderState;
            // The buffer source is opened per event. The finally block closes it even if the
            // handler throws.
            MultiBufferSource f = MultiBufferSource.open(c.submitNodeCollector(), cam);
            try {
                // The context is valid only during render(). Its buffer source is closed as soon
                // as render() returns.
                h.render(new WorldRenderContext(c, cam, f));
            } finally {
                f.close();
            }
        });
    }

    private final LevelRenderContext ctx;
    private final CameraRenderState cam;
    private final MultiBufferSource frame;
    private WorldRenderContext(LevelRenderContext ctx,
                               CameraRenderState cam, MultiBufferSource frame) {
        this.ctx = ctx; this.cam = cam; this.frame = frame;
    }

    /** The pose stack of this level context, or a fresh one if it has none. */
    public PoseStack matrixStack() { final PoseStack ps = ctx.poseStack(); return ps != null ? ps : new PoseStack(); }
    /** Projection matrix (own mutable copy). */
    public Matrix4f projectionMatrix() { return new Matrix4f(cam.projectionMatrix); }
    /** View/position matrix (own mutable copy). */
    public Matrix4f positionMatrix() { return new Matrix4f(cam.viewRotationMatrix); }
    /** The MultiBufferSource opened for this frame. */
    public MultiBufferSource consumers() { return frame; }

    public final class Tick { public float getTickDelta(boolean ignoreFreeze) { return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(ignoreFreeze); } }
    public final class Cam {
        public Vec3 getPos() { return cam.pos; }
        public Vec3 position() { return cam.pos; }
        /**
         * Returns the camera's own quaternion, not a copy, so callers must not modify it.
         */
        public Quaternionf rotation() { return cam.orientation; }
    }

    public Cam camera() { return new Cam(); }
    public Tick tickCounter() { return new Tick(); }
}
