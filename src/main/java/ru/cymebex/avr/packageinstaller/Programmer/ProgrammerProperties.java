/*
 * Singleton holding the programmer type, port and bitrate, loaded from programmer.cfg when the
 * class is first used. Keys missing from the file get the defaults usbasp, usb and an empty
 * bitrate. Setters change only the in-memory values, and save writes all of them back.
 */
package ru.cymebex.avr.packageinstaller.Programmer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class ProgrammerProperties {
	private static final ProgrammerProperties instance = new ProgrammerProperties();

	public static ProgrammerProperties getInstance() {
		return instance;
	}
	private final Properties properties = new Properties();
	/**
	 * A relative path, so it resolves against the working directory rather than
	 * Application.sourceLocation.
	 */
	private final File file = new File("programmer.cfg");

	public String getBitrate() {
		return properties.getProperty("bitrate");
	}
	public String getType() { return properties.getProperty("type"); }
	public String getPort() { return properties.getProperty("port"); }

	public void setBitrate(String value) {
		properties.setProperty("bitrate", value);
	}
	public void setType(String value) { properties.setProperty("type", value); }
	public void setPort(String value) { properties.setProperty("port", value); }

	private ProgrammerProperties()
	{
		try {
			if (file.exists())
				try (FileInputStream in = new FileInputStream(file)) {
					properties.load(in);
				}
			setIfNotExists("type", "usbasp");
			setIfNotExists("port", "usb");
			// Defaults are applied after loading, so values from the file take precedence.
			setIfNotExists("bitrate", "");
		} catch (Exception e) {
			// Runs during static initialization, so a load failure appears as
			// ExceptionInInitializerError on first use.
			throw new RuntimeException("Failed to load programmer properties", e);
		}

	}

	private void setIfNotExists(String key, String defaultV) {
		if (!properties.containsKey(key))
			properties.setProperty(key, defaultV);
	}

	public void save() throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Overwrites the file and writes a comment line and a timestamp line before the keys.
			properties.store(out, "Yabba");
		}
	}

	@Override
	public String toString() {
		return "type: "+getType()+" port: "+getPort()+" bitrate: "+getBitrate();
	}
}
