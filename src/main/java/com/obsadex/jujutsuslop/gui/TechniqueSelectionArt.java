/*
 * Draws the decorative art for a technique selection screen using only line, ring and polygon
 * helpers from ArchiveVisuals and this class's own quads from facet. heavens and panel draw the
 * backdrop and framed panels, and constellation draws a small orbital chart. flowerPetals,
 * flowerColor and flowerSecondary map a kind and seed to a petal count and two tints, which
 * callers feed to flowerHeavens, leafPanel and seal. seal draws blooming petals, runes, sparks and
 * a per-kind central motif, and one motif is the katana. All animation comes from the time
 * arguments (t, plus age and commit in seal), and the class holds only constants, so each frame is
 * redrawn from those arguments alone.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Technique selection art drawn entirely from GUI line and quad shapes.
 */
public final class TechniqueSelectionArt {
	/**
	 * Packed ARGB colours whose top byte is 0xFF; facet reads that byte as the vertex alpha, and
	 * the colours are usually passed through ArchiveVisuals.alpha with a strength factor first.
	 */
	public static final int SILVER = 0xFFE0E5E9, GOLD = 0xFFF0E5C6, DIM = 0xFF9CA3AD, LINE = 0xFF292D34;
	private static final double TAU = Math.PI * 2;
	public static final int OPAL = 0xFF9EE8ED, IRIS = 0xFFC1ACF6;
	/**
	 * Positions along the katana's local y axis: 22-108 = -86 is where katanaBody's blade ends, 29
	 * is the tsuba centre and 66 is the bottom of the pommel cap.
	 */
	public static final double KATANA_TIP = -86, KATANA_TSUBA = 29, KATANA_POMMEL = 66;
	/**
	 * Only static drawing methods exist, so instances are never needed.
	 */
	private TechniqueSelectionArt() {}

    /**
     * Background sky: observatory rings, a star band, rune pillars and frame lines.
     */
    public static void heavens(GuiGraphics g, double t, double mx, double my) {
		// Cubic ease-out over the first 1.7 time units; at t=0.85 the linear value 0.5 becomes
		// 1-0.125 = 0.875. The corner brackets fade in with it.
		double enter = Math.min(1, t / 1.7); enter = 1-Math.pow(1-enter,3);
        // Far observatory rings.
		for (int i=0;i<4;i++) { double r=240+i*54; ArchiveVisuals.ring(g,482,302,r,r*.71,Math.PI*1080/1000,Math.PI*840/1000,ArchiveVisuals.alpha(i%2==0?OPAL:IRIS,.055+i*.012)); }
		// 64 stars on a slowly turning ellipse, with radius cycling 200, 223, 246 by i%3. Only
		// stars inside the central box are drawn, offset by 0.002 px per pixel of mouse distance
		// from (450,260) for a slight parallax, and every ninth star is larger.
		for (int i=0;i<64;i++) {
			double a=TAU*i/64+t*.007, r=200+i%3*23; double x=482+Math.cos(a)*r, y=292+Math.sin(a)*r*.73;
			if(x>324&&x<637&&y>159&&y<474) star(g,x+(mx-450)*.002,y+(my-260)*.002,i%9==0?3:1,ArchiveVisuals.alpha(i%3==0?GOLD:OPAL,.2+.15*Math.sin(t*.4+i)));
		}
		// Two vertical pillars at x=329 and x=635; side flips the bracket and rune offsets so the
		// pillars mirror each other.
		for(int side:new int[]{-1,1}) { double x=482+side*153; hairline(g,x,170,x,474,.4,ArchiveVisuals.alpha(OPAL,.25));
			for(int j=0;j<4;j++){double xx=x-side*j*3;path(g,ArchiveVisuals.alpha(j%2==0?GOLD:IRIS,.22),xx,175+j*5,xx+side*12,175+j*5,xx+side*12,180+j*5);}
			// The rune seed j*13+side differs between the two pillars, so their glyphs are not
			// identical.
			for(int j=0;j<5;j++) rune(g,x-side*4,221+j*40,2.6,j*13+side,ArchiveVisuals.alpha(GOLD,.22)); }
		// Eleven lines fan from 4 px spacing at the top to 26 px at the bottom.
		for(int i=-5;i<=5;i++) hairline(g,482+i*4,432,482+i*26,474,.4,ArchiveVisuals.alpha(OPAL,.10));
		// (t*.12)%1 scrolls each line down; squaring bunches the lines near y=432 and spreads them
		// toward 474, where i=4 with fraction near 1 gives 432+42 = 474 before wrapping.
		for(int i=0;i<5;i++){ double y=432+Math.pow((i+t*.12%1)/5,2)*42; hairline(g,352,y,612,y,.35,ArchiveVisuals.alpha(IRIS,.15)); }
		// Three stacked rules at the top and bottom; the middle top rule is brighter than its
		// neighbours.
		for(int i=0;i<3;i++){hairline(g,18,65+i*2,883,65+i*2,.4,ArchiveVisuals.alpha(i==1?OPAL:GOLD,i==1?.22:.10)); hairline(g,18,510+i*2,883,510+i*2,.4,ArchiveVisuals.alpha(i==1?IRIS:GOLD,.12));}
		// side -1 puts the bracket at x=16 extending right by 58 px, and side 1 mirrors it from
		// x=884.
		for(int side:new int[]{-1,1}){double x=side<0?16:884;path(g,ArchiveVisuals.alpha(GOLD,.65*enter),x,51,x,12,x-side*58,12);path(g,ArchiveVisuals.alpha(OPAL,.35*enter),x-side*5,39,x-side*5,17,x-side*32,17);star(g,x-side*3,12,3,ArchiveVisuals.alpha(GOLD,.8));}
	}

    /** Gradient panel with engraved corner brackets and a slow light sweep along the top edge. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, double t) {
        // The panel rectangle is filled first so the edge lines and the sweep draw over it.
        g.m_280024_(x, y, x + w, y + h, 0xE0081020, 0xEE040712);
		// Each edge gets its own tint and strength, and the top and bottom edges are slightly
		// thicker.
		hairline(g,x,y,x+w,y,.5,ArchiveVisuals.alpha(OPAL,.34)); hairline(g,x,y,x,y+h,.4,ArchiveVisuals.alpha(IRIS,.22));
		hairline(g,x+w,y,x+w,y+h,.4,ArchiveVisuals.alpha(OPAL,.18)); hairline(g,x,y+h,x+w,y+h,.5,ArchiveVisuals.alpha(GOLD,.28));
        // Engraved corner brackets, brighter than the edge lines.
        for(int s:new int[]{0,1}){double xx=x+s*w,dir=s==0?1:-1;hairline(g,xx,y,xx+dir*20,y,.8,ArchiveVisuals.alpha(GOLD,.75));hairline(g,xx,y,xx,y+12,.8,ArchiveVisuals.alpha(GOLD,.5));}
		// p cycles from 0 to 1 about every 18.2 time units (1/.055), moving a star across the top
		// edge.
		double p=(t*.055)%1; star(g,x+w*p,y,2,ArchiveVisuals.alpha(OPAL,.75));
    }

	/** Small stylized observatory chart. */
    public static void constellation(GuiGraphics g, double x, double y, int seed, double t) {
		// Two tilted orbits whose markers travel in opposite directions.
		orbit(g,x,y,62,.29,-.2,t*.09,OPAL,.32); orbit(g,x,y,43,.47,.7,-t*.12,IRIS,.35);
		// Seven stars with radius 19+(i*17)%37: i=0 gives 19, i=1 gives 36, i=2 gives 53 and i=3
		// gives 33. seed*.31 rotates the whole pattern, and y is squashed to 0.6.
		for(int i=0;i<7;i++){double a=i*2.39996+seed*.31,r=19+(i*17)%37,xx=x+Math.cos(a)*r,yy=y+Math.sin(a)*r*.6;
			// Recomputes the next star's position so each star links to the following one; i<6
			// stops at six segments, since the seventh star has no successor.
			double b=(i+1)*2.39996+seed*.31,nr=19+((i+1)*17)%37; if(i<6)hairline(g,xx,yy,x+Math.cos(b)*nr,y+Math.sin(b)*nr*.6,.4,ArchiveVisuals.alpha(OPAL,.17));
			star(g,xx,yy,i==0?3:1.5,ArchiveVisuals.alpha(i%2==0?GOLD:SILVER,.5+.15*Math.sin(t*.7+i)));}
		// Two four-sided polygons turning in opposite directions at different speeds.
		ArchiveVisuals.polygon(g,x,y,10,4,t*.07,ArchiveVisuals.alpha(GOLD,.45)); ArchiveVisuals.polygon(g,x,y,16,4,-t*.06,ArchiveVisuals.alpha(IRIS,.25));
    }

    /** Petal count for a flower kind. */
    public static int flowerPetals(int kind, int seed) {
		// Every result is even, which seal relies on when it pairs petal i with i+petals/2. For
		// kind 2 the seed decides: 6 gives 10, 16 or 40 give 8, and any other seed gives 12.
		// Unlisted kinds get 12.
		return switch(kind){case 4,10,11->6; case 3,6->12; case 7,9->10; case 1,5->8; case 2->seed==6?10:seed==16?8:seed==40?8:12; default->12;};
    }
    /**
     * Primary tint. Only kind 6 also depends on seed (24 and 14 have their own colours), and kind
     * 0 or any unlisted kind falls to the default.
     */
    public static int flowerColor(int kind, int seed) {
		return switch(kind){case 1->0xFF8FE9FF;case 2->0xFFAFA3FF;case 3->0xFFFFB0B8;case 4->0xFFA5EFDA;case 5->0xFFD6AAFF;case 6->seed==24?0xFF91DEFF:seed==14?0xFF99EFC6:0xFFFFB28E;case 7->0xFFFFA4CC;case 8->0xFFFFD4A1;case 9->0xFFA8D8FF;case 10->0xFFB8ECF4;case 11->0xFFFFE0B2;default->0xFFC6B4FF;};
    }
    /**
     * Secondary tint, branching exactly as flowerColor; seal uses it for the inner petal layer and
     * accents.
     */
    public static int flowerSecondary(int kind, int seed) {
		return switch(kind){case 1->0xFFCC9EFF;case 2->0xFF91E4DD;case 3->0xFFFFD48D;case 4->0xFFA6BBFF;case 5->0xFFFFB4D9;case 6->seed==24?0xFFD3B9FF:seed==14?0xFFE9D29C:0xFFFF94CB;case 7->0xFFC6ADFF;case 8->0xFFF4A4D3;case 9->0xFFCC9FED;case 10->0xFFF3D6A4;case 11->0xFFB5B3FF;default->0xFF9CE9E9;};
    }
    /** Cut-corner panel enclosure. */
    public static void leafPanel(GuiGraphics g,int x,int y,int w,int h,int color,double t){double cut=Math.min(15,h*.16); for(int row=0;row<h;row++){double inset=row<cut?cut-row:row>h-cut?row-(h-cut):0; g.m_280509_(x+(int)inset,y+row,x+w-(int)inset,y+row+1,row<h/2?0xE4081020:0xED050A16);}
        // The row fill above insets each row by up to cut at the top and bottom so it matches this
        // octagon. cut is min(15, 16% of h), so h=60 gives 9.6 and the first rows are inset 9, 8,
        // and so on. The outline starts and ends at (x+cut, y) to close the shape.
        path(g,ArchiveVisuals.alpha(color,.55),x+cut,y,x+w-cut,y,x+w,y+cut,x+w,y+h-cut,x+w-cut,y+h,x+cut,y+h,x,y+h-cut,x,y+cut,x+cut,y);
        // Gold accents along the top and bottom edges.
        path(g,ArchiveVisuals.alpha(GOLD,.55),x+cut,y,x+cut+24,y);path(g,ArchiveVisuals.alpha(GOLD,.55),x+w-cut-24,y+h,x+w-cut,y+h);
        // Four-sided markers at the midpoints of the top and bottom edges.
        ArchiveVisuals.polygon(g,x+w*.5,y,4,4,Math.PI*.25,ArchiveVisuals.alpha(color,.65));ArchiveVisuals.polygon(g,x+w*.5,y+h,3,4,Math.PI*.25,ArchiveVisuals.alpha(GOLD,.5));
		// The spark travels only along the straight part of the top edge, between the two cuts.
		double p=(t*.05)%1;star(g,x+cut+(w-cut*2)*p,y,2,ArchiveVisuals.alpha(color,.6));
    }
    /** Background star chart for the flower seal. */
    public static void flowerHeavens(GuiGraphics g,double t,int color,int secondary){
        // Three partial rings centred on (565,249), alternating between the two tints.
        for(int i=0;i<3;i++)ArchiveVisuals.ring(g,565,249,225+i*46,183+i*28,Math.PI*1.06,Math.PI*.88,ArchiveVisuals.alpha(i%2==0?color:secondary,.09));
        // Twelve rays, each drawn twice and bowed to opposite sides, so each pair forms a leaf
        // shape. Each ray has 24 segments from radius 165 to 275, and the angle offset
        // side*.15*sin(πu) peaks at 0.15 rad at u=0.5 and returns to zero at the end. px and py
        // carry the previous point between segments.
        for(int i=0;i<12;i++)for(int side=-1;side<=1;side+=2){double a=TAU*i/12+t*.008,px=565+Math.cos(a)*165,py=249+Math.sin(a)*165*.8;for(int j=1;j<=24;j++){double u=j/24.0,ang=a+side*.15*Math.sin(Math.PI*u),r=165+u*110,x=565+Math.cos(ang)*r,y=249+Math.sin(ang)*r*.8;hairline(g,px,py,x,y,.35,ArchiveVisuals.alpha(i%2==0?color:secondary,.09));px=x;py=y;}}
        hairline(g,28,49,882,49,.4,ArchiveVisuals.alpha(color,.24));
        // Three stars at y=402, 35 px apart, with a larger gold one in the middle.
        for(int i=0;i<3;i++){double x=565+(i-1)*35;star(g,x,402,i==1?3:1.5,ArchiveVisuals.alpha(i==1?GOLD:secondary,.65));}
        // Side markers at x=356 and x=774.
        for(int side=-1;side<=1;side+=2){double x=565+side*209;hairline(g,x,223,x,275,.45,ArchiveVisuals.alpha(color,.32));ArchiveVisuals.polygon(g,x,249,5,4,0,ArchiveVisuals.alpha(GOLD,.5));star(g,x,215,2,ArchiveVisuals.alpha(secondary,.6));star(g,x,283,2,ArchiveVisuals.alpha(secondary,.6));}
    }
    /** Blossoming flower seal: layered petals with veins, travelling sparks and a central motif. */
    public static void seal(GuiGraphics g,double x,double y,int kind,int seed,double t,double age,double commit){
        // Counts and tints come from the same kind and seed as flowerHeavens and leafPanel, so
        // callers that pass matching values get matching colours.
        int petals=flowerPetals(kind,seed),color=flowerColor(kind,seed),second=flowerSecondary(kind,seed);
        // Cubic ease-out over 1.65 age units; it drives the rings, the tick marks and the motif
        // scale.
        double open=Math.min(1,age/1.65);open=1-Math.pow(1-open,3);
        for(int layer=0;layer<2;layer++)for(int i=0;i<petals;i++){
            // Petals i and i+petals/2 share a delay. With 8 petals the delays are 0, .045, .09 and
            // .135, and the inner layer adds .14. bloom is clamped to 0..1 and then eased.
            double delay=(i%(petals/2))*.045+layer*.14,bloom=Math.max(0,Math.min(1,(age-delay)/1.55));bloom=1-Math.pow(1-bloom,3);
            // -π/2 puts the first petal straight up. The inner layer is turned by π/petals, half
            // the petal spacing, so it sits between the outer petals, and the two layers sway in
            // opposite directions.
            double a=TAU*i/petals-Math.PI*.5+layer*Math.PI/petals+Math.sin(t*.09)*.025*(layer==0?1:-1);int tint=layer==0?color:second;
                        // Length grows from 30% to 100% as bloom rises. width is a half-angle of
                        // up to .86·π/petals, which leaves gaps between neighbours. The previous
                        // edge starts at the inner radius with zero width, so each petal begins at
                        // a point.
                        double inner=layer==0?76:68, length=(layer==0?62:51)*(.30+.70*bloom),width=Math.PI/petals*(.16+.70*bloom);double pr=inner,pw=0;
            // 32 slices along the petal. sin(πu) makes the width zero at both ends, and sheen is a
            // brightness band that moves outward over time.
            for(int j=1;j<=32;j++){double u=j/32.0,pu=(j-1)/32.0,r=inner+length*u,w=width*Math.sin(Math.PI*u),sheen=.75+.25*Math.cos(t*.6-u*6);
                // Current left and right edge points, and the same points for the previous slice.
                double lx=x+Math.cos(a-w)*r,ly=y+Math.sin(a-w)*r,rx=x+Math.cos(a+w)*r,ry=y+Math.sin(a+w)*r;double plx=x+Math.cos(a-pw)*pr,ply=y+Math.sin(a-pw)*pr,prx=x+Math.cos(a+pw)*pr,pry=y+Math.sin(a+pw)*pr;
                // Translucent petal fill, soft glow and sharp outline per slice.
                facet(g,ArchiveVisuals.alpha(tint,(layer==0?.042:.024)*Math.sin(Math.PI*u)*bloom),plx,ply,lx,ly,rx,ry,plx,ply);facet(g,ArchiveVisuals.alpha(tint,(layer==0?.042:.024)*Math.sin(Math.PI*pu)*bloom),plx,ply,rx,ry,prx,pry,plx,ply);hairline(g,plx,ply,lx,ly,3.2,ArchiveVisuals.alpha(tint,.033*bloom));hairline(g,prx,pry,rx,ry,3.2,ArchiveVisuals.alpha(tint,.033*bloom));hairline(g,plx,ply,lx,ly,.72,ArchiveVisuals.alpha(tint,.64*bloom*sheen));hairline(g,prx,pry,rx,ry,.72,ArchiveVisuals.alpha(tint,.64*bloom*sheen));
                // Silver outline only on the outer layer's last eight slices (j 24 to 32), so the
                // tips are highlighted.
                if(layer==0&&j>23){hairline(g,plx,ply,lx,ly,.28,ArchiveVisuals.alpha(SILVER,.45*bloom));hairline(g,prx,pry,rx,ry,.28,ArchiveVisuals.alpha(SILVER,.45*bloom));}
                // Veins at j=8, 16 and 24 run from a midline point .14 of the length further in
                // out to the current edges.
                if(j%8==0&&j<32){double vx=x+Math.cos(a)*(inner+length*(u-.14)),vy=y+Math.sin(a)*(inner+length*(u-.14));hairline(g,vx,vy,lx,ly,.35,ArchiveVisuals.alpha(tint,.24*bloom));hairline(g,vx,vy,rx,ry,.35,ArchiveVisuals.alpha(tint,.24*bloom));}
                // Carrying the radius and width forward makes the next slice start where this one
                // ended; without it the slices would not join.
                pr=r;
                pw = w;
            }
            // Only the outer layer gets a rune just past the tip. The variant kind+i%(petals/2)
            // gives paired petals the same rune. Two sparks per petal, half a cycle apart, move
            // outward and fade to zero at both ends through sin(uπ).
            if(layer==0){double tip=inner+length;flowerRune(g,x+Math.cos(a)*(tip+8),y+Math.sin(a)*(tip+8),a,kind+i%(petals/2),tint,second,bloom);for(int j=0;j<2;j++){double u=(t*.12+j*.5+(i%(petals/2))*.11)%1,r=inner+length*u,ang=a+.12*Math.sin(u*Math.PI)*Math.sin(t*.13);star(g,x+Math.cos(ang)*r,y+Math.sin(ang)*r,1.4,ArchiveVisuals.alpha(tint,Math.sin(u*Math.PI)*.85*bloom));}}
        }
                // Partial rings and one tick per petal between radius 64 and 70, all fading in
                // with open.
                ArchiveVisuals.ring(g,x,y,72,72,t*.025,TAU,ArchiveVisuals.alpha(color,.24*open));ArchiveVisuals.ring(g,x,y,69,69,-t*.018,TAU*.87,ArchiveVisuals.alpha(GOLD,.26*open));for(int i=0;i<petals;i++){double a=TAU*i/petals-Math.PI*.5;hairline(g,x+Math.cos(a)*64,y+Math.sin(a)*64,x+Math.cos(a)*70,y+Math.sin(a)*70,.5,ArchiveVisuals.alpha(second,.4*open));}
                // motif draws around (0,0). The transform calls before it receive x, y and a scale
                // rising from .88 to 1 with open, and the final call after motif restores the
                // prior state.
                g.m_280168_().m_85836_();g.m_280168_().m_85837_(x,y,0);g.m_280168_().m_85841_((float)(.88+.12*open),(float)(.88+.12*open),1);motif(g,kind,seed,t);g.m_280168_().m_85849_();
        // Commit burst: petals*3 stars move out from radius 82 to 172 as commit goes from 0 to 1,
        // shrinking and fading. At commit .5 they sit at radius 127 with size 1.
        if(commit>0)for(int i=0;i<petals*3;i++){double a=TAU*i/(petals*3),r=82+commit*90;star(g,x+Math.cos(a)*r,y+Math.sin(a)*r,2*(1-commit),ArchiveVisuals.alpha(i%2==0?color:second,1-commit));}
        // Expanding ring from radius 65 to 170 that fades out as commit reaches 1.
        if(commit>0)ArchiveVisuals.ring(g,x,y,65+commit*105,65+commit*105,0,TAU,ArchiveVisuals.alpha(GOLD,(1-commit)*.6));
    }
    /**
     * The rune is turned to point along its petal (rotation+π/2) and scaled from .6 to 1 with
     * bloom. variant%3 adds gold side ticks (0), small polygons (1) or nothing (2).
     */
    private static void flowerRune(GuiGraphics g,double x,double y,double rotation,int variant,int color,int second,double bloom){g.m_280168_().m_85836_();g.m_280168_().m_85837_(x,y,0);g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float)(rotation+Math.PI*.5)));double s=.6+.4*bloom;g.m_280168_().m_85841_((float)s,(float)s,1);ArchiveVisuals.polygon(g,0,0,3.2,4,Math.PI*.25,ArchiveVisuals.alpha(color,.85*bloom));for(int side:new int[]{-1,1}){path(g,ArchiveVisuals.alpha(second,.65*bloom),0,5,side*4,8,side*4,11);path(g,ArchiveVisuals.alpha(color,.75*bloom),side*3,-2,side*6,-5,side*3,-8);if(variant%3==0)hairline(g,side*6,-5,side*8,-5,.5,ArchiveVisuals.alpha(GOLD,.7*bloom));if(variant%3==1)ArchiveVisuals.polygon(g,side*6,-5,1.5,4,0,ArchiveVisuals.alpha(GOLD,.7*bloom));}hairline(g,0,-5,0,-10,.5,ArchiveVisuals.alpha(GOLD,.75*bloom));star(g,0,-11,1.5,ArchiveVisuals.alpha(color,.8*bloom));g.m_280168_().m_85849_();}

	/**
	 * 120 segments of an r by r·tilt ellipse, rotated by rotation. depth weights strength from .45
	 * to 1 by sin(a), so the half with positive unrotated y is brighter. The marker at phase uses
	 * double strength, capped at 1.
	 */
	private static void orbit(GuiGraphics g,double x,double y,double r,double tilt,double rotation,double phase,int color,double strength){double cs=Math.cos(rotation),sn=Math.sin(rotation);for(int i=0;i<120;i++){double a=TAU*i/120,b=TAU*(i+1)/120,ax=Math.cos(a)*r,ay=Math.sin(a)*r*tilt,bx=Math.cos(b)*r,by=Math.sin(b)*r*tilt,depth=.45+.55*(.5+.5*Math.sin(a));hairline(g,x+ax*cs-ay*sn,y+ax*sn+ay*cs,x+bx*cs-by*sn,y+bx*sn+by*cs,.5,ArchiveVisuals.alpha(color,strength*depth));}double ax=Math.cos(phase)*r,ay=Math.sin(phase)*r*tilt;star(g,x+ax*cs-ay*sn,y+ax*sn+ay*cs,3,ArchiveVisuals.alpha(color,Math.min(1,strength*2)));}
    /**
     * A cross of two hairlines with a small quad of half the size at its centre.
     */
    public static void star(GuiGraphics g, double x, double y, double size, int color) { hairline(g,x-size,y,x+size,y,.5,color); hairline(g,x,y-size,x,y+size,.5,color); facet(g,color,x,y-size*.5,x+size*.5,y,x,y+size*.5,x-size*.5,y); }

	/**
	 * kind selects a figure drawn around the origin. c is solid gold and d is a faint silver.
	 * Seeds change counts only for kind 2 (polygon sides: 6 gives 10, 16 gives 8, 40 gives 4,
	 * otherwise 6) and kind 6 (spokes: 24 gives 6, 14 gives 5, otherwise 3).
	 */
	private static void motif(GuiGraphics g,int kind,int seed,double t){int c=GOLD,d=ArchiveVisuals.alpha(SILVER,.4);double slow=t*.13;switch(kind){
        // Three interlocking rotated ellipses.
        case 1->{for(int layer=0;layer<3;layer++){g.m_280168_().m_85836_();g.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float)(layer*60+Math.sin(t*.2)*8)));ArchiveVisuals.ring(g,0,0,54-layer*4,19+layer*3,0,TAU,ArchiveVisuals.alpha(layer==0?GOLD:SILVER,.7-layer*.16));g.m_280168_().m_85849_();}ArchiveVisuals.polygon(g,0,0,11,4,0,c);ArchiveVisuals.line(g,0,-66,0,-44,d);ArchiveVisuals.line(g,0,44,0,66,d);}
        // Polygon wheel with rune-marked nodes.
        case 2->{int n=seed==6?10:seed==16?8:seed==40?4:6;ArchiveVisuals.polygon(g,0,0,42,n,-Math.PI*.5,ArchiveVisuals.alpha(GOLD,.5));for(int i=0;i<n;i++){double a=TAU*i/n-Math.PI*.5,xx=Math.cos(a)*52,yy=Math.sin(a)*52;ArchiveVisuals.line(g,Math.cos(a)*18,Math.sin(a)*18,xx*.84,yy*.84,d);ArchiveVisuals.polygon(g,xx,yy,6,4,a,c);rune(g,xx,yy,3,seed+i,c);}ArchiveVisuals.ring(g,0,0,20,20,slow,TAU*.8,c);ArchiveVisuals.polygon(g,0,0,8,4,Math.PI*.25,c);}
        // Arched crown over tapering pillars.
        case 3->{path(g,c,-40,-38,0,-51,40,-38);path(g,d,-45,-31,45,-31);for(int s:new int[]{-1,1}){path(g,c,s*25,-30,s*25,35,s*36,44);path(g,d,s*30,-22,s*30,28);}for(int i=0;i<3;i++)ArchiveVisuals.line(g,-49+i*11,37,-10+i*24,-30,ArchiveVisuals.alpha(GOLD,.85-i*.2));ArchiveVisuals.polygon(g,0,48,5,4,0,c);}
        // Central axis flanked by nested brackets.
        case 4->{ArchiveVisuals.line(g,0,-55,0,55,c);for(int s:new int[]{-1,1})for(int j=0;j<3;j++){double xx=s*(15+j*13),hh=16+j*10;path(g,ArchiveVisuals.alpha(GOLD,.8-j*.18),xx-s*6,-hh,xx,-hh+7,xx,hh-7,xx-s*6,hh);}ArchiveVisuals.polygon(g,0,0,12,4,0,c);ArchiveVisuals.polygon(g,0,0,5,4,0,SILVER);}
        // Orbiting pentagonal nodes with inward-drifting sparks.
        case 5->{for(int i=0;i<5;i++){double a=TAU*i/5+slow,r=44+5*Math.sin(t*.6+i);ArchiveVisuals.polygon(g,Math.cos(a)*r,Math.sin(a)*r,7,4,a,c);ArchiveVisuals.ring(g,0,0,r,r,a+.18,.72,ArchiveVisuals.alpha(SILVER,.4));double u=(t*.16+i*.2)%1;ArchiveVisuals.polygon(g,Math.cos(a)*(15+(1-u)*30),Math.sin(a)*(15+(1-u)*30),1.8,4,0,ArchiveVisuals.alpha(GOLD,.8));}ArchiveVisuals.polygon(g,0,0,20,6,TAU/12,c);ArchiveVisuals.polygon(g,0,0,13,6,TAU/12,d);rune(g,0,0,7,seed,c);}
        // Rotated barbed spokes.
        case 6->{int n=seed==24?6:seed==14?5:3;for(int i=0;i<n;i++){g.m_280168_().m_85836_();g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(i*360f/n));path(g,c,0,-8,0,-54,-7,-46);path(g,d,0,-40,15,-30,15,-20);path(g,c,0,-23,-14,-33,-14,-43);ArchiveVisuals.polygon(g,0,-60,2,4,0,c);g.m_280168_().m_85849_();}ArchiveVisuals.polygon(g,0,0,9,6,TAU/12,c);}
        // Twin oscillating ribbons around a staff.
        case 7->{for(int s:new int[]{-1,1}){double px=0,py=50;for(int j=1;j<=36;j++){double u=j/36.0,xx=s*Math.sin(u*TAU*1.2+t*.35)*24*(1-u),yy=50-u*84;ArchiveVisuals.line(g,px,py,xx,yy,ArchiveVisuals.alpha(GOLD,s>0?.9:.45));px=xx;py=yy;}}ArchiveVisuals.polygon(g,0,-35,9,4,0,c);ArchiveVisuals.line(g,0,-44,0,-65,SILVER);ArchiveVisuals.ring(g,0,-35,23,10,0,TAU,d);}
        // Swaying hexagonal cube outline above three runes.
        case 8->{g.m_280168_().m_85836_();g.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float)(Math.sin(t*.2)*7)));path(g,c,0,-51,44,-25,44,25,0,51,-44,25,-44,-25,0,-51);path(g,c,-44,-25,0,0,44,-25);path(g,c,0,0,0,51);path(g,d,0,-51,0,0,-44,25);path(g,d,0,0,44,25);ArchiveVisuals.polygon(g,0,0,17,6,TAU/12,c);g.m_280168_().m_85849_();for(int i=0;i<3;i++)rune(g,-60+i*60,60,3,seed+i,c);}
        // Ticking dial around nested diamonds.
        case 9->{for(int i=0;i<24;i++){double a=TAU*i/24;ArchiveVisuals.line(g,Math.cos(a)*43,Math.sin(a)*43,Math.cos(a)*55,Math.sin(a)*55,ArchiveVisuals.alpha(GOLD,i<(int)(t*8)%24?.8:.3));}ArchiveVisuals.polygon(g,0,0,37,4,Math.PI*.25,c);ArchiveVisuals.polygon(g,0,0,26,4,Math.PI*.25,d);ArchiveVisuals.line(g,-32,8,32,8,c);ArchiveVisuals.line(g,8,-32,8,32,c);ArchiveVisuals.polygon(g,8,8,3,4,0,SILVER);}
		// Katana between two arcs.
		case 10->{ArchiveVisuals.ring(g,0,0,45,45,.25,2.5,d);ArchiveVisuals.ring(g,0,0,45,45,3.45,2.5,d);katana(g,t);path(g,c,-57,-6,-51,0,-57,6);path(g,c,57,-6,51,0,57,6);}
        // Staff with a crossbar and hanging triangles.
        case 11->{path(g,c,0,-57,0,47,-16,56,16,56,0,47);path(g,c,-48,-25,0,-37,48,-25);for(int s:new int[]{-1,1}){ArchiveVisuals.line(g,s*34,-29,s*34,3,d);path(g,c,s*34-16,3,s*34,19,s*34+16,3,s*34-16,3);}ArchiveVisuals.polygon(g,0,-13,12,4,0,c);rune(g,0,-13,5,seed,c);}
        // Counter-rotating triangles around a rune.
        default->{for(int i=0;i<3;i++)ArchiveVisuals.polygon(g,0,0,25+i*15,3,slow*(i%2==0?1:-1)+i*.5,ArchiveVisuals.alpha(GOLD,.8-i*.2));rune(g,0,0,10,seed,c);}
    }}

	/** Draws the katana rotated 33 degrees. */
	public static void katana(GuiGraphics g,double t){g.m_280168_().m_85836_();g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(33));katanaBody(g,t);g.m_280168_().m_85849_();}

	/**
	 * The blade runs up the local y axis from 22 at the guard (u=0) to -86 at the tip (u=1); the
	 * mounts sit below it, down to y=66.
	 */
	public static void katanaBody(GuiGraphics g,double t){
		// Blade in 144 slices: spine plane, edge plane, bright edge strip,
		// outlines, a wavy hamon line and a travelling glint.
		for(int i=0;i<144;i++){
			// Slice bounds are computed at u and v=u+1/144, so adjacent slices share their edges.
			double u=i/144.0,v=(i+1)/144.0,y=22-108*u,ny=22-108*v,
				x=bladeSpine(u),nx=bladeSpine(v),w=bladeWidth(u),nw=bladeWidth(v),
				ridge=bladeRidge(u),nextRidge=bladeRidge(v);
			// Dark spine plane, between the spine line and the ridge.
			facet(g,0xFF45535F,x,y,ridge,y,nextRidge,ny,nx,ny);
			// Edge plane between the ridge and the cutting edge, lighter over the tip (u≥.90).
			facet(g,u<.90?0xFF94A7B5:0xFFBECCD4,ridge,y,x+w,y,nx+nw,ny,nextRidge,ny);
			// Bright strip over the outer 12% of the width.
			facet(g,0xFFC5D2D9,x+w*.88,y,x+w,y,nx+nw,ny,nx+nw*.88,ny);
			hairline(g,x,y,nx,ny,.42,0xFFA5B6C1);hairline(g,x+w,y,nx+nw,ny,.48,0xFFF1F0E5);hairline(g,ridge,y,nextRidge,ny,.32,0xFFD2DEE4);
			// The wavy line sits near 73% of the width with ripples of 9 and 19 cycles, and it
			// stops where the tip begins.
			if(v<.90){double h=.73+.028*Math.sin(u*TAU*9)+.012*Math.sin(u*TAU*19),nh=.73+.028*Math.sin(v*TAU*9)+.012*Math.sin(v*TAU*19);hairline(g,x+w*h,y,nx+nw*nh,ny,.30,0xDDE9E5D4);}
			// The glint centre (t*.10%1.5)-.25 runs from -.25 to 1.25, so the glint enters and
			// leaves past both ends. At t=5 the centre is .25: u=.25 gets full light, and u=.31
			// gets (1-.5)^3 = .125.
			double light=Math.pow(Math.max(0,1-Math.abs(u-((t*.10%1.5)-.25))/.12),3);if(light>0)facet(g,ArchiveVisuals.alpha(SILVER,light*.32),x,y,x+w,y,nx+nw,ny,nx,ny);
		}
		// Line across the blade where the tip begins, then the collar above the guard.
		double tx=bladeSpine(.90),ty=-75.2,tw=bladeWidth(.90);
		// ty is 22-108*.9 = -75.2, the blade's y at u=.90; the line runs from the ridge to the
		// edge.
		hairline(g,tx+tw*.34,ty,tx+tw,ty,.42,0xFFE2E8E9);
		// Collar above the guard: a darker base quad, a lighter inner quad and gold lines above
		// and below.
		facet(g,0xFF867A59,-6,21,1.8,21,1.8,27,-6,27);
		facet(g,0xFFD6CBA7,-4.7,21,1.8,21,1.8,27,-4.7,27);
		hairline(g,-6,21,1.8,21,.6,GOLD);hairline(g,-6,27,1.8,27,.6,GOLD);hairline(g,-3.8,22,-3.8,26,.35,ArchiveVisuals.alpha(SILVER,.65));
		// Elliptical tsuba.
		for(int i=0;i<48;i++){double a=TAU*i/48,b=TAU*(i+1)/48,x=-2.1+10*Math.cos(a),y=29+2.7*Math.sin(a),nx=-2.1+10*Math.cos(b),ny=29+2.7*Math.sin(b);facet(g,0xFF242B30,-2.1,29,x,y,nx,ny,-2.1,29);hairline(g,x,y,nx,ny,.55,GOLD);}
		// Line through the tsuba along its long axis.
		hairline(g,-10,29,5.8,29,.3,ArchiveVisuals.alpha(GOLD,.45));
		// Wrapped grip with cord crossings.
		for(int i=0;i<32;i++){double y=32+i,ny=y+1,w=gripWidth(y),nw=gripWidth(ny);facet(g,0xFF222930,-2-w,y,-2+w,y,-2+nw,ny,-2-nw,ny);hairline(g,-2-w,y,-2-nw,ny,.4,ArchiveVisuals.alpha(SILVER,.75));hairline(g,-2+w,y,-2+nw,ny,.4,ArchiveVisuals.alpha(SILVER,.45));}
		// Six cord crossings 4.6 apart, from y=35 to 58, each a dark quad with two crossed lines.
		for(int j=0;j<6;j++){double y=35+j*4.6;facet(g,0xFF070B10,-2,y-1.8,.2,y,-2,y+1.8,-4.2,y);hairline(g,-5.6,y-2.1,1.5,y+2.1,.55,0xFF847F6C);hairline(g,1.5,y-2.1,-5.6,y+2.1,.5,0xFFC4BEA4);}
		// Small gold quad on the grip.
		facet(g,GOLD,-2.8,46,-1.2,47.5,-2.2,50,-3.0,48.5);
		// Collar below the guard and the pommel cap.
		facet(g,0xFF93876A,-5.8,31,1.8,31,1.8,33,-5.8,33);
		// Pommel cap tapering from 6.6 px wide at y=63 to 5.4 px at y=66.
		facet(g,0xFFB8AE8E,-5.3,63,1.3,63,.7,66,-4.7,66);hairline(g,-5.3,63,1.3,63,.5,GOLD);hairline(g,-4.7,66,.7,66,.5,GOLD);
	}
	/**
	 * 3.7 at both grip ends (y=32 and y=64), narrowing to 3.1 at y=48.
	 */
	private static double gripWidth(double y){return 3.7-.6*Math.sin(((y-32)/32)*Math.PI);}
    // Spine offset, curving further out toward the tip.
    private static double bladeSpine(double u){return -6-12*u*u;}
    // Blade width: a slow taper, then a pointed tip over the last tenth.
    private static double bladeWidth(double u){if(u<=.9)return 7.8-2*u;double v=(u-.9)/.1;return 6*(1-v)*(1+.6*v);}
    /**
     * The ridge lies 34% of the width in from the spine.
     */
    private static double bladeRidge(double u){return bladeSpine(u)+bladeWidth(u)*.34;}
    /**
     * Builds a quad offset by half the width along the line's normal; for a horizontal line of
     * length 10 and width .5 the offset is (0, .25). Near-zero lengths return early, which avoids
     * dividing by zero.
     */
    private static void hairline(GuiGraphics g,double x,double y,double ex,double ey,double width,int color){double length=Math.hypot(ex-x,ey-y);if(length<1e-4)return;double nx=-(ey-y)*width/(2*length),ny=(ex-x)*width/(2*length);facet(g,color,x+nx,y+ny,ex+nx,ey+ny,ex-nx,ey-ny,x-nx,y-ny);} 
    /** Co-planar hard-edged quad; reversed corners are normalized rather than clipped. */
    private static void facet(GuiGraphics g,int color,double x0,double y0,double x1,double y1,double x2,double y2,double x3,double y3){if(com.obsadex.jujutsuslop.gui.TechniqueSigilArt.projected(g,color,x0,y0,x1,y1,x2,y2,x3,y3))return;VertexConsumer vertex=g.m_280091_().m_6299_(RenderType.m_285907_());Matrix4f matrix=g.m_280168_().m_85850_().m_252922_();int a=color>>>24,r=(color>>16)&255,green=(color>>8)&255,b=color&255;if(x0*y1-y0*x1+x1*y2-y1*x2+x2*y3-y2*x3+x3*y0-y3*x0>0){double swap=x1;x1=x3;x3=swap;swap=y1;y1=y3;y3=swap;}vertex.m_252986_(matrix,(float)x0,(float)y0,0).m_6122_(r,green,b,a).m_5752_();vertex.m_252986_(matrix,(float)x1,(float)y1,0).m_6122_(r,green,b,a).m_5752_();vertex.m_252986_(matrix,(float)x2,(float)y2,0).m_6122_(r,green,b,a).m_5752_();vertex.m_252986_(matrix,(float)x3,(float)y3,0).m_6122_(r,green,b,a).m_5752_();}
    /**
     * A vertical stroke with three branches at its top, middle and bottom. Seed bits 0-2 choose
     * each branch's side and bits 3-5 add a downward tick. Seed 5 (binary 101) gives right, left,
     * right with no ticks.
     */
    static void rune(GuiGraphics g,double x,double y,double r,int seed,int color){ArchiveVisuals.line(g,x,y-r,x,y+r,color);for(int j=0;j<3;j++){double yy=y-r+j*r;int s=((seed>>j)&1)==0?-1:1;ArchiveVisuals.line(g,x,yy,x+s*r*.75,yy+r*.45,color);if(((seed>>(j+3))&1)!=0)ArchiveVisuals.line(g,x+s*r*.75,yy+r*.45,x+s*r*.75,yy+r,color);}}
    /**
     * Reads coordinates in x,y pairs and joins consecutive points; fewer than two points draw
     * nothing.
     */
    private static void path(GuiGraphics g,int color,double... p){for(int i=2;i<p.length;i+=2)ArchiveVisuals.line(g,p[i-2],p[i-1],p[i],p[i+1],color);}
}
