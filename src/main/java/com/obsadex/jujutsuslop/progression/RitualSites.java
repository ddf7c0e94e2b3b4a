/*
 * Builds ritual-site structures in a mission instance level by writing blocks around a centre
 * position, with the theme string choosing variants ("CAVERN", "FROST", "MARSH", "WOODLAND",
 * "ASHLAND", or a default). Each public entry point hands its work to
 * MissionObjectiveProtection.build as a callback. buildGrand runs the standard build with seed 0,
 * then adds an outer ring and a stepped approach path. Inside build, the order is: clear the area,
 * decay the surroundings, carve the grotto, lay the floor, then add the altar and decorations, so
 * later steps overwrite earlier ones. The put helpers take offsets from the centre.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RitualSites {
    public static void buildGrand(ServerLevel l, BlockPos c, String theme) { MissionObjectiveProtection.build(l, () -> buildGrandAuthored(l, c, theme)); }
    private static void buildGrandAuthored(ServerLevel l, BlockPos c, String theme) {
        build(l,c,theme,0);
        // Walks 64 points spaced π/32 apart, a full circle of radius 21 truncated toward zero, so
        // i=16 gives roughly (0,21). A point is used only if its surface lies within 7 blocks of
        // the centre's height and the block below passes the fluid check. Every fifth point uses a
        // different floor block, and every eighth point (eight in all) gets a four-block post.
        for(int i=0;i<64;i++){double a=i*Math.PI/32.0;int x=(int)(Math.cos(a)*21);int z=(int)(Math.sin(a)*21);BlockPos p=l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,c.m_7918_(x,0,z));if(Math.abs(p.m_123342_()-c.m_123342_())<=7&&l.m_6425_(p.m_7495_()).m_76178_()){l.m_7731_(p.m_7495_(),(i%5==0?Blocks.f_152594_:Blocks.f_50734_).m_49966_(),3);if(i%8==0){for(int y=0;y<3;y++)l.m_7731_(p.m_6630_(y),(y==1?Blocks.f_152593_:Blocks.f_50735_).m_49966_(),3);l.m_7731_(p.m_6630_(3),Blocks.f_50682_.m_49966_(),3);}}}
        if(!theme.equals("CAVERN"))gate(l,c,0,17,Blocks.f_152589_);
        // Starts the path's previous height at the floor level, y-1, so the first segment joins
        // the platform without a step.
        int prev=c.m_123342_()-1;
        // For each row from z=6 to 32, takes the surface below the heightmap and sinks past blocks
        // in the two tags, at most 40 times.
        for(int z=6;z<=32;z++){BlockPos p=l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,c.m_7918_(0,0,z)).m_7495_();for(int k=0;k<40&&(l.m_8055_(p).m_204336_(BlockTags.f_13106_)||l.m_8055_(p).m_204336_(BlockTags.f_13035_));k++)p=p.m_7495_();
            // Rows up to z=10 (22 for CAVERN) stay at floor level. Later rows are clamped to
            // within one block of the previous height: with prev=63 and ground at 60, s=62. Each
            // row is five wide. When the height changes, a stair facing the direction of travel is
            // placed at the higher of the two levels. Each row clears four blocks above and fills
            // up to ten below until it meets a solid block.
            int start=z<=(theme.equals("CAVERN")?22:10)?c.m_123342_()-1:Math.max(prev-1,Math.min(prev+1,p.m_123342_()));int s=start;int top=Math.max(prev,s);for(int x=-2;x<=2;x++){BlockPos bp=new BlockPos(c.m_123341_()+x,top,c.m_123343_()+z);BlockState st=Blocks.f_152551_.m_49966_();if(s!=prev)st=Blocks.f_152590_.m_49966_().m_61124_(StairBlock.f_56841_,s<prev?Direction.NORTH:Direction.SOUTH);l.m_7731_(bp,st,3);for(int y=1;y<=4;y++)l.m_7731_(bp.m_6630_(y),Blocks.f_50016_.m_49966_(),3);for(int y=1;y<=10;y++){BlockPos f=bp.m_6625_(y);if(l.m_8055_(f).m_60804_(l,f))break;l.m_7731_(f,Blocks.f_152551_.m_49966_(),3);}}
            prev=s;}
    }

    public static void build(ServerLevel l, BlockPos c, String theme, int seed){ MissionObjectiveProtection.build(l,()->buildAuthored(l,c,theme,seed)); }

    private static void buildAuthored(ServerLevel l, BlockPos c, String theme, int seed){
        // Rejects any level whose dimension is not a mission instance, before anything is written.
        if(!MissionInstances.isInstance(l.m_46472_()))throw new IllegalArgumentException("Rituals require an instance");
        boolean cave=theme.equals("CAVERN"),frost=theme.equals("FROST"),marsh=theme.equals("MARSH");
        Block base=frost?Blocks.f_50714_:Blocks.f_152589_;
        // Clear tree blocks and replaceable plants in a circle around the site.
        for(int x=-13;x<=13;x++)for(int z=-13;z<=13;z++)if(x*x+z*z<170)for(int y=0;y<25;y++){BlockPos p=c.m_7918_(x,y,z);BlockState s=l.m_8055_(p);
            if(s.m_204336_(BlockTags.f_13106_)||s.m_204336_(BlockTags.f_13035_)||s.m_204336_(BlockTags.f_278411_))put(l,c,x,y,z,Blocks.f_50016_);}
        // Empties a 13×13 box, 11 high, unconditionally, so the altar area starts clear even where
        // nothing was tagged.
        for(int x=-6;x<=6;x++)for(int z=-6;z<=6;z++)for(int y=0;y<11;y++)put(l,c,x,y,z,Blocks.f_50016_);
        // Decay and grotto run before the floor so the platform written afterwards overwrites
        // their blocks.
        decay(l,c,theme,seed);
        if(cave)grotto(l,c,seed);
        // Keeps a diamond with |x|+|z|≤10 clipped to the 15×15 square: (7,3) is kept, (7,7) is
        // skipped.
        for(int x=-7;x<=7;x++)for(int z=-7;z<=7;z++){int d=Math.abs(x)+Math.abs(z);if(d>10)continue;
            // Roughly one cell in nine, chosen by the seed-shifted pattern, gets an accent block.
            put(l,c,x,-1,z,Math.floorMod(x*13+z*7+seed,9)==0?Blocks.f_152594_:base);
            for(int y=-2;y>=-5;y--){BlockPos fill=c.m_7918_(x,y,z);if(l.m_8055_(fill).m_60804_(l,fill))break;put(l,c,x,y,z,Blocks.f_152551_);}
            // Cells on the axes and diagonals more than two steps from the centre are re-floored,
            // forming eight radiating lines.
            if(x==0||z==0||Math.abs(x)==Math.abs(z))if(d>2)put(l,c,x,-1,z,frost?Blocks.f_50568_:Blocks.f_50734_);}
        // Central altar, flanking pillars and corner posts.
        put(l,c,0,-1,0,Blocks.f_50723_);put(l,c,0,0,0,Blocks.f_152593_);put(l,c,0,1,0,Blocks.f_271197_);put(l,c,0,2,0,Blocks.f_152492_);
        // Two pillars at x=±2 are joined by a five-wide beam at y=5. From the beam, a hanging
        // lantern (property set true) sits at x=±1 under a block at y=4.
        for(int side:new int[]{-1,1}){for(int y=0;y<5;y++)put(l,c,side*2,y,0,y==0?base:Blocks.f_50711_);for(int x=-2;x<=2;x++)put(l,c,x,5,0,Blocks.f_50403_);put(l,c,side,4,0,Blocks.f_50184_);put(l,c,side,3,0,Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_,true));}
        // Corner posts at (±5,±5), each capped by a 3×3 slab-layer at y=4.
        for(int x:new int[]{-5,5})for(int z:new int[]{-5,5}){put(l,c,x,0,z,base);put(l,c,x,1,z,Blocks.f_50737_);put(l,c,x,2,z,Blocks.f_50711_);put(l,c,x,3,z,Blocks.f_50682_);for(int ix=-1;ix<=1;ix++)for(int iz=-1;iz<=1;iz++)put(l,c,x+ix,4,z+iz,Blocks.f_152561_);put(l,c,x,5,z,Blocks.f_50711_);}
        if(!cave){gate(l,c,0,8,base);gate(l,c,0,-8,base);
            if(theme.equals("WOODLAND"))deadTree(l,c.m_7918_(0,0,-11));
            else if(marsh){for(int x=-9;x<=9;x++)for(int z=-9;z<=9;z++)if(Math.abs(x)>7&&Math.abs(z)<7){put(l,c,x,-1,z,Blocks.f_220864_);put(l,c,x,0,z,Blocks.f_220864_);if(Math.floorMod(x+z,4)==0)put(l,c,x,1,z,Blocks.f_50072_);}}
            else if(frost)for(int side:new int[]{-1,1})for(int i=0;i<6;i++)for(int y=0;y<2+(i%4);y++)put(l,c,side*(9+i/3),y,i*3-8,y%3==0?Blocks.f_50568_:Blocks.f_50354_);
            else {for(int side:new int[]{-1,1})for(int i=0;i<3;i++)for(int y=0;y<3+i;y++)put(l,c,side*(8+i),y,-5+i*4,y==2?Blocks.f_152593_:base);
                // Builds an enclosure with walls at x=±3 and z=-12 and a roof at y=4, open on its
                // z=-9 side; one block in four uses a variant.
                if(theme.equals("ASHLAND"))for(int x=-3;x<=3;x++)for(int y=0;y<5;y++)for(int z=-12;z<=-9;z++)if(Math.abs(x)==3||z==-12||y==4)put(l,c,x,y,z,Math.floorMod(x+y+z,4)==0?Blocks.f_50736_:Blocks.f_50735_);
            }
        }
    }
    /**
     * The gate has posts seven high at ±4 from the gate centre, a 13-wide beam at y=5 and a
     * three-deep top row at y=7 that rises to y=8 where |x|>4. A south-facing wall banner sits on
     * each post.
     */
    private static void gate(ServerLevel l,BlockPos c,int ox,int oz,Block base){for(int side:new int[]{-1,1}){for(int y=0;y<7;y++)put(l,c,ox+side*4,y,oz,y==0?base:Blocks.f_50009_);}for(int x=-6;x<=6;x++){put(l,c,ox+x,5,oz,Blocks.f_50745_);for(int z=-1;z<=1;z++)put(l,c,ox+x,7+(Math.abs(x)>4?1:0),oz+z,Blocks.f_152561_);if(Math.abs(x)<4)put(l,c,ox+x,6,oz,Blocks.f_50483_);}for(int side:new int[]{-1,1})put(l,c,ox+side*4,4,oz+1,Blocks.f_50430_.m_49966_().m_61124_(WallBannerBlock.f_57916_,Direction.SOUTH));}
    /**
     * The trunk is 13 tall and shifts one block in x above y=7. Branches on both sides rise one
     * block every two steps out, and the fifth step carries a hanging lantern.
     */
    private static void deadTree(ServerLevel l,BlockPos c){for(int y=0;y<13;y++)put(l,c,y>7?1:0,y,0,Blocks.f_50043_);for(int side:new int[]{-1,1})for(int i=1;i<8;i++){put(l,c,side*i,5+i/2,i/3,Blocks.f_50049_);if(i>3)put(l,c,side*i,6+i/2,i/3,Blocks.f_50483_);put(l,c,side*i,0,i/2,Blocks.f_220833_);if(i==5){put(l,c,side*i,5+i/2,i/3,Blocks.f_50184_);put(l,c,side*i,4+i/2,i/3,Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_,true));}}}
    private static void grotto(ServerLevel l,BlockPos c,int seed){
        // Uneven ellipsoidal grotto with one side lobe and an open southern entrance.
        for(int x=-23;x<=23;x++)for(int z=-23;z<=23;z++)for(int y=-1;y<=27;y++){
            // The main ellipsoid has radii 19, 19 and 16; a value of 1 or less lies inside.
            double lobeA=(x*x)/361.0+(z*z)/361.0+(y*y)/256.0;
            // The side lobe is centred at (-7,10,-5) with radii 11, 16 and 10; taking the minimum
            // joins the two lobes into one shape.
            double lobeB=((x+7)*(x+7))/121.0+((z+5)*(z+5))/100.0+((y-10)*(y-10))/256.0;
            double value=Math.min(lobeA,lobeB);
            // Varies the threshold between about 0.65 and 1.35, which roughens the boundary.
            double noise=1.0+0.13*Math.sin(x*0.48+z*0.2)+0.14*Math.cos(z*0.38-x*0.17)+0.08*Math.sin(x*0.12+z*0.4+y*0.3);
            if(value>noise)continue; boolean entrance=z>9&&Math.abs(x)<8&&y<9;
            // Air is carved at y≥0 in the inner core (lobeA<0.67) or in the southern entrance box.
            // Every other cell inside the shape, including the whole y=-1 layer, becomes wall,
            // with 3 cells in 13 taking the variant block.
            if(y>=0&&(lobeA<0.67||entrance))put(l,c,x,y,z,Blocks.f_50016_);
            else put(l,c,x,y,z,Math.floorMod(x*31+z*17+y*11+seed,13)<3?Blocks.f_152496_:Blocks.f_152550_);
        }
        // Side columns with ledges, and hanging lanterns from the ceiling.
        for(int side:new int[]{-1,1})for(int z=-9;z<=9;z+=6){for(int y=0;y<7;y++)put(l,c,side*12,y,z,Blocks.f_152537_);put(l,c,side*11,1,z,Blocks.f_50701_);for(int i=0;i<3;i++)put(l,c,side*(11-i),10+i/2,z,Blocks.f_152497_);}
        // Nine lanterns on a 3×3 grid hang at y=8 beneath three-block chains.
        for(int x=-4;x<=4;x+=4)for(int z=-7;z<=5;z+=6){for(int y=9;y<=11;y++)put(l,c,x,y,z,Blocks.f_50184_);put(l,c,x,8,z,Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_,true));}
        // Fixed-width southern approach, filled underneath down to solid ground.
        for(int z=8;z<=22;z++)for(int x=-3;x<=3;x++){put(l,c,x,-1,z,Blocks.f_152551_);for(int y=0;y<7;y++)put(l,c,x,y,z,Blocks.f_50016_);for(int y=-2;y>=-8;y--){BlockPos fill=c.m_7918_(x,y,z);if(l.m_8055_(fill).m_60804_(l,fill))break;put(l,c,x,y,z,Blocks.f_152551_);}}
    }
    private static void decay(ServerLevel l,BlockPos c,String theme,int seed){
        // Only touches the ring with 7≤r≤22, outside the floor.
        for(int x=-22;x<=22;x++)for(int z=-22;z<=22;z++){double r=Math.sqrt(x*x+z*z);if(r<7||r>22)continue;
            // An integer hash gives n in 0–99. |sin(7θ+0.24r)| is near zero along 14 curved
            // spokes. Cells off the spokes are skipped where the smooth outer field is below 0.15.
            // Surfaces more than 6 blocks above or below the centre are left alone. Spoke cells
            // get one block; other cells get a block chosen by theme, or by n<20 otherwise. About
            // 2% of cells also get a block placed on top where the space is air.
            int h=x*7349+z*9151+seed*127;h^=h>>>13;h*=1540483477;h^=h>>>15;int n=Math.floorMod(h,100);double band=Math.abs(Math.sin(Math.atan2(z,x)*7.0+r*0.24));double outer=Math.sin(x*0.21+seed)*Math.cos(z*0.16)+Math.sin(x*0.15+z*0.1)-r*0.035;if(outer<0.15&&band>0.12)continue;BlockPos p=l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,c.m_7918_(x,0,z));if(Math.abs(p.m_123342_()-c.m_123342_())>6||!l.m_6425_(p.m_7495_()).m_76178_())continue;Block b=band<0.12?Blocks.f_220855_:theme.equals("FROST")?Blocks.f_50354_:theme.equals("MARSH")?Blocks.f_220864_:n<20?Blocks.f_50546_:Blocks.f_50136_;l.m_7731_(p.m_7495_(),b.m_49966_(),3);if(l.m_8055_(p).m_204336_(BlockTags.f_278411_))l.m_7731_(p,Blocks.f_50016_.m_49966_(),3);if(n<2&&l.m_8055_(p).m_60795_())l.m_7731_(p,Blocks.f_220833_.m_49966_(),3);}
    }

    public static void recover(ServerLevel l,BlockPos c){ MissionObjectiveProtection.build(l,()->recoverAuthored(l,c)); }

    private static void recoverAuthored(ServerLevel l,BlockPos c){
        // Clears the two blocks above the altar only if they are the blocks build placed there.
        for(int y=1;y<=2;y++)if(l.m_8055_(c.m_6630_(y)).m_60713_(Blocks.f_271197_)||l.m_8055_(c.m_6630_(y)).m_60713_(Blocks.f_152492_))l.m_7731_(c.m_6630_(y),Blocks.f_50016_.m_49966_(),3);
        l.m_7731_(c.m_7495_(),Blocks.f_50386_.m_49966_(),3);
    }
    private static void put(ServerLevel l,BlockPos c,int x,int y,int z,Block b){put(l,c,x,y,z,b.m_49966_());}
    /**
     * Any solid block placed at y=0 is underpinned with fill down to 8 blocks, stopping at the
     * first solid block, so posts and pillars do not float on uneven ground.
     */
    private static void put(ServerLevel l,BlockPos c,int x,int y,int z,BlockState s){BlockPos p=c.m_7918_(x,y,z);l.m_7731_(p,s,3);if(y==0&&!s.m_60795_()&&s.m_60804_(l,p))for(int d=1;d<=8;d++){BlockPos f=p.m_6625_(d);if(l.m_8055_(f).m_60804_(l,f))break;l.m_7731_(f,Blocks.f_152551_.m_49966_(),3);}}
    /**
     * Only static methods; no instances.
     */
    private RitualSites(){}
}
