/*
 * Draws an animated circuit field in which fixed control-point routes are smoothed once into
 * polylines. On each frame, every segment is stroked as a faint wide trace plus a thin core, and a
 * five-dash pulse slides along each route. A rotating relay and three lit junctions are drawn over
 * the routes. Brightness fades in as t goes from 0 to 2.7 and rises with commit, while mx and my
 * shift the whole field.
 */
package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.GuiGraphics;

/** Smoothed circuit routes with travelling light pulses, a rotating relay and lit junctions, drawn as one moving field. */
public final class TechniqueCircuitArt {
    private static final int TRACE = 0xFF7E6A94; private static final int LIGHT = 0xFFBDACD0; private static final int PEARL = 0xFFDBD1E4; private static final double TAU = Math.PI*2;

    /**
     * Holds the smoothed points as flattened x,y pairs together with their total polyline length.
     */
    private record Route(double[] points,double length){
        /**
         * The boolean parameter only keeps this overload apart from the canonical constructor.
         */
        Route(double... controls){this(smooth(controls),true);}
        private Route(double[] points,boolean marker){this(points,length(points));}
        /**
         * Sums the straight distances between consecutive pairs, so points (0,0),(3,4),(3,10) give
         * 5+6=11.
         */
        private static double length(double[] p){double n=0;for(int i=2;i<p.length;i+=2)n+=Math.hypot(p[i]-p[i-2],p[i+1]-p[i-1]);return n;}
        // Catmull-Rom interpolation: 12 samples per control segment, ending exactly on the last control point.
        private static double[] smooth(double[] p){int n=p.length/2;int per=12;double[] out=new double[((n-1)*per+1)*2];for(int i=0;i<n-1;i++)for(int s=0;s<per;s++){double t=s/(double)per,t2=t*t,t3=t2*t;for(int a=0;a<2;a++){double q0=p[Math.max(0,i-1)*2+a],q1=p[i*2+a],q2=p[(i+1)*2+a],q3=p[Math.min(n-1,i+2)*2+a];out[(i*per+s)*2+a]=.5*((2*q1)+(-q0+q2)*t+(2*q0-5*q1+4*q2-q3)*t2+(-q0+3*q1-3*q2+q3)*t3);}}out[out.length-2]=p[p.length-2];out[out.length-1]=p[p.length-1];return out;}
    }

    /**
     * Eight control points smooth to (7*12+1)=85 points. Several routes begin on a point of
     * another route, so they branch from it.
     */
    private static final Route[] ROUTES = {
        new Route(138,526,249,511,279,475,306,419,282,319,296,213,304,145,349,59), new Route(279,475,268,420,279,352,271,256,257,170,267,88,221,69,137,66), new Route(306,419,326,386,324,356,339,338),
        new Route(659,526,683,466,648,401,679,332,667,244,699,164,744,133,766,109), new Route(648,401,645,365,627,346,636,321),
        new Route(800,526,851,506,889,454,880,356,895,239,877,162,864,111,820,99), new Route(877,162,848,153,838,129,810,113), new Route(766,91,733,74,695,80,652,60), new Route(790,75,805,65,841,61,858,50),
        new Route(11,526,20,428,8,343,18,236,13,156,25,89,89,65), new Route(683,466,712,486,739,481,766,499)};

    /**
     * At t=1.35, reveal is .5. With commit 1, master becomes (.93+.279)*.5≈.60.
     */
    public static void draw(GuiGraphics g,double t,double mx,double my,double commit){double reveal=Math.min(1,t/2.7);double master=(.93+commit*.279)*reveal;g.m_280168_().m_85836_();g.m_280168_().m_85837_(mx*1.5,my*1.1,0);
        // The head cycles over length+160 and is shifted back by 55, so each pulse enters before
        // the start and leaves past the end. Even routes move at 23 and odd routes at 19, and n*71
        // staggers their phases. tip dims the route ends to .4 and peaks at 1 mid-route.
        for(int n=0;n<ROUTES.length;n++){var r=ROUTES[n];double head=(t*(n%2==0?23:19)+n*71)%(r.length+160)-55;double run=0;for(int i=2;i<r.points.length;i+=2){double x=r.points[i-2],y=r.points[i-1],ex=r.points[i],ey=r.points[i+1];double len=Math.hypot(ex-x,ey-y);double tip=.4+.6*Math.sin(Math.PI*(run+len*.5)/r.length);TechniqueSigilArt.stroke(g,x,y,ex,ey,3.5,ArchiveVisuals.alpha(TRACE,.025*master*tip));TechniqueSigilArt.stroke(g,x,y,ex,ey,.5,ArchiveVisuals.alpha(TRACE,.24*master*tip));
            // Each dash k covers a 5.2-wide window ending at head-20.8+k*5.2 and is clipped to
            // this segment. With head=100, run=90, len=20 and k=4, the dash spans 4.8 to 10.
            for(int k=0;k<5;k++){double h=Math.max(0,head-26+k*5.2-run),tail=Math.min(len,head-20.8+k*5.2-run);if(tail>h){double hx=x+(ex-x)*h/len,hy=y+(ey-y)*h/len,tx=x+(ex-x)*tail/len,ty=y+(ey-y)*tail/len;TechniqueSigilArt.stroke(g,hx,hy,tx,ty,5,ArchiveVisuals.alpha(TRACE,(.025+k*.006)*master));TechniqueSigilArt.stroke(g,hx,hy,tx,ty,.65,ArchiveVisuals.alpha(LIGHT,(.1+k*.07)*master));}}run+=len;}}
        relay(g,790,98,t,master);junction(g,304,145,4,.35*master);junction(g,300,435,4,.3*master);junction(g,668,490,3,.32*master);g.m_280168_().m_85849_();g.m_280262_();}

    /**
     * The rings have radii 12, 20 and 28 and are squashed vertically by .72. The middle ring turns
     * backwards and stays whole. The other two rings skip steps 13–17 of every 18, leaving four
     * gaps.
     */
    private static void relay(GuiGraphics g,double x,double y,double t,double m){for(int ring=0;ring<3;ring++){double r=12+ring*8,ph=t*(ring==1?-.045:.025);for(int i=0;i<72;i++){if(ring!=1&&i%18>12)continue;double a=ph+i*TAU/72,b=ph+(i+1)*TAU/72;TechniqueSigilArt.stroke(g,x+Math.cos(a)*r,y+Math.sin(a)*r*.72,x+Math.cos(b)*r,y+Math.sin(b)*r*.72,.55,ArchiveVisuals.alpha(TRACE,(ring==1?.38:.22)*m));}}
        // Six petals rotate slowly around the centre. Each petal leaves the centre, reaches 21 out
        // at u=π and closes back at the centre.
        for(int p=0;p<6;p++){double a=p*TAU/6+t*.025,ca=Math.cos(a),sa=Math.sin(a),px=x,py=y;for(int s=1;s<=24;s++){double u=s*TAU/24,lx=12*Math.sin(u),ly=21*(1-Math.cos(u))*.5;double nx=x+lx*ca-ly*sa,ny=y+(lx*sa+ly*ca)*.72;TechniqueSigilArt.stroke(g,px,py,nx,ny,.5,ArchiveVisuals.alpha(LIGHT,.19*m));px=nx;py=ny;}}
        // The orbiting dot uses 14.4=20*.72 so that it follows the same vertical squash as the
        // rings.
        junction(g,x,y,4,.65*m);double a=-t*.19;junction(g,x+Math.cos(a)*20,y+Math.sin(a)*14.4,1.5,.65*m);}
    /**
     * Drawing 22 of 28 arc steps leaves a gap in the ring, and a short pearl dash marks its
     * centre.
     */
    private static void junction(GuiGraphics g,double x,double y,double r,double m){for(int i=0;i<22;i++){double a=i*TAU/28,b=(i+1)*TAU/28;TechniqueSigilArt.stroke(g,x+Math.cos(a)*r,y+Math.sin(a)*r*.65,x+Math.cos(b)*r,y+Math.sin(b)*r*.65,.5,ArchiveVisuals.alpha(LIGHT,m));}TechniqueSigilArt.stroke(g,x-.65,y,x+.65,y,1,ArchiveVisuals.alpha(PEARL,m));}
    private TechniqueCircuitArt(){}
}
