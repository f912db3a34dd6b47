// Stand-in for Minecraft's ProblemReporter: plain, only what the mod calls.
package net.minecraft.util;

public interface ProblemReporter {
	ProblemReporter DISCARDING = new ProblemReporter() {};
}
