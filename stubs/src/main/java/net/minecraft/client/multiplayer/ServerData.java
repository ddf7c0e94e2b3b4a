// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105362_, f_105363_;
    /**
     * lan is ignored; Minecraft keeps it.
     */
    public ServerData(String name, String ip, boolean lan) { this.f_105362_ = name; this.f_105363_ = ip; }
}
