/*
 * Turns the parsed package.json object into the package name, build time, target MCU, fuse bytes
 * and firmware images. The constructor checks the three top-level keys and then calls the read
 * helpers in order. Each helper checks its own required keys first and throws a RuntimeException
 * naming the first one that is missing. getImagesByType filters the parsed images by flash or
 * EEPROM.
 */
package ru.cymebex.avr.packageinstaller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageMetadata {
	private String name;
	private Date buildTime;
	private String mcu;
	private FuseConfig fuses;
	public String getName() {
		return name;
	}
	public Date getBuildTime() {
		return buildTime;
	}
	public String getMcu() {
		return mcu;
	}
	public FuseConfig getFuses() {
		return fuses;
	}
	/**
	 * Returns the internal mutable list, not a copy.
	 */
	public List<FirmwareImage> getImages() {
		return images;
	}

	private final List<FirmwareImage> images = new ArrayList<>();
	public PackageMetadata(JSONObject source) {
		checkJSONKeys(source, "package", "mcu", "firmware");
		readPackageMeta(source.getJSONObject("package"));
		readMCUMeta(source.getJSONObject("mcu"));
		readFirmwares(source.getJSONArray("firmware"));
	}

	private void readFirmwares(JSONArray firmwares) {
		for (int i = 0; i < firmwares.length(); i++) {
			JSONObject imgJson = firmwares.getJSONObject(i);
			checkJSONKeys(imgJson, "type", "destination", "image");
			// The JSON "type" becomes the format, "destination" becomes the ImageType, and "image"
			// is kept as the image name.
			images.add(new FirmwareImage(imgJson.getString("type"),imgJson.getString("destination"), imgJson.getString("image")));
		}
	}

	private void readMCUMeta(JSONObject mcuJson) {
		checkJSONKeys(mcuJson, "type", "fuse");
		this.mcu = mcuJson.getString("type");
		readFuseMeta(mcuJson.getJSONObject("fuse"));
	}

	private void readFuseMeta(JSONObject fuseJson) {
		checkJSONKeys(fuseJson, "high", "low", "extended");
		// Integer.decode accepts forms such as "0x1F", "#1F" or octal with a leading zero; the
		// byte cast keeps only the low 8 bits, so "0xFF" is stored as -1.
		fuses = new FuseConfig(
				(byte)Integer.decode(fuseJson.getString("high")).intValue(),
				(byte)Integer.decode(fuseJson.getString("low")).intValue(),
				(byte)Integer.decode(fuseJson.getString("extended")).intValue()
		);
	}

	private void readPackageMeta(JSONObject pkg) {
		checkJSONKeys(pkg, "name", "build_time");

		this.name = pkg.getString("name");
		// build_time is stored in seconds
		this.buildTime = new Date(pkg.getLong("build_time") * 1000);
	}

	private void checkJSONKeys(JSONObject object, String... keys) {
		for (String key : keys) {
			if (!object.has(key))
				throw new RuntimeException("Failed to find key " + key + " in package metadata");
		}
	}

	private String readStringOrThrow(JSONObject container, String key) {
		if (!container.has(key))
			throw new RuntimeException("Failed to find metadata key " + key);
		return container.getString(key);
	}

	public static class FirmwareImage {
		private String format;
		private ImageType type;
		private String image;

		public String getFormat() {
			return format;
		}

		public ImageType getType() {
			return type;
		}

		public String getImage() {
			return image;
		}

		public FirmwareImage(String format, String type, String image)
		{
			this.format = format;
			// The destination is upper-cased first, so "flash" and "Eeprom" both match; any other
			// value throws IllegalArgumentException.
			this.type = ImageType.valueOf(type.toUpperCase());
			this.image = image;
		}

		@Override
		public String toString() {
			return image + " (" + type + " image)";
		}
	}

	public enum ImageType {
		FLASH,
		EEPROM,
	}

	/**
	 * Builds a new list on every call, keeping package order; the list is empty when no image has
	 * the given type.
	 */
	public List<FirmwareImage> getImagesByType(ImageType type)
	{
		List<FirmwareImage> list = new ArrayList<>();
		for (FirmwareImage image : images) {
			if (image.getType() == type)
				list.add(image);
		}
		return list;
	}
}
