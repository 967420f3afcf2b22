/*
 * Opens a package file as a zip archive. package.json is parsed into PackageMetadata, and other
 * entries can be streamed or copied to a file by name. One ZipFile stays open for the reader's
 * lifetime and is shared by all methods.
 */
package ru.cymebex.avr.packageinstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PackageReader {
	private ZipFile zip;
	public PackageReader(File source) throws IOException {
		zip = new ZipFile(source);
	}

	public File getInputFile()
	{
		// The name is the path the zip was opened with; making it absolute resolves a relative
		// path against the working directory.
		return new File(zip.getName()).getAbsoluteFile();
	}
	public InputStream getImageStream(String name) throws IOException {
		return zip.getInputStream(zip.getEntry(name));
	}

	public void unpack(String name, File destination) throws IOException {
		try (
			FileOutputStream fos = new FileOutputStream(destination);
			InputStream is = getImageStream(name);
		) {
			while (is.available() > 0) {
				fos.write(is.read());
			}
		}
	}

	public PackageMetadata getPackageMetadata() throws IOException {
		// A missing package.json throws a RuntimeException, not an IOException.
		ZipEntry metafileEntry = zip.getEntry("package.json");
		if (metafileEntry == null)
			throw new RuntimeException("Package is invalid. Metadata is not found");
		// Parses straight from the entry stream, so malformed JSON surfaces as org.json's
		// JSONException.
		JSONTokener jsonReader = new JSONTokener(zip.getInputStream(metafileEntry));
		JSONObject meta = new JSONObject(jsonReader);
		return new PackageMetadata(meta);
	}


}
