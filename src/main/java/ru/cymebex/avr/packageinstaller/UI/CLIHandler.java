/*
 * Console front end for installing a firmware package onto an MCU. loadFile opens the package,
 * reads its metadata and builds a Programmer for the package's MCU, so it must run before
 * showInterface or autoinstall. showInterface then either prints the bundled help and throws, or
 * repeats showMainMenu until it returns false. Write actions unpack an image into one shared
 * temporary file, run a programmer process and copy its output to the console. autoinstall runs
 * the flash, EEPROM and fuse steps without prompts and ends the JVM with status 0 or 1.
 */
package ru.cymebex.avr.packageinstaller.UI;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import ru.cymebex.avr.packageinstaller.Application;
import ru.cymebex.avr.packageinstaller.PackageMetadata;
import ru.cymebex.avr.packageinstaller.PackageReader;
import ru.cymebex.avr.packageinstaller.Programmer.Programmer;
import ru.cymebex.avr.packageinstaller.Programmer.ProgrammerProperties;

public class CLIHandler implements UserInterfaceHandler {

    /**
     * Single buffered reader over System.in, shared by prompt, pause and selectImage so that input
     * already buffered by one of them is not lost to another.
     */
    private final BufferedReader consoleInput;
    private PackageReader reader;
    private PackageMetadata meta;
    private Programmer programmer;

    public CLIHandler() {
        consoleInput = new BufferedReader(new InputStreamReader(System.in));
        reader = null;
        meta = null;
        programmer = null;
    }

    @Override
    public void loadFile(File file) throws Throwable {
        reader = new PackageReader(file);
        meta = reader.getPackageMetadata();
        // The programmer is bound to the current ProgrammerProperties and the package MCU; menu
        // item 0 rebuilds it after the settings change.
        programmer = new Programmer(ProgrammerProperties.getInstance(), meta.getMcu());
    }

    @Override
    public void showInterface() throws Throwable {
        // reader is null when loadFile was not called or the PackageReader constructor threw; the
        // help resource is copied byte by byte before the exception reports this to the caller.
        if (reader == null) {
            try (InputStream stream = Application.class.getClassLoader().getResourceAsStream("help.txt")) {
                while (stream.available() > 0) {
                    System.out.write(stream.read());
                }
            }
            throw new RuntimeException("Package file is not specified or not loaded correctly");
        } else {
            while (showMainMenu()) ;
        }
    }

    /**
     * Shared target for unpacked flash and EEPROM images; the programmer commands are given only
     * Application.tmpFileName, not this full path.
     */
    private final File tempFile = new File(Application.sourceLocation.getPath() + "/" + Application.tmpFileName);

    /**
     * Returns false for item 8 and at the end of console input; every other path, including bad
     * input and errors, keeps the menu loop running.
     */
    public boolean showMainMenu() {
        int number;
        System.out.println("Package name: " + meta.getName());
        System.out.println("Build date: " + meta.getBuildTime());
        System.out.println("MCU type: " + meta.getMcu());
        System.out.println("Programmer config: [" + ProgrammerProperties.getInstance() + "]");
        System.out.println("\nWhat do you want?");
        System.out.println("0. Setup programmer");
        System.out.println("1. Auto install all");
        System.out.println("2. Write fuses");
        System.out.println("3. Write flash image");
        System.out.println("4. Write eeprom image");
        System.out.println("5. Read mcu status");
        System.out.println("6. Read fuses");
        System.out.println("7. Unpack everything");
        System.out.println("8. Exit");
        try {
            try {
                // With a null default, prompt repeats until a non-blank line arrives; non-numeric
                // input such as "x" just redraws the menu, while end of input stops the loop.
                number = Integer.parseInt(prompt("Select item", null));
            } catch (NumberFormatException nfe) {
                return true;
            } catch (EOFException eof) {
                return false;
            }
            switch (number) {
                case 0: {
                    setupProgrammer();
                    // Rebuilt so the Programmer uses the settings just saved.
                    programmer = new Programmer(ProgrammerProperties.getInstance(), meta.getMcu());
                    return true;
                }
                case 1: {
                    // Steps run in the order flash, EEPROM, fuses; a failed step throws, skips the
                    // remaining steps and reaches onError below.
                    writeFlash();
                    writeEeprom();
                    writeFuses();
                    return true;
                }
                case 2: {
                    writeFuses();
                    return true;
                }
                case 3: {
                    writeFlash();
                    return true;
                }
                case 4: {
                    writeEeprom();
                    return true;
                }
                case 5: {
                    // The exit status is ignored here; only the process output is shown, followed
                    // by a pause so it stays readable.
                    execute(programmer.readMCU());
                    pause();
                    return true;
                }
                case 6: {
                    execute(programmer.readFuses());
                    pause();
                    return true;
                }
                case 7: {
                    unpackAll();
                    return true;
                }
                case 8: {
                    return false;
                }
                default: {
                    return true;
                }
            }
        } catch (Throwable t) {
            // Errors are reported and the loop continues, since control falls through to return
            // true.
            onError(t);
        } finally {
            // finally runs on every exit from the try, including the returns inside the switch, so
            // the unpacked image is removed after each menu item.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        return true;
    }

    /**
     * A null image means the package has no flash image; that step is skipped rather than treated
     * as an error. A non-zero programmer exit code throws.
     */
    private void writeFlash() throws IOException {
        System.out.print("Selecting flash image... ");
        PackageMetadata.FirmwareImage flashImage = selectImage(PackageMetadata.ImageType.FLASH);
        if (flashImage == null) {
            System.out.println("No image is present");
        } else {
            System.out.println(flashImage.getImage());
        }
        if (flashImage != null) {
            reader.unpack(flashImage.getImage(), tempFile);
            System.out.print("Writing image... ");
            if (!execute(programmer.writeFlash(Application.tmpFileName))) {
                throw new RuntimeException("Failed to write image");
            }
        }
    }

    /**
     * Same flow as writeFlash, for the EEPROM image.
     */
    private void writeEeprom() throws IOException {
        System.out.print("Selecting eeprom image... ");
        PackageMetadata.FirmwareImage eepromImage = selectImage(PackageMetadata.ImageType.EEPROM);
        if (eepromImage == null) {
            System.out.println("No image is present");
        } else {
            System.out.println(eepromImage.getImage());
        }
        if (eepromImage != null) {
            reader.unpack(eepromImage.getImage(), tempFile);
            System.out.print("Writing image... ");
            if (!execute(programmer.writeEEPROM(Application.tmpFileName))) {
                throw new RuntimeException("Failed to write image");
            }
        }
    }

    private void writeFuses() throws IOException {
        // Fuse values come from the package metadata, not from user input.
        if (!execute(programmer.writeFuses(meta.getFuses()))) {
            throw new RuntimeException("Failed to write fuses");
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // The debug flag chooses a full stack trace on stderr over a summary on stdout.
        if (Application.debug) {
            throwable.printStackTrace(System.err);
        } else {
            System.out.println(Application.dumpThrowableAsString(throwable));
        }
        pause();
    }

    @Override
    public void autoinstall() {
        try {
            writeFlash();
            writeEeprom();
            writeFuses();
            // Exit status 0 only after all three steps succeed; any Throwable leads to status 1.
            System.exit(0);
        } catch (Throwable t) {
            System.err.println(Application.dumpThrowableAsString(t));
            System.exit(1);
        }
    }

    private void pause() {
        System.out.println("Press enter to continue...");
        try {
            // Any line, or end of input (null), continues; read errors are ignored.
            consoleInput.readLine();
        } catch (IOException ignored) {
        }
    }

    private PackageMetadata.FirmwareImage selectImage(PackageMetadata.ImageType type) throws IOException {
        List<PackageMetadata.FirmwareImage> images = meta.getImagesByType(type);
        // One image is used without asking and none gives null. Otherwise the list is shown with
        // zero-based indices until a valid one is typed: with 3 images, "3", "-1" or "abc" all
        // show the list again.
        if (images.size() == 1) {
            return images.get(0);
        }
        if (images.size() == 0) {
            return null;
        }
        int selection;
        do {
            System.out.println("There is " + images.size() + " images found. Select image:");
            for (int i = 0; i < images.size(); i++) {
                PackageMetadata.FirmwareImage image = images.get(i);
                System.out.println(i + ". " + image.getImage());
            }
            try {
                selection = Integer.parseInt(consoleInput.readLine().trim());
            } catch (NumberFormatException nfe) {
                selection = -1;
            }
        } while (selection < 0 || selection >= images.size());
        return images.get(selection);
    }

    private boolean execute(Process process) throws IOException {
        try (BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream())); BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            // ready() lets the loop poll both streams without blocking, and it keeps going after
            // the process ends until both buffers are drained; stderr output is also written to
            // System.out.
            while (process.isAlive() || stdout.ready() || stderr.ready()) {
                while (stdout.ready()) {
                    System.out.write(stdout.read());
                }
                while (stderr.ready()) {
                    System.out.write(stderr.read());
                }
            }
            // Exit code 0 counts as success.
            return process.exitValue() == 0;
        }
    }

    private void unpackFile(String file, String to) throws IOException {
        reader.unpack(file, new File(to));
    }

    private void unpackAll() throws IOException {
        File source = reader.getInputFile();
        // For /a/fw.pkg the target is /a/fw.pkg.contents; mkdir's result is ignored, so an
        // existing directory is reused.
        File dir = new File(source.getParent() + "/" + source.getName() + ".contents");
        dir.mkdir();
        for (PackageMetadata.FirmwareImage image : meta.getImages()) {
            System.out.println("Unpacking " + image.getImage() + "...");
            File target = new File(dir, image.getImage());
            // Checked before anything is written, so an image name such as "../x" stops the
            // unpacking with an IOException.
            if (!isInside(dir, target)) {
                throw new IOException("Image name points outside of " + dir.getPath() + ": " + image.getImage());
            }
            unpackFile(image.getImage(), target.getPath());
        }
        System.out.println("Contents has unpacked to " + dir.getPath());
    }

    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Canonical paths resolve ".." and links. Appending the separator rejects the base itself
        // and siblings that share its prefix, e.g. /a/p.contents2 against base /a/p.contents.
        return targetPath.startsWith(basePath + File.separator);
    }

    private void setupProgrammer() throws IOException {
        ProgrammerProperties programmerProperties = ProgrammerProperties.getInstance();
        // Blank answers keep the shown defaults; save persists the settings before the Programmer
        // is rebuilt.
        programmerProperties.setType(prompt("Programmer type", "usbasp"));
        programmerProperties.setPort(prompt("Port", "usb"));
        programmerProperties.setBitrate(prompt("Port bitrate", ""));
        System.out.println("Saving config");
        programmerProperties.save();
    }

    private String prompt(String what, String def) throws IOException {
        String result;
        do {
            // The default, when given, appears in brackets and a blank answer returns it; without
            // a default, blank lines are read again.
            System.out.print(what + (def == null ? "" : " [" + def + "]") + ":");
            result = readString(def != null);
            if (result.isEmpty() && def != null) {
                return def;
            }
        } while (result.isEmpty());
        return result;
    }

    private String readString(boolean canBeEmpty) throws IOException {
        String line;
        do {
            line = consoleInput.readLine();
            if (line == null) {
                // Signals end of input to callers such as showMainMenu, which ends the menu loop
                // on it.
                throw new EOFException("Console input has ended");
            }
            // Trimmed, so a line of spaces counts as blank.
            line = line.trim();
        }
        while (line.isEmpty() && !canBeEmpty);
        return line;
    }
}
