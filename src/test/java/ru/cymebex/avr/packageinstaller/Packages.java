package ru.cymebex.avr.packageinstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes firmware packages for the tests.
 */
public final class Packages {
	/** An Intel hex flash image of the bytes 0..299 (mod 256), three pages of an ATmega328P. */
	public static final byte[] FLASH = sequence(300, 0);
	/** An Intel hex EEPROM image of 40 bytes from 100 on. */
	public static final byte[] EEPROM = sequence(40, 100);

	private Packages() {
	}

	/** package.json of a package "Blinky" for an m328p, with the images given as destination, name pairs. */
	public static String metadata(String... images) {
		StringBuilder firmware = new StringBuilder();
		// Images come in pairs, so an odd count ends on an index past the end.
		for (int i = 0; i < images.length; i += 2) {
			firmware.append(i == 0 ? "" : ",").append("{\"type\": \"ihex\", \"destination\": \"").append(images[i])
					.append("\", \"image\": \"").append(images[i + 1]).append("\"}");
		}
		return "{\"package\": {\"name\": \"Blinky\", \"build_time\": 1767225600},"
				+ " \"mcu\": {\"type\": \"m328p\", \"fuse\": {\"high\": \"0xD9\", \"low\": \"0xE2\", \"extended\": \"0xFD\"}},"
				+ " \"firmware\": [" + firmware + "]}";
	}

	/** Writes a zip of the entries, given as name, content pairs (a String or a byte[]). */
	public static File zip(File file, Object... entries) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Same pairing as metadata. A content that is neither a String nor a byte[] fails the
			// cast.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
			}
		}
		return file;
	}

	/** The package "Blinky" with fw.hex as its flash image and ee.hex as its EEPROM image. */
	public static File blinky(File file) throws IOException {
		return zip(file, "package.json", metadata("flash", "fw.hex", "eeprom", "ee.hex"),
				"fw.hex", intelHex(FLASH), "ee.hex", intelHex(EEPROM));
	}

	/**
	 * Records hold at most 16 data bytes and a 16-bit address, and no extended address record is
	 * written, so data must stay within 64 KiB. For FLASH's 300 bytes this gives 18 full records
	 * and one of 12 bytes at address 0x120.
	 */
	public static String intelHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (int address = 0; address < data.length; address += 16) {
			int length = Math.min(16, data.length - address);
			// Both address bytes go into the sum. The extra high bits of address drop out in the
			// final & 0xFF.
			int sum = length + (address >> 8) + address;
			hex.append(String.format(":%02X%04X00", length, address));
			for (int i = address; i < address + length; i++) {
				hex.append(String.format("%02X", data[i]));
				// data is signed, but adding x - 256 instead of x leaves the sum the same modulo
				// 256.
				sum += data[i];
			}
			// The checksum makes all bytes of the record add up to zero modulo 256.
			hex.append(String.format("%02X\n", -sum & 0xFF));
		}
		return hex.append(":00000001FF\n").toString();
	}

	private static byte[] sequence(int length, int first) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (first + i);
		}
		return bytes;
	}
}
