// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}
    /**
     * Plain fields made here are never put in BuiltInRegistries.SOUND_EVENT in this stub, and only
     * the Holder.Reference fields built by holder are registered, unlike Minecraft, which
     * registers every vanilla sound event. The ids given here are also not the game's own sound
     * ids, so lookups by a real vanilla id find none of these events.
     */
    private static SoundEvent sound(String name) { return SoundEvent.m_262824_(new ResourceLocation(name)); }
    private static Holder.Reference<SoundEvent> holder(String name) { SoundEvent e = sound(name); BuiltInRegistries.SOUND_EVENT.register(e.m_11660_(), e); return (Holder.Reference<SoundEvent>) BuiltInRegistries.SOUND_EVENT.m_263177_(e); }
    public static final SoundEvent f_11668_ = sound("vanilla.s11668");
    public static final Holder.Reference<SoundEvent> f_11689_ = holder("vanilla.s11689");
    public static final SoundEvent f_11699_ = sound("vanilla.s11699");
    public static final SoundEvent f_11700_ = sound("vanilla.s11700");
    public static final SoundEvent f_11713_ = sound("vanilla.s11713");
    public static final SoundEvent f_11736_ = sound("vanilla.s11736");
    public static final SoundEvent f_11737_ = sound("vanilla.s11737");
    public static final SoundEvent f_11738_ = sound("vanilla.s11738");
    public static final SoundEvent f_11739_ = sound("vanilla.s11739");
    public static final SoundEvent f_11744_ = sound("vanilla.s11744");
    public static final SoundEvent f_11746_ = sound("vanilla.s11746");
    public static final SoundEvent f_11755_ = sound("vanilla.s11755");
    public static final SoundEvent f_11794_ = sound("vanilla.s11794");
    public static final SoundEvent f_11852_ = sound("vanilla.s11852");
    public static final SoundEvent f_11860_ = sound("vanilla.s11860");
    public static final SoundEvent f_11874_ = sound("vanilla.s11874");
    public static final SoundEvent f_11887_ = sound("vanilla.s11887");
    public static final SoundEvent f_11893_ = sound("vanilla.s11893");
    public static final SoundEvent f_11894_ = sound("vanilla.s11894");
    public static final SoundEvent f_11912_ = sound("vanilla.s11912");
    public static final SoundEvent f_11913_ = sound("vanilla.s11913");
    public static final SoundEvent f_11920_ = sound("vanilla.s11920");
    public static final SoundEvent f_11936_ = sound("vanilla.s11936");
    public static final SoundEvent f_11937_ = sound("vanilla.s11937");
    public static final SoundEvent f_11983_ = sound("vanilla.s11983");
    public static final SoundEvent f_12054_ = sound("vanilla.s12054");
    public static final SoundEvent f_12056_ = sound("vanilla.s12056");
    public static final SoundEvent f_12089_ = sound("vanilla.s12089");
    public static final SoundEvent f_12090_ = sound("vanilla.s12090");
    public static final Holder.Reference<SoundEvent> f_12208_ = holder("vanilla.s12208");
    public static final Holder.Reference<SoundEvent> f_12209_ = holder("vanilla.s12209");
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("vanilla.s12211");
    public static final Holder.Reference<SoundEvent> f_12215_ = holder("vanilla.s12215");
    public static final SoundEvent f_12232_ = sound("vanilla.s12232");
    public static final SoundEvent f_12275_ = sound("vanilla.s12275");
    public static final SoundEvent f_12288_ = sound("vanilla.s12288");
    public static final SoundEvent f_12313_ = sound("vanilla.s12313");
    public static final SoundEvent f_12316_ = sound("vanilla.s12316");
    public static final SoundEvent f_12317_ = sound("vanilla.s12317");
    public static final SoundEvent f_12321_ = sound("vanilla.s12321");
    public static final SoundEvent f_12346_ = sound("vanilla.s12346");
    public static final SoundEvent f_12347_ = sound("vanilla.s12347");
    public static final SoundEvent f_12376_ = sound("vanilla.s12376");
    public static final SoundEvent f_12388_ = sound("vanilla.s12388");
    public static final SoundEvent f_12404_ = sound("vanilla.s12404");
    public static final SoundEvent f_12444_ = sound("vanilla.s12444");
    public static final SoundEvent f_12470_ = sound("vanilla.s12470");
    public static final Holder.Reference<SoundEvent> f_12490_ = holder("vanilla.s12490");
    public static final SoundEvent f_12496_ = sound("vanilla.s12496");
    public static final SoundEvent f_12519_ = sound("vanilla.s12519");
    public static final SoundEvent f_12537_ = sound("vanilla.s12537");
    public static final SoundEvent f_12541_ = sound("vanilla.s12541");
    public static final SoundEvent f_12563_ = sound("vanilla.s12563");
    public static final SoundEvent f_12601_ = sound("vanilla.s12601");
    public static final SoundEvent f_144050_ = sound("vanilla.s144050");
    public static final SoundEvent f_144053_ = sound("vanilla.s144053");
    public static final SoundEvent f_144128_ = sound("vanilla.s144128");
    public static final SoundEvent f_144130_ = sound("vanilla.s144130");
    public static final SoundEvent f_144243_ = sound("vanilla.s144243");
    public static final SoundEvent f_215740_ = sound("vanilla.s215740");
    public static final SoundEvent f_215753_ = sound("vanilla.s215753");
    public static final SoundEvent f_215762_ = sound("vanilla.s215762");
    public static final SoundEvent f_215769_ = sound("vanilla.s215769");
    public static final SoundEvent f_215771_ = sound("vanilla.s215771");
    public static final SoundEvent f_215772_ = sound("vanilla.s215772");
    public static final SoundEvent f_215776_ = sound("vanilla.s215776");
    public static final SoundEvent f_215780_ = sound("vanilla.s215780");
    public static final SoundEvent f_276532_ = sound("vanilla.s276532");
}
