// Stand-in for Mojang's brigadier CommandDispatcher: runs a command line through the stand-in's command set.
package com.mojang.brigadier;

import java.util.function.BiFunction;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
	private final BiFunction<String, S, Boolean> run;

	public CommandDispatcher(BiFunction<String, S, Boolean> run) {
		this.run = run;
	}

	/** 1 when the command ran; an unknown command throws. */
	public int execute(String input, S source) throws CommandSyntaxException {
		if (!run.apply(input, source)) throw new CommandSyntaxException("Unknown command: " + input);
		return 1;
	}
}
