/*
 * Builds avrdude command lines for one programmer configuration and MCU, and starts them as
 * processes. The constructor fixes the shared prefix: executable, programmer type, part, port and
 * an optional bitrate. Each public method appends its own operation and returns the running
 * Process without waiting, so callers must consume its output and wait for it to finish.
 */
package ru.cymebex.avr.packageinstaller.Programmer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cymebex.avr.packageinstaller.Application;
import ru.cymebex.avr.packageinstaller.FuseConfig;

public class Programmer {
	private final List<String> startupArguments = new ArrayList<>();


	public Programmer(ProgrammerProperties config, String mcu) {
		// On Windows the avrdude.exe extracted into sourceLocation is used; elsewhere the bare
		// name "avrdude" is passed to exec.
		String avrdudePath = Application.WINDOWS_HOST ? new File(Application.sourceLocation, "avrdude.exe").getPath() : "avrdude";
		startupArguments.addAll(Arrays.asList(
				avrdudePath,
				"-c", config.getType(),
				"-p", mcu,
				"-P", config.getPort()
		));
		// An empty bitrate, which is the ProgrammerProperties default, leaves out -b entirely.
		if (!config.getBitrate().isEmpty()) {
			startupArguments.add("-b");
			startupArguments.add(config.getBitrate());
		}
	}

	private Process createProcess(String... argSet)
	{
		Runtime runtime = Runtime.getRuntime();
		// The final argv is the prefix followed by argSet, for example [avrdude, -c, usbasp, -p,
		// m328p, -P, usb, -u, -U, flash:w:img.hex].
		String[] args = new String[argSet.length + startupArguments.size()];
		int i = 0;
		for (String arg : startupArguments) {
			args[i++] = arg;
		}
		for (String arg : argSet) {
			args[i++] = arg;
		}

		try {
			// An empty envp array starts avrdude with no environment variables, unlike null, which
			// would inherit them; sourceLocation is the working directory.
			return runtime.exec(args, new String[]{}, Application.sourceLocation);
		} catch (IOException e) {
			throw new RuntimeException("Failed to execute programmer", e);
		}
	}

	public Process writeEEPROM(String imageFileName)
	{
		return createProcess(
				"-u", "-U", "eeprom:w:"+imageFileName
		);
	}

	public Process writeFlash(String imageFileName)
	{
		return createProcess(
				"-u", "-U", "flash:w:"+imageFileName
		);
	}

	public Process writeFuses(FuseConfig fuses)
	{
		return createProcess(
				"-u",
				"-U", "lfuse:w:0x"+(String.format("%02X", fuses.getLow()))+":m",
				"-U", "hfuse:w:0x"+(String.format("%02X", fuses.getHigh()))+":m",
				"-U", "efuse:w:0x"+(String.format("%02X", fuses.getExtended()))+":m"
		);
	}

	public Process readMCU() {
		// -n tells avrdude not to write anything and -v makes it verbose, so it only connects and
		// reports on the device.
		return createProcess(
				"-n", "-v"
		);
	}

	public Process readFuses() {
		// Each fuse is read to "-" (standard output) in Intel hex format ("i").
		return createProcess(
				"-U", "lfuse:r:-:i",
				"-U", "hfuse:r:-:i",
				"-U", "efuse:r:-:i",
				"-v"
		);
	}
}
