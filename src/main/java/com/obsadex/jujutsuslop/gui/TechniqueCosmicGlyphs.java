package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Vector glyphs authored in centred unit coordinates; the primitives below are scaled to the
 * requested size when drawn, with extra glow strokes above 12 GUI pixels.
 */
public final class TechniqueCosmicGlyphs {
    private static final double TAU = Math.PI * 2.0;
    private TechniqueCosmicGlyphs() {}

    /**
     * Takes one segment in the caller's coordinates; width and colour come in already scaled by
     * the pen.
     */
    @FunctionalInterface public interface Stroke { void line(double x, double y, double x1, double y1, double width, int argb); }

    /** Draws the glyph centred at (cx, cy), scaled by size. */
    public static void draw(GuiGraphics g, double cx, double cy, double size, int family, int light, int pearl, double phase) {
        // Unit coordinates and widths are scaled by size, with a floor of 0.36 on width so small
        // glyphs stay visible. Rich mode switches on only above 12 pixels.
        render((x, y, x1, y1, w, c) -> TechniqueSigilArt.stroke(g, cx + x * size, cy + y * size, cx + x1 * size, cy + y1 * size, Math.max(0.36, w * size), c),
                family, light, pearl, phase, size > 12);
        g.m_280262_();
    }

    /** Emits the strokes of one glyph in centred unit coordinates. */
    public static void render(Stroke g, int family, int light, int pearl, double phase, boolean rich) {
        Pen pen = new Pen(g, light, pearl, rich);
        double gyre = phase * 0.055;
        // floorMod keeps negative family values inside the 0 to 7 range.
        switch (Math.floorMod(family, 8)) {
            case 0 -> { // Four spiral arms around a bright centre, framed by two broken orbits.
                for (int i = 0; i < 4; i++) pen.spiral(0, 0, .07, .82, gyre + i * TAU / 4, 2.3, .58, i % 2 == 0 ? light : pearl);
                pen.orbit(0,0,.91,.39,-.3,.25,2.65,pearl); pen.orbit(0,0,.91,.39,-.3,3.4,2.6,pearl); pen.star(0,0,.13,light); pen.star(.74,-.41,.055,pearl);
            }
            case 1 -> { // Two descending wavy strands above a four-arm spiral and two broken orbits.
                // The strand amplitude narrows to zero as u goes to 1, so both strands meet at the
                // bottom.
                for (int s : new int[]{-1,1}) { double x=0,y=.86; for(int i=1;i<=pen.steps;i++){double u=i/(double)pen.steps;double nx=s*Math.sin(u*TAU*1.2-phase*.35)*.24*(1-u), ny=.86-u*1.1; pen.line(x,y,nx,ny,s>0?light:pearl,.8); x=nx;y=ny;} }
                for(int i=0;i<4;i++) pen.spiral(0,-.25,.02,.8,gyre+i*TAU/4,1.9,.43,i%2==0?light:pearl);
                pen.orbit(0,-.25,.88,.35,-.15,.2,2.7,pearl); pen.orbit(0,-.25,.88,.35,-.15,3.5,2.4,pearl); pen.star(0,-.25,.12,light);
            }
            case 2 -> { // Three curved arms reaching out from the centre, each curling into a spiral.
                for (int i=0;i<3;i++){double a=gyre+i*TAU/3, x=Math.cos(a)*.46, y=Math.sin(a)*.46, start=a+Math.PI/2, ex=x+Math.cos(start)*.3, ey=y+Math.sin(start)*.3; pen.curve(0,0,x*.2-y*.4,y*.2+x*.4,ex+x*.45,ey+y*.45,ex,ey,light); pen.spiral(x,y,.3,.025,start,6.2,1,i%2==0?light:pearl); pen.star(x,y,.04,pearl);} pen.star(0,0,.1,light);
            }
            case 3 -> { // Three tilted broken orbits with a star between them and a small central spiral.
                // Sweep 2π−0.6 leaves a 0.6 radian gap in each orbit.
                for (int i=0;i<3;i++){pen.orbit(0,0,.81,.28,i*Math.PI/3+gyre,.25,5.683185307179587,i==1?light:pearl); double a=gyre+i*TAU/3; pen.star(Math.cos(a)*.65,Math.sin(a)*.65,.055,light);} pen.spiral(0,0,.02,.22,-gyre,5.3,.8,light);
            }
            case 4 -> { // Five spiral arms with offset stars around a partial inner ring.
                // Sweep 2π−1.382 leaves the inner ring open.
                for(int i=0;i<5;i++){double a=gyre+i*TAU/5;pen.spiral(0,0,.1,.86,a,2.65,1,i%2==0?light:pearl);pen.star(Math.cos(a+2.3)*.68,Math.sin(a+2.3)*.68,.045,light);} pen.orbit(0,0,.21,.21,0,0,4.900884539600077,pearl); pen.star(0,0,.075,light);
            }
            case 5 -> { // One long spiral with three counter-curling offshoots along it.
                pen.spiral(0,0,.035,.91,gyre-1.2,6.3,1,light);
                // Offshoots sit at fractions 0.48, 0.63 and 0.78 along the main spiral. Their
                // radius reuses that spiral's formula, r0+(r1−r0)·u^1.25, so each one starts on
                // the main curve. The negative turns make them curl the other way.
                for(int i=0;i<3;i++){double u=.48+i*.15,a=gyre-1.2+u*6.3,r=.035+.875*Math.pow(u,1.25),x=Math.cos(a)*r,y=Math.sin(a)*r;pen.spiral(x,y,.01,.16+i*.018,a+Math.PI,-4.8,.8,pearl);} pen.star(0,0,.1,light);
            }
            case 6 -> { // Nested tilted orbits above two curves converging on a lower point.
                // Sweep 2π−1.1 leaves each nested orbit open. Both curves end at (0.1, −0.88),
                // which is also where the star is placed.
                for(int i=0;i<3;i++) pen.orbit(0,.18,.35+i*.23,.14+i*.10,-.28,.4,5.183185307179587,i==1?light:pearl); pen.curve(-.08,.65,-.6,.05,.52,-.3,.1,-.88,light); pen.curve(.06,.65,.38,.09,-.34,-.26,.1,-.88,pearl); pen.star(.1,-.88,.075,light); pen.star(0,.12,.095,light);
            }
            default -> { // Three curved stems from the centre, each ending in a spiral bloom.
                for(int i=0;i<3;i++){double a=gyre+i*TAU/3-.7,x=Math.cos(a)*.51,y=Math.sin(a)*.51;pen.curve(0,0,-y*.38,x*.38,x-y*.3,y+x*.3,x,y,pearl);pen.spiral(x,y,.015,.32,a,5.7,1,light);pen.star(x,y,.055,light);} pen.star(0,0,.07,light);
            }
        }
    }

    private static final class Pen {
        final Stroke g; final int light,pearl,steps; final boolean rich;
        /**
         * Rich glyphs use 40 segments per primitive and plain ones use 22; the strand loop in
         * family 1 reuses this count.
         */
        Pen(Stroke g,int light,int pearl,boolean rich){this.g=g;this.light=light;this.pearl=pearl;this.rich=rich;steps=rich?40:22;}
        /**
         * In rich mode a wide, faint glow stroke goes under the core line; w scales the alpha, not
         * the width.
         */
        void line(double x,double y,double x1,double y1,int c,double w){ if(rich) g.line(x,y,x1,y1,.10,ArchiveVisuals.alpha(c,.045*w)); g.line(x,y,x1,y1,.027,ArchiveVisuals.alpha(c,.84*w)); }
        /**
         * The radius grows along t^1.25, so the arm stays tight near the start. Line weight rises
         * to 1 at the middle of the arm.
         */
        void spiral(double cx,double cy,double r0,double r1,double a0,double turns,double compress,int c){double lx=cx+Math.cos(a0)*r0,ly=cy+Math.sin(a0)*r0*compress;for(int i=1;i<=steps;i++){double t=i/(double)steps,a=a0+t*turns,r=r0+(r1-r0)*Math.pow(t,1.25),x=cx+Math.cos(a)*r,y=cy+Math.sin(a)*r*compress;line(lx,ly,x,y,c,.65+.35*Math.sin(t*Math.PI));lx=x;ly=y;}}
        /**
         * Takes steps+1 samples and draws from the second one on. The ellipse is rotated by tilt
         * around its centre.
         */
        void orbit(double cx,double cy,double rx,double ry,double tilt,double a0,double sweep,int c){double lx=0,ly=0;for(int i=0;i<=steps;i++){double a=a0+sweep*i/steps,x0=Math.cos(a)*rx,y0=Math.sin(a)*ry;double x=cx+x0*Math.cos(tilt)-y0*Math.sin(tilt), y=cy+x0*Math.sin(tilt)+y0*Math.cos(tilt); if(i>0)line(lx,ly,x,y,c,.46);lx=x;ly=y;}}
        void curve(double ax,double ay,double bx,double by,double cx,double cy,double dx,double dy,int c){double lx=ax,ly=ay;for(int i=1;i<=steps;i++){double t=i/(double)steps,u=1-t,x=u*u*u*ax+3*u*u*t*bx+3*u*t*t*cx+t*t*t*dx,y=u*u*u*ay+3*u*u*t*by+3*u*t*t*cy+t*t*t*dy;line(lx,ly,x,y,c,.8);lx=x;ly=y;}}
        void star(double x,double y,double r,int c){g.line(x-r,y,x+r,y,.035,ArchiveVisuals.alpha(c,.9));g.line(x,y-r,x,y+r,.035,ArchiveVisuals.alpha(c,.9));}
    }
}
