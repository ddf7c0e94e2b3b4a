/*
 * Samples a looping idle clip of 38 joint matrices and uses it to skin interleaved vertex arrays.
 * The constructor validates the frame table. update turns a time in seconds into one pose per
 * joint by Catmull-Rom interpolation across the looping frames. deform then moves positions and
 * normals with whatever pose the latest update left, which is identity before the first update.
 * The pose matrices, sample buffer and scratch vectors are reused on every call, so one instance
 * is not meant to be driven from two threads at once.
 */
package com.obsadex.jujutsuslop.client.mahoraga;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MahoragaIdleMotion {
    private final float[][][] frames;
    private final float period;
    private final Matrix4f[] pose;
    private final float[] sampled=new float[16];
    private final Vector3f scratchA=new Vector3f(),scratchB=new Vector3f();

    public MahoragaIdleMotion(float[][][] extractedFrames,float periodSeconds){
        if(extractedFrames.length<4||!Float.isFinite(periodSeconds)||periodSeconds<=0)throw new IllegalArgumentException("Invalid Mahoraga idle duration");
        int joints=extractedFrames[0].length;
        if(joints!=38)throw new IllegalArgumentException("Incomplete Mahoraga idle rig");
        frames=extractedFrames;period=periodSeconds;
        pose=new Matrix4f[joints];
        for(int j=0;j<joints;j++)pose[j]=new Matrix4f();
        for(float[][] frame:frames){
            if(frame.length!=joints)throw new IllegalArgumentException("Idle joint mismatch");
            for(float[] matrix:frame){if(matrix.length!=16)throw new IllegalArgumentException("Invalid idle matrix");for(float value:matrix)if(!Float.isFinite(value))throw new IllegalArgumentException("Nonfinite idle matrix");}
        }
    }

    public void update(float seconds){
        // The double modulo keeps negative times in range: period 2, 10 frames, seconds -0.5 gives
        // 1.5/2*10 = 7.5, so i=7 and t=0.5.
        float frame=((seconds%period+period)%period/period)*frames.length;
        // The min guards against float rounding that would land exactly on frames.length.
        int i=Math.min((int)frame,frames.length-1);float t=frame-i;
        float t2=t*t,t3=t2*t;
        // Neighbours wrap around the loop: with 10 frames and i=9, before=8, next=0 and after=1.
        int before=(i+frames.length-1)%frames.length,next=(i+1)%frames.length,after=(i+2)%frames.length;
        for(int j=0;j<pose.length;j++){
            for(int k=0;k<16;k++){
                float p0=frames[before][j][k],p1=frames[i][j][k],p2=frames[next][j][k],p3=frames[after][j][k];
                // Uniform Catmull-Rom per matrix element: it gives p1 at t=0 and p2 at t=1, shaped
                // by p0 and p3.
                sampled[k]=0.5F*(2F*p1+(-p0+p2)*t+(2F*p0-5F*p1+4F*p2-p3)*t2+(-p0+3F*p1-3F*p2+p3)*t3);
            }
            // JOML reads the 16 floats in column-major order.
            pose[j].set(sampled);
        }
    }

    /**
     * Each vertex is 8 floats (position xyz, uv, normal xyz), and weights holds one fractional
     * joint index per vertex. For example, w=12.25 blends joints 12 and 13 by 0.25, and w=37
     * clamps lo to 36 with blend 1, so it uses joint 37.
     */
    public void deform(float[] source,float[] weights,float[] target){
        for(int i=0,vertex=0;i<source.length;i+=8,vertex++){
            float w=weights[vertex];int lo=Math.min(pose.length-2,(int)w);float blend=w-lo;
            scratchA.set(source[i],source[i+1],source[i+2]);scratchB.set(scratchA);
            pose[lo].transformPosition(scratchA);pose[lo+1].transformPosition(scratchB);scratchA.lerp(scratchB,blend);
            // UVs are copied unchanged.
            target[i]=scratchA.x;target[i+1]=scratchA.y;target[i+2]=scratchA.z;target[i+3]=source[i+3];target[i+4]=source[i+4];
            scratchA.set(source[i+5],source[i+6],source[i+7]);scratchB.set(scratchA);
            // Directions ignore translation, and the lerped normal is renormalised.
            pose[lo].transformDirection(scratchA);pose[lo+1].transformDirection(scratchB);scratchA.lerp(scratchB,blend).normalize();
            target[i+5]=scratchA.x;target[i+6]=scratchA.y;target[i+7]=scratchA.z;
        }
    }
}
