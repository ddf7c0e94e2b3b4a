/*
 * Rolls bonus item rewards for a cleared mission from an archive grade. One roll picks among three
 * rare items, and a separate, independent roll picks a cache item. Each success is added to the
 * rewards list as a stack, and the display names are returned joined.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class RareMissionRewards {
    private static final String[] ITEMS = {"cursed_technique_changer", "profession_changer", "sukuna_finger"};
    private static final String[] CACHE = {"slaughter_demon","inverted_spear_of_heaven","sword_okkotsu_yuta","sword_black","playful_cloud","sword_of_extermination","mahoraga_wheel_helmet","naginata","weapon_nanami","nyoi_staff","mei_mei_axe","split_soul_katana","sword_ogi","sword_miwa_kasumi","recommendation_1","recommendation_2","supreme_martial_solution","hiten","fester_life_blade","dragon_bone","gavel","sword_shigemo","knife","hammer","black_rope","sword_kusakabe","g_staff","death_painting","itadori_arm","broom","pistol"};
    /**
     * Below archive 5 there is no chance; archive 5 gives 4%, 6 gives 6%, and 7 or higher is
     * capped at 8%.
     */
    public static int percent(int archive){return archive<5?0:2*Math.min(4,archive-3);}
    /**
     * Per-mille chance: archive 5 gives 20 (2.0%), 6 gives 30, and 7 or higher is capped at 40
     * (4.0%).
     */
    public static int cachePermille(int archive){return archive<5?0:2*Math.min(20,10+(archive-5)*5);}
    public static String roll(int archive, RandomSource random) {
        int chance=percent(archive);
        // Two draws are used, one for success and one for the item, so each of the three items has
        // equal odds; a miss returns an empty id.
        return chance>0&&random.m_188503_(100)<chance?ITEMS[random.m_188503_(ITEMS.length)]:"";
    }
    /**
     * The percentages come from the same functions used by the rolls; the stated count of 31
     * matches the entries in CACHE.
     */
    public static String description(int archive){int chance=percent(archive);return chance==0?"No rare bonus roll at this grade.":chance+"% combined chance for a Cursed Technique Changer, Profession Changer or Sukuna Finger, chosen equally. Separate "+(cachePermille(archive)/10.0)+"% chance for an Armoury / Stevenson cache item, chosen equally from 31 items. No mastery orbs. Both rolls can succeed. Repeat clears qualify; failures and abandonment do not. Collect rewards after returning.";}
    /**
     * The cache roll runs whether or not the first roll succeeded, so both can land; the result is
     * empty, one name, or both names joined by a comma.
     */
    public static String award(ServerPlayer p, int archive, ListTag rewards){String id=roll(archive,p.m_217043_());String first=add(id,rewards);String second=cachePermille(archive)>0&&p.m_217043_().m_188503_(1000)<cachePermille(archive)?add(CACHE[p.m_217043_().m_188503_(CACHE.length)],rewards):"";return first.isEmpty()?second:second.isEmpty()?first:first+", "+second;}
    /**
     * Ids are looked up in the jujutsucraft namespace; an unknown or air item adds nothing and
     * returns empty, and each added stack is written with an empty tag.
     */
    private static String add(String id,ListTag rewards){if(id.isEmpty())return "";Item item=ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft",id));if(item==null||item==Items.f_41852_)return "";rewards.add(new ItemStack(item).m_41739_(new CompoundTag()));return item.m_41466_().getString();}
    private RareMissionRewards() {}
}
