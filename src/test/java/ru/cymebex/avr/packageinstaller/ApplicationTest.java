/*
 * Runs Application as a separate JVM process, using the test's own java binary and class path,
 * then checks what it printed and its exit code. start merges standard error into the captured
 * output and stores the exit code in a field that each test reads after the call. Tests that need
 * a programmer save its settings first, because the child process only sees settings that have
 * been written to disk.
 */
package ru.cymebex.avr.packageinstaller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import avrdevice.Stk500Device;
import ru.cymebex.avr.packageinstaller.Programmer.ProgrammerProperties;

/**
 * Starts the program as a user does, in a process of its own, with no console input.
 */
class ApplicationTest {
	@TempDir
	File dir;

	/**
	 * Set by each start call once the process has ended, so it means something only after start
	 * returns.
	 */
	private int exitCode;

	private String start(boolean display, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Application.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (!display) {
			// Without DISPLAY the child has no X display to open a window on, which is how the
			// console fallback is reached.
			builder.environment().remove("DISPLAY");
		}
		Process process = builder.start();
		// Closing the child's standard input gives it end of input at once, so a console prompt
		// cannot wait forever.
		process.getOutputStream().close();
		// Output is read to its end before waitFor, because waiting first could block once the
		// child fills the pipe buffer.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
		return printed;
	}

	private static void saveProgrammerPort(int port) throws IOException {
		ProgrammerProperties.getInstance().setType("stk500v1");
		ProgrammerProperties.getInstance().setPort("net:127.0.0.1:" + port);
		// Saving is what carries the port to the child process; setting the singleton alone
		// changes only this JVM.
		ProgrammerProperties.getInstance().save();
	}

	@Test
	void consoleWithoutPackagePrintsHelpAndFails() throws Exception {
		String printed = start(true, "-c", "missing.frmpkg");
		assertTrue(printed.contains("File missing.frmpkg is not exists"), printed);
		assertTrue(printed.contains("-a, --auto"), printed);
		assertTrue(printed.contains("RuntimeException: Package file is not specified or not loaded correctly"), printed);
		assertEquals(1, exitCode);
	}

	@Test
	void withoutDisplayTheConsoleIsUsed() throws Exception {
		String printed = start(false);
		assertTrue(printed.contains("Failed to create GUI form"), printed);
		assertTrue(printed.contains("Package file is not specified or not loaded correctly"), printed);
		assertEquals(1, exitCode);
	}

	@Test
	void debugShowsStackTraces() throws Exception {
		String printed = start(true, "-c", "-d");
		assertTrue(printed.contains("java.lang.RuntimeException: Package file is not specified or not loaded correctly"), printed);
		assertTrue(printed.contains("\tat ru.cymebex.avr.packageinstaller.UI.CLIHandler.showInterface"), printed);
	}

	@Test
	void autoInstallInConsoleExitsWithItsResult() throws Exception {
		File pkg = Packages.blinky(new File(dir, "blinky.frmpkg"));
		try (Stk500Device device = new Stk500Device(0)) {
			new Thread(device).start();
			saveProgrammerPort(device.getPort());
			start(true, "-c", "-a", pkg.getPath());
			assertEquals(0, exitCode);
			assertArrayEquals(Packages.FLASH, Arrays.copyOf(device.getFlash(), Packages.FLASH.length));
			assertArrayEquals(Packages.EEPROM, Arrays.copyOf(device.getEeprom(), Packages.EEPROM.length));
			assertArrayEquals(new int[]{0xE2, 0xD9, 0xFD, 0xFF}, device.getFuses());
		}
		// Binding a free port and closing it at once leaves a port with no listener, so the second
		// install cannot connect and must exit with 1.
		try (ServerSocket closed = new ServerSocket(0)) {
			saveProgrammerPort(closed.getLocalPort());
		}
		String printed = start(true, "-c", "-a", pkg.getPath());
		assertTrue(printed.contains("RuntimeException: Failed to write image"), printed);
		assertEquals(1, exitCode);
	}
}
