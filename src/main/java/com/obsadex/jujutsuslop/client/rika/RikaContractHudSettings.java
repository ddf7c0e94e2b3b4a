/*
 * Holds the Rika contract HUD's position, size and opacity, keeps every value finite and in range,
 * stores them through ModConfigs, and works out an on-screen box for a given screen size.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.obsadex.jujutsuslop.ModConfigs;

public record RikaContractHudSettings(double x, double y, double size, double opacity) {
    public static final double WIDTH = 236;
    public static final double HEIGHT = 88;

    public record Bounds(double x, double y, double scale) {
        public double width() { return WIDTH * scale; }
        public double height() { return HEIGHT * scale; }
        public boolean contains(double mx, double my) { return mx>=x && my>=y && mx<x+width() && my<y+height(); }
    }

    public RikaContractHudSettings {
        // A non-finite value falls back to its default and a finite one is clamped. x and y use -1
        // to 1, and a negative value means the default anchor. size uses 0.5 to 2.5 and opacity
        // uses 0 to 1.
        x=finite(x,-1,-1,1); y=finite(y,-1,-1,1);
        size=finite(size,1,.5,2.5); opacity=finite(opacity,1,0,1);
    }
    private static double finite(double v,double d,double min,double max){return Double.isFinite(v)?Math.max(min,Math.min(max,v)):d;}
    public static RikaContractHudSettings load(){ return new RikaContractHudSettings(ModConfigs.RIKA_HUD_X.get(),ModConfigs.RIKA_HUD_Y.get(),ModConfigs.RIKA_HUD_SIZE.get(),ModConfigs.RIKA_HUD_OPACITY.get()); }
    public void save(){ ModConfigs.RIKA_HUD_X.set(x); ModConfigs.RIKA_HUD_Y.set(y); ModConfigs.RIKA_HUD_SIZE.set(size); ModConfigs.RIKA_HUD_OPACITY.set(opacity); ModConfigs.CLIENT_SPEC.save(); }
    public Bounds bounds(int width,int height){
        // For a 480 by 270 screen, fit is min(472/236, 262/88) = 2, so size 1 gives scale 1,
        // travelX 236 and travelY 174. Then x = -1 puts xx at 240, at the right edge, and y = -1
        // puts yy at 4 + 174 * .26 = 49.24.
        double fit=Math.max(.01,Math.min((width-8)/WIDTH,(height-8)/HEIGHT)); double scale=Math.min(fit,size);
        double travelX=Math.max(0,width-8-WIDTH*scale), travelY=Math.max(0,height-8-HEIGHT*scale);
        double xx=x<0?4+travelX:4+x*travelX, yy=y<0?4+travelY*.26:4+y*travelY;
        return new Bounds(Math.max(4,Math.min(4+travelX,xx)),Math.max(4,Math.min(4+travelY,yy)),scale);
    }
}
