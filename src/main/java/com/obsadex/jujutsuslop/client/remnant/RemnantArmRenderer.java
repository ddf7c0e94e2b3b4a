package com.obsadex.jujutsuslop.client.remnant;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Renders a cursed remnant arm item as the right arm model of the body it was taken from. */
public final class RemnantArmRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Built lazily on first use and then shared by every caller.
     */
    private static RemnantArmRenderer instance;

    /** One arm model part set plus the texture to draw it with. */
    private record Arm(List<ModelPart> parts, ResourceLocation texture) {}

    private PlayerModel<?> wide;
    private PlayerModel<?> slim;
    /**
     * Cache of skins for profiles not in the tab list, keyed by profile id.
     */
    private final Map<UUID, Skin> skins = new HashMap<>();
    /**
     * One dummy per type. It is cleared on resource reload and replaced when the client world
     * changes.
     */
    private final Map<EntityType<?>, Entity> dummies = new HashMap<>();

    private RemnantArmRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static RemnantArmRenderer instance() {
        if (instance == null) instance = new RemnantArmRenderer();
        return instance;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        wide = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
        slim = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
        dummies.clear();
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext type, PoseStack matrices, MultiBufferSource buffer, int light, int overlay) {
        // Models exist only after a reload. Render before the first reload builds them here, so
        // wide and slim are never null below.
        if (wide == null) m_6213_(Minecraft.m_91087_().m_91098_());

        Arm arm = resolve(stack.m_41783_());
        if (arm == null) return;

        // bound every cube of the arm at its neutral pose in model units, then scale to the slot
        float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        PoseStack unit = new PoseStack();
        for (ModelPart part : arm.parts) {
            // Measure at the neutral pose and unit scale. Otherwise a pose left by an entity
            // renderer would skew the box.
            Posed saved = Posed.neutral(part);
            part.m_171309_(unit, (p, path, index, cube) -> {
                box[0] = Math.min(box[0], cube.f_104335_); box[1] = Math.min(box[1], cube.f_104336_); box[2] = Math.min(box[2], cube.f_104337_);
                box[3] = Math.max(box[3], cube.f_104338_); box[4] = Math.max(box[4], cube.f_104339_); box[5] = Math.max(box[5], cube.f_104340_);
            });
            saved.restore(part);
        }
        // The box stays inverted (min > max) only when no part yielded a cube.
        if (box[0] > box[3]) return; // no cubes to draw - draw nothing rather than pose blind
        matrices.m_85836_();
        matrices.m_85837_(0.5D, 0.5D, 0.5D);
        matrices.m_85841_(1.0F, -1.0F, -1.0F); // flip into model space
        // GUI and item-frame views are capped to 12 model units long; other contexts draw at full size
        float size = box[4] - box[1];
        // A 24-unit-long arm gets norm 0.5 and draws 12 units long. Shorter arms are never
        // enlarged.
        if ((type == ItemDisplayContext.GUI || type == ItemDisplayContext.FIXED) && size > 12.0F) {
            float norm = 12.0F / size;
            matrices.m_85841_(norm, norm, norm);
        }
        // (min+max)/2 is the box centre in pixels. Dividing by 16 more gives blocks, hence /32. A
        // y range of 0 to 12 shifts by -0.375.
        matrices.m_252880_(-(box[0] + box[3]) / 32.0F, -(box[1] + box[4]) / 32.0F, -(box[2] + box[5]) / 32.0F);

        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(arm.texture));
        for (ModelPart part : arm.parts) {
            Posed saved = Posed.neutral(part);
            // An overlay of 0 is swapped for the no-overlay value.
            part.m_104301_(matrices, consumer, light, overlay == 0 ? OverlayTexture.f_118083_ : overlay);
            saved.restore(part);
        }
        matrices.m_85849_();
    }

    /**
     * The model parts and texture standing in for the stored body, by origin: a player draws
     * their own skin, a jjc body draws a wide player arm with its stored texture, any other
     * mob draws its own model's right arm, and anything else falls back to a default-skinned arm.
     */
    private Arm resolve(CompoundTag tag) {
        // A null tag or unknown kind reaches the default-skinned wide arm at the end.
        String kind = tag == null ? "" : tag.m_128461_("RemnantKind");
        switch (kind) {
            case "player" -> {
                Skin skin = skin(NbtUtils.m_129228_(tag.m_128469_("RemnantProfile")));
                PlayerModel<?> model = skin.slim ? slim : wide;
                return new Arm(List.of(model.f_102811_, model.f_103375_), skin.texture);
            }
            // Arrow cases never fall through. A null texture id, or a mob with no usable arm, ends
            // at the default arm below.
            case "jjc" -> {
                ResourceLocation skin = ResourceLocation.m_135820_(tag.m_128461_("RemnantTexture"));
                if (skin != null) return new Arm(List.of(wide.f_102811_, wide.f_103375_), skin);
            }
            case "mob" -> {
                Arm arm = mob(ResourceLocation.m_135820_(tag.m_128461_("RemnantEntity")));
                if (arm != null) return arm;
            }
            default -> {}
        }
        return new Arm(List.of(wide.f_102811_, wide.f_103375_), DefaultPlayerSkin.m_118626_());
    }

    /**
     * The right arm of any living entity kind: player models give arm and sleeve, humanoid
     * models their right arm, hierarchical models their {@code right_arm} part, anything else
     * is refused. Dummies are created once per type and rebuilt when the client world changes.
     */
    private Arm mob(ResourceLocation id) {
        Minecraft mc = Minecraft.m_91087_();
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null || mc.f_91073_ == null) return null;
        Entity dummy = dummies.get(type);
        // A dummy from a previous world is not reused; it is recreated in the current one.
        if (dummy == null || dummy.m_9236_() != mc.f_91073_) {
            dummy = type.m_20615_(mc.f_91073_);
            if (dummy == null) return null; // not every type can be created
            dummies.put(type, dummy);
        }
        EntityRenderer renderer = mc.m_91290_().m_114382_(dummy);
        // Only living-entity renderers expose a model to take an arm from.
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living)) return null;
        ResourceLocation texture = renderer.m_5478_(dummy);
        EntityModel<? extends LivingEntity> model = living.m_7200_();
        if (model instanceof PlayerModel<?> player) return new Arm(List.of(player.f_102811_, player.f_103375_), texture);
        if (model instanceof HumanoidModel<?> humanoid) return new Arm(List.of(humanoid.f_102811_), texture);
        if (model instanceof HierarchicalModel<?> hierarchical) {
            java.util.Optional<ModelPart> arm = hierarchical.m_233393_("right_arm");
            return arm.map(part -> new Arm(List.of(part), texture)).orElse(null);
        }
        return null;
    }

    private Skin skin(GameProfile profile) {
        if (profile == null || profile.getId() == null) return new Skin(DefaultPlayerSkin.m_118626_(), false);
        Minecraft mc = Minecraft.m_91087_();
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(profile.getId());
        if (info != null) return new Skin(info.m_105337_(), "slim".equals(info.m_105336_()));
        // The first lookup returns the id's default skin at once. The callback later overwrites
        // the entry once the real skin texture arrives.
        return skins.computeIfAbsent(profile.getId(), id -> {
            mc.m_91109_().m_118817_(profile, (type, location, texture) -> {
                if (type == MinecraftProfileTexture.Type.SKIN)
                    skins.put(id, new Skin(location, "slim".equals(texture.getMetadata("model"))));
            }, false);
            return new Skin(DefaultPlayerSkin.m_118627_(id), "slim".equals(DefaultPlayerSkin.m_118629_(id)));
        });
    }

    private record Skin(ResourceLocation texture, boolean slim) {}

    /**
     * Holds a model part at its neutral pose, unit scale and visible while the arm is measured
     * and drawn, then puts back the state it had, since the same model parts are shared with the
     * entity renderers.
     */
    private record Posed(PartPose pose, float xScale, float yScale, float zScale, boolean visible, boolean skipDraw) {
        static Posed neutral(ModelPart part) {
            // Save before overwriting. restore must get these exact values, or the shared part
            // stays altered for entity renderers.
            Posed saved = new Posed(part.m_171308_(), part.f_233553_, part.f_233554_, part.f_233555_, part.f_104207_, part.f_233556_);
            part.m_171322_(PartPose.f_171404_);
            part.f_233555_ = 1.0F; part.f_233554_ = 1.0F; part.f_233553_ = 1.0F;
            part.f_104207_ = true; part.f_233556_ = false;
            return saved;
        }
        void restore(ModelPart part) {
            part.m_171322_(pose);
            part.f_233553_ = xScale; part.f_233554_ = yScale; part.f_233555_ = zScale;
            part.f_104207_ = visible; part.f_233556_ = skipDraw;
        }
    }
}
