/*
 * Builds firmware package zips with Packages and checks what PackageReader parses from them. It
 * checks the name, build time, MCU, fuses and image list from package.json, and the raw bytes of
 * an image entry. It also checks the messages or exception types for broken packages.
 */
package ru.cymebex.avr.packageinstaller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageReaderTest {
	@TempDir
	File dir;

	@Test
	void readsMetadataAndImages() throws IOException {
		PackageReader reader = new PackageReader(Packages.blinky(new File(dir, "blinky.frmpkg")));
		PackageMetadata meta = reader.getPackageMetadata();

		assertEquals("Blinky", meta.getName());
		// build_time is given in seconds, so 1767225600 s × 1000 gives 1767225600000 ms, the value
		// that Date takes.
		assertEquals(new Date(1767225600000L), meta.getBuildTime());
		assertEquals("m328p", meta.getMcu());
		// The fuse getters return byte, so the expected values are cast; 0xD9 as a byte is
		// negative, and an int 0xD9 would not be equal to it.
		assertEquals((byte) 0xD9, meta.getFuses().getHigh());
		assertEquals((byte) 0xE2, meta.getFuses().getLow());
		assertEquals((byte) 0xFD, meta.getFuses().getExtended());
		List<PackageMetadata.FirmwareImage> images = meta.getImages();
		assertEquals(2, images.size());
		assertEquals("fw.hex", images.get(0).getImage());
		assertEquals(PackageMetadata.ImageType.FLASH, images.get(0).getType());
		assertEquals("ihex", images.get(0).getFormat());
		// Only the second image has destination eeprom, so filtering by type gives a one-element
		// list holding that image.
		assertEquals(List.of(images.get(1)), meta.getImagesByType(PackageMetadata.ImageType.EEPROM));
		try (InputStream image = reader.getImageStream("ee.hex")) {
			assertArrayEquals(Packages.intelHex(Packages.EEPROM).getBytes(StandardCharsets.US_ASCII), image.readAllBytes());
		}
	}

	@Test
	void rejectsInvalidPackages() throws IOException {
		// The zip holds only an image entry and no package.json.
		File noMetadata = Packages.zip(new File(dir, "a.frmpkg"), "fw.hex", "");
		assertEquals("Package is invalid. Metadata is not found",
				assertThrows(RuntimeException.class, () -> new PackageReader(noMetadata).getPackageMetadata()).getMessage());

		File noMcu = Packages.zip(new File(dir, "b.frmpkg"), "package.json",
				"{\"package\": {\"name\": \"x\", \"build_time\": 0}, \"firmware\": []}");
		assertEquals("Failed to find key mcu in package metadata",
				assertThrows(RuntimeException.class, () -> new PackageReader(noMcu).getPackageMetadata()).getMessage());

		File badDestination = Packages.zip(new File(dir, "c.frmpkg"), "package.json", Packages.metadata("sram", "fw.hex"));
		// sram is not a destination the reader accepts, and the error is checked only by its type.
		assertThrows(IllegalArgumentException.class, () -> new PackageReader(badDestination).getPackageMetadata());
	}
}
