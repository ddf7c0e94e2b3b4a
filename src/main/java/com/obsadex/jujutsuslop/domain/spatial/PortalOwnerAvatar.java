/*
 * Provides, in a destination level, an entity that mirrors an owner in another level. resolve
 * finds the owner by UUID across the server's levels and returns it directly when it is already in
 * the destination. Otherwise it picks the domain portal leading from the owner's level to the
 * destination. The avatar is cached per owner and destination dimension and, on each successful
 * resolve, overwritten from the owner through that portal's transform. Each failure emits its own
 * diagnostic and returns null.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;

import qouteall.imm_ptl.core.portal.Portal;

/** Cached stand-in for an owner in another dimension, kept in sync with the owner through a domain portal's transform. */
public final class PortalOwnerAvatar {
    private record Key(UUID owner,ResourceKey<Level>level){}
    private static final Map<Key,Entity>CACHE=new ConcurrentHashMap<>();
    private PortalOwnerAvatar(){}

    public static Entity resolve(ServerLevel destination,String ownerToken,Entity carrier){
        UUID ownerId;try{ownerId=UUID.fromString(ownerToken);}catch(IllegalArgumentException ignored){JjcPortalCompatibility.diagnostic("owner_avatar_invalid_uuid");return null;}
        Entity owner=find(destination,ownerId);if(owner==null){JjcPortalCompatibility.diagnostic("owner_avatar_missing_owner");return null;}
        // An owner already in the destination is returned as is, with no avatar, transform or
        // audit.
        if(owner.m_9236_()==destination)return owner;
        Portal transform=findTransform((ServerLevel)owner.m_9236_(),destination);if(transform==null){JjcPortalCompatibility.diagnostic("owner_avatar_missing_transform");return null;}
        // compute does not store a null result, so a failed creation is retried on the
        // next call; an avatar bound to another level instance is replaced.
        Key key=new Key(ownerId,destination.m_46472_());Entity avatar=CACHE.compute(key,(ignored,cached)->cached!=null&&cached.m_9236_()==destination?cached:create(destination,owner));
        if(avatar==null){JjcPortalCompatibility.diagnostic("owner_avatar_create_failed");return null;}
        synchronize(avatar,owner,transform);JjcPortalCompatibility.auditOwnerAvatar(carrier,destination);return avatar;
    }

    private static Entity find(ServerLevel context,UUID id){for(ServerLevel level:context.m_7654_().m_129785_()){Entity found=level.m_8791_(id);if(found!=null&&!found.m_213877_())return found;}return null;}
    /**
     * The first domain portal in the owner's level whose destination dimension matches is taken,
     * so list order decides when there are several.
     */
    private static Portal findTransform(ServerLevel source,ServerLevel destination){for(Portal portal:ManagedDomainPortalTopology.portals(source))if(portal.getDestDim().equals(destination.m_46472_()))return portal;return null;}
    /**
     * Player owners get a fake player with their UUID and profile name; other owners get a new
     * entity of their type, and a null result reaches the create_failed diagnostic.
     */
    private static Entity create(ServerLevel destination,Entity owner){return owner instanceof ServerPlayer player?FakePlayerFactory.get(destination,new GameProfile(owner.m_20148_(),player.m_36316_().getName())):owner.m_6095_().m_20615_(destination);}

    @SuppressWarnings("deprecation")
    private static void synchronize(Entity avatar,Entity owner,Portal transform){
        // The persistent data is emptied over a copy of its key set and then merged with the
        // owner's, so keys the owner no longer has do not linger.
        var targetData=avatar.getPersistentData();for(String key:Set.copyOf(targetData.m_128431_()))targetData.m_128473_(key);targetData.m_128391_(owner.getPersistentData().m_6426_());
        Vec3 position=transform.transformPoint(owner.m_20182_());
        Vec3 velocity=transform.transformLocalVec(owner.m_20184_());
        // Yaw is atan2(z, x) in degrees minus 90, and pitch is minus asin(y) with y clamped to
        // [-1, 1] so rounding cannot give NaN; look (0, 0, 1) gives yaw 0, and y = 0.5 gives pitch
        // -30.
        Vec3 look=transform.transformLocalVec(owner.m_20154_()).m_82541_();float yaw=(float)Math.toDegrees(Math.atan2(look.f_82481_,look.f_82479_))-90f,pitch=(float)-Math.toDegrees(Math.asin(Math.max(-1,Math.min(1,look.f_82480_))));
        avatar.m_146884_(position);avatar.m_20256_(velocity);avatar.m_146922_(yaw);avatar.m_146926_(pitch);avatar.m_20084_(owner.m_20148_());
        if(avatar instanceof LivingEntity living&&owner instanceof LivingEntity source){living.m_21153_(Math.min(living.m_21233_(),source.m_21223_()));for(EquipmentSlot slot:EquipmentSlot.values())living.m_8061_(slot,source.m_6844_(slot).m_41777_());}
    }
}
