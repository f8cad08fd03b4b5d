package ru.fentetec.platform.dbi.deployer.runner;

import java.util.List;

public class CommandList {

	/** The help command's name, then its two aliases. */
	public static final List<String> HELP = List.of("-help", "--help", "-h");

	private CommandList() {
	}
}
