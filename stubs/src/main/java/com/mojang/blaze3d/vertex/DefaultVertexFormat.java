// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

/**
 * Each format here holds only its name and no vertex elements, unlike Minecraft, where each
 * default format is built from its list of elements.
 */
public class DefaultVertexFormat {
    public static final VertexFormat f_85811_ = new VertexFormat("block"), BLOCK = f_85811_;
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity"), NEW_ENTITY = f_85812_;
    public static final VertexFormat f_85813_ = new VertexFormat("particle"), PARTICLE = f_85813_;
    public static final VertexFormat f_85814_ = new VertexFormat("position"), POSITION = f_85814_;
    public static final VertexFormat f_85815_ = new VertexFormat("position_color"), POSITION_COLOR = f_85815_;
    public static final VertexFormat f_166851_ = new VertexFormat("position_color_normal"), POSITION_COLOR_NORMAL = f_166851_;
    public static final VertexFormat f_85816_ = new VertexFormat("position_color_lightmap"), POSITION_COLOR_LIGHTMAP = f_85816_;
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex"), POSITION_TEX = f_85817_;
    public static final VertexFormat f_85818_ = new VertexFormat("position_color_tex"), POSITION_COLOR_TEX = f_85818_;
    public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color"), POSITION_TEX_COLOR = f_85819_;
    public static final VertexFormat f_85820_ = new VertexFormat("position_color_tex_lightmap"), POSITION_COLOR_TEX_LIGHTMAP = f_85820_;
    public static final VertexFormat f_85821_ = new VertexFormat("position_tex_lightmap_color"), POSITION_TEX_LIGHTMAP_COLOR = f_85821_;
    public static final VertexFormat f_85822_ = new VertexFormat("position_tex_color_normal"), POSITION_TEX_COLOR_NORMAL = f_85822_;
}
