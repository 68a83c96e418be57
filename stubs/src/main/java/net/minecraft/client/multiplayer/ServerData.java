// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.multiplayer;

/** An entry of the server list: its shown name and address. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
