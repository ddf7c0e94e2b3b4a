/*
 * Overwrites out's positions with rest plus the six weighted basis offsets, then gives each
 * triangle's three corners the unit cross product of its two edges from the first corner, falling
 * back to rest's first-corner normal when that product's length is below 1e-9. Floats 3 and 4 of
 * each vertex are never written, so out must already hold them.
 */
package com.obsadex.jujutsuslop.client.rika;

/** Applies weighted shadow morphs to vertex positions and recomputes flat triangle normals. */
public final class PartialRikaShadow {
  private PartialRikaShadow() {}

  public static void deform(float[] rest,float[][]bases,float[]weights,float[]out){for(int vertex=0;vertex<rest.length/8;vertex++){final int position=vertex*8,delta=vertex*3;for(int i=0;i<3;i++){float value=rest[position+i];for(int shape=0;shape<6;shape++)value+=bases[shape][delta+i]*weights[shape];out[position+i]=value;}}
    for(int triangle=0;triangle<out.length;triangle+=24){final float ax=out[triangle+8]-out[triangle],ay=out[triangle+9]-out[triangle+1],az=out[triangle+10]-out[triangle+2];final float bx=out[triangle+16]-out[triangle],by=out[triangle+17]-out[triangle+1],bz=out[triangle+18]-out[triangle+2];float x=ay*bz-az*by,y=az*bx-ax*bz,z=ax*by-ay*bx,length=(float)Math.sqrt(x*x+y*y+z*z);if(length<1.0e-9f){x=rest[triangle+5];y=rest[triangle+6];z=rest[triangle+7];}else{x/=length;y/=length;z/=length;}
      for(int vertex=0;vertex<3;vertex++){final int position=triangle+vertex*8;out[position+5]=x;out[position+6]=y;out[position+7]=z;}}
  }
}
