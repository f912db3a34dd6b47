// Stand-in for the Fabric loader's ModMetadata: the id and version of a fabric.mod.json.
package net.fabricmc.loader.api;

public record ModMetadata(Version getVersion) {
}
