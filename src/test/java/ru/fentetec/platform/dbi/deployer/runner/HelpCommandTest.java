/*
 * Checks that -help prints a usage line for each of the eight commands by redirecting System.out
 * into a buffer while Application runs and restoring it in finally, so a failing run does not
 * leave the stream redirected.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class HelpCommandTest {

	@Test
	void helpListsEachCommand() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			new Application().run(new String[] {"-help"});
		} finally {
			System.setOut(out);
		}
		String help = buf.toString(StandardCharsets.UTF_8);
		for (String command : List.of("-deploy", "-clean", "-init", "-delete", "-help", "-postponed_actions_run", "-mt",
				"-create_audit_partitions")) {
			assertTrue(help.contains("Usage: " + command), command);
		}
	}
}
