/*
 * Starts the installer and decides which user interface it runs with. A static initializer fixes
 * the directory the program works from and, on Windows hosts, copies the bundled avrdude files
 * there from the classpath. main then parses the flags, builds a GUI or console handler,
 * optionally loads a package and auto-installs it, and finally shows the interface. Once a handler
 * exists, errors go to its onError; if no interface can be built, the process exits with status 1.
 */
package ru.cymebex.avr.packageinstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Arrays;

import ru.cymebex.avr.packageinstaller.UI.CLIHandler;
import ru.cymebex.avr.packageinstaller.UI.MainForm;
import ru.cymebex.avr.packageinstaller.UI.UserInterfaceHandler;

public class Application {
	public static final String title = "Avr package installer";
	/**
	 * Directory used to locate avrdude and used as the working directory for programmer processes;
	 * on non-Windows hosts it is always the current directory.
	 */
	public static final File sourceLocation;
	public static final String tmpFileName = "__image.tmp";
	public static boolean debug = false;
	public static final boolean WINDOWS_HOST = System.getProperty("os.name").toLowerCase().contains("windows");

	static {
		File location = new File(".");
		if (WINDOWS_HOST)
			try {
				// Resolves the directory that holds the running jar or class folder; on a
				// URISyntaxException the current directory is kept.
				location = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile();
			} catch (URISyntaxException e) {

			}
		if (!location.exists())
			location = new File(".");
		sourceLocation = location;
		// On Windows the bundled avrdude files are extracted next to the application
		if (WINDOWS_HOST) {
			for (String item : Arrays.asList("avrdude.exe", "avrdude.conf", "libusb0.dll", "libhidapi-0.dll")) {
				File destFile = new File(sourceLocation, item);
				// Existing files are never overwritten, so files already placed next to the
				// application take priority over the bundled copies.
				if (destFile.exists()) {
					continue;
				}
				try (
						InputStream resource = Application.class.getClassLoader().getResourceAsStream(item);
				) {
					// A file that is not bundled on the classpath is skipped without any message.
					if (resource == null)
						continue;

					System.out.print("Extracting " + item + "...");
					try (
							OutputStream writer = new FileOutputStream(destFile);
					) {
						while (resource.available() > 0) {
							writer.write(resource.read());
						}
						System.out.println("DONE");
					}

				} catch (IOException e) {
					System.err.println("Failed to extract "+item+" from resources. Error: "+dumpThrowableAsString(e));
				}
			}
		}
	}

	public static String dumpThrowableAsString(Throwable throwable)
	{
		StringBuilder sb = new StringBuilder();
		// Walks the cause chain, so an IOException wrapping a FileNotFoundException gives
		// "IOException: msg\r\nCaused by FileNotFoundException: msg2".
		while (throwable != null) {
			sb.append(throwable.getClass().getSimpleName());
			String message = throwable.getMessage();
			if (message != null)
				sb.append(": ").append(message);
			throwable = throwable.getCause();
			if (throwable != null) {
				sb.append("\r\nCaused by ");

			}
		}
		return sb.toString();
	}

	private enum UIType {
		GUI,
		CLI,
		DEFAULT
	}

	public static void main(String[] argsArray) {
		UIType preferredUIType = UIType.DEFAULT;
		File sourceFile = null;
		boolean autoinstall = false;
		// Later flags override earlier ones. Any non-flag argument is taken as the package path,
		// and an invalid path resets sourceFile to null even after an earlier valid one.
		for (String arg : argsArray) {
			if (arg.equals("-a") || arg.equals("--auto")) {
				autoinstall = true;
			} else if (arg.equals("-d") || arg.equals("--debug")) {
				debug = true;
			} else if (arg.equals("-g") || arg.equals("--gui")) {
				preferredUIType = UIType.GUI;
			} else if (arg.equals("-c") || arg.equals("--cli")) {
				preferredUIType = UIType.CLI;
			} else
			{
				sourceFile = new File(arg);
				if (!sourceFile.exists() || sourceFile.isDirectory()) {
					sourceFile = null;
					System.err.println("File " + arg + " is not exists");
				}
			}
		}

		UserInterfaceHandler handler = null;

		if (preferredUIType != UIType.DEFAULT)
			System.out.println("Using interface type: "+preferredUIType);

		try {
			switch (preferredUIType) {
				case GUI:
					handler = new MainForm();
					break;
				case CLI:
					handler = new CLIHandler();
					break;
				// With no flag, the GUI is tried first and the console handler is the fallback if
				// the GUI constructor throws.
				default:
					try {
						handler = new MainForm();
					} catch (Throwable throwable) {
						System.err.println("Failed to create GUI form");
						throwable.printStackTrace(System.err);
						handler = new CLIHandler();
					}
					break;
			}
		} catch (Throwable t) {
			System.err.println("Failed to create UI");
			t.printStackTrace(System.err);
			System.exit(1);
		}


		// A failure while loading or auto-installing is reported through onError, and the
		// interface is still shown afterwards.
		if (sourceFile != null) {
			try {
				handler.loadFile(sourceFile);
				if (autoinstall) {
					handler.autoinstall();
				}
			} catch (Throwable t) {
				handler.onError(t);
			}
		}

		try {
			handler.showInterface();
		} catch (Throwable t) {
			handler.onError(t);
			System.exit(1);
		}


	}
}
