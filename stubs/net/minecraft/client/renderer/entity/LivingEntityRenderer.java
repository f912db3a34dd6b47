// Stand-in for Minecraft's LivingEntityRenderer: plain, only what the mod calls. Turns the body, flips into model space,
// poses the model from the state and submits it, then the worn items with a Fabric ArmorRenderer, then the layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
		extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
	private static final EquipmentSlot[] WORN = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
	/** Walk animation per entity: position, last tick counted. */
	private static final Map<LivingEntity, float[]> WALK = new WeakHashMap<>();
	protected M model;
	protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

	protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
		super(context);
		this.model = model;
		this.shadowRadius = shadowRadius;
	}

	@Override
	public M getModel() { return model; }

	public final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

	public abstract Identifier getTextureLocation(S state);

	@Override
	public void extractRenderState(T entity, S st, float pt) {
		super.extractRenderState(entity, st, pt);
		st.bodyRot = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
		st.yRot = Mth.wrapDegrees(Mth.rotLerp(pt, entity.yHeadRotO, entity.yHeadRot) - st.bodyRot);
		st.xRot = Mth.lerp(pt, entity.xRotO, entity.getXRot());
		st.deathTime = entity.deathTime > 0 ? entity.deathTime + pt : 0;
		st.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
		st.isCrouching = entity.isShiftKeyDown();
		if (st instanceof HumanoidRenderState h) {
			// Walk position and speed come from each tick's horizontal movement, kept per entity
			// here, unlike Minecraft, which reads the entity's own walk animation state.
			float[] w = WALK.computeIfAbsent(entity, e -> new float[] { 0, entity.tickCount });
			double dx = entity.getX() - entity.xo, dz = entity.getZ() - entity.zo;
			float speed = Math.min(1f, (float) Math.sqrt(dx * dx + dz * dz) * 4f);
			if (w[1] != entity.tickCount) {
				w[0] += speed;
				w[1] = entity.tickCount;
			}
			h.walkAnimationPos = w[0] + speed * pt;
			h.walkAnimationSpeed = speed;
			h.attackTime = entity.getAttackAnim(pt);
			for (EquipmentSlot s : WORN) h.equipment.put(s, entity.getItemBySlot(s).copy());
		}
	}

	@Override
	public void submit(S st, PoseStack ps, SubmitNodeCollector out, CameraRenderState camera) {
		ps.pushPose();
		setupRotations(st, ps, st.bodyRot, st.scale);
		ps.scale(-1, -1, 1);
		scale(st, ps);
		ps.translate(0, -1.501F, 0);
		model.setupAnim(st);
		RenderType type = getRenderType(st, !st.isInvisible, false, false);
		if (type != null) out.submitModelPart(model.root(), ps, type, st.lightCoords, getOverlayCoords(st, 0));
		if (!st.isInvisible) {
			if (st instanceof HumanoidRenderState h && model instanceof HumanoidModel<?> hm) submitWorn(ps, out, h, hm);
			for (RenderLayer<S, M> layer : layers) {
				String prev = out.owner(layer);
				layer.submit(ps, out, st.lightCoords, st, st.yRot, st.xRot);
				out.owner(prev);
			}
		}
		ps.popPose();
		super.submit(st, ps, out, camera);
	}

	private static void submitWorn(PoseStack ps, SubmitNodeCollector out, HumanoidRenderState st, HumanoidModel<?> model) {
		for (EquipmentSlot slot : WORN) {
			ItemStack stack = st.equipment.get(slot);
			ArmorRenderer r = stack == null || stack.isEmpty() ? null : ArmorRenderer.get(stack.getItem());
			if (r == null) continue;
			String prev = out.owner(r);
			r.render(ps, out, stack, st, slot, st.lightCoords, model);
			out.owner(prev);
		}
	}

	protected void scale(S state, PoseStack poseStack) {
	}

	/** Faces the body's yaw; a dying entity tips over onto its side. */
	protected void setupRotations(S st, PoseStack ps, float bodyRot, float scale) {
		ps.rotate(Axis.YP.rotationDegrees(180.0F - bodyRot));
		// Tips over linearly across 20 ticks, unlike Minecraft, which eases the fall with a square
		// root.
		if (st.deathTime > 0) ps.rotate(Axis.ZP.rotationDegrees(90.0F * Math.min(1.0F, st.deathTime / 20.0F)));
	}

	protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
		// Ignores the translucent and glowing flags and always uses cutout, unlike Minecraft,
		// which picks translucent or outline types for those and otherwise the model's render
		// type.
		return bodyVisible ? RenderTypes.entityCutout(getTextureLocation(state)) : null;
	}

	/** Overlay: u = white flash (0..15), v = 1 while hurt or dying (red). */
	public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
		// Uses v 1 or 0, unlike Minecraft, whose overlay texture puts the red row at v 3 and the
		// plain one at v 10.
		return OverlayTexture.pack((int) (whiteOverlayProgress * 15), state.hasRedOverlay ? 1 : 0);
	}
}
