// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.fml.event;

/** Marker for events posted on the mod bus. */
public interface IModBusEvent {
}
