// Stand-in for the Fabric loader's ModContainer: one mod found on the class path.
package net.fabricmc.loader.api;

public record ModContainer(ModMetadata getMetadata) {
}
