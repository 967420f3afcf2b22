/*
 * Runs the console menu inside the test JVM, feeding typed answers through System.in and capturing
 * System.out, against an STK500 v1 device served on a loopback port. Every test gets a new device
 * whose flash and EEPROM start filled with 0xFF, so a 0xFF at address 0 shows that a step left
 * that memory alone. The menu numbers used are 0 setup, 1 install all, 2 fuses, 3 flash, 4 EEPROM,
 * 5 MCU status, 6 read fuses, 7 unpack and 8 exit.
 */
package ru.cymebex.avr.packageinstaller.UI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import avrdevice.Stk500Device;
import ru.cymebex.avr.packageinstaller.Packages;
import ru.cymebex.avr.packageinstaller.Programmer.ProgrammerProperties;

class CLIHandlerTest {
    @TempDir
    File dir;
    private Stk500Device device;

    @BeforeEach
    void setUp() throws Exception {
        device = startDevice();
    }

    /** Starts a stand-in device and points the programmer at it. */
    static Stk500Device startDevice() throws Exception {
        // Port 0 lets the system pick a free port, and the thread serves avrdude connections until
        // close is called.
        Stk500Device device = new Stk500Device(0);
        new Thread(device).start();
        pointProgrammerAt(device.getPort());
        return device;
    }

    @AfterEach
    void stopDevice() throws Exception {
        device.close();
    }

    static void pointProgrammerAt(int port) {
        ProgrammerProperties.getInstance().setType("stk500v1");
        ProgrammerProperties.getInstance().setPort("net:127.0.0.1:" + port);
        // Only the in-memory settings change and nothing is saved; the bitrate is emptied so each
        // test starts from the same settings, whatever an earlier test set.
        ProgrammerProperties.getInstance().setBitrate("");
    }

    /** Runs the console menu on the package with the given typed input and returns what it printed. */
    private static String run(File pkg, String input) throws Throwable {
        // The real streams are kept so that the finally block restores them even when the menu
        // throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true));
            CLIHandler handler = new CLIHandler();
            handler.loadFile(pkg);
            handler.showInterface();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void setupProgrammerIsSavedAndUsedByTheNextCommand() throws Throwable {
        int port = device.getPort();
        // Port 1 has no device, so the later status read can reach the device only if the setup
        // answers took effect.
        pointProgrammerAt(1);
        String printed = run(Packages.blinky(new File(dir, "p.frmpkg")),
                "0\nstk500v1\nnet:127.0.0.1:" + port + "\n\n5\n\n8\n");
        Properties saved = new Properties();
        // The setup writes programmer.cfg in the working directory, and that file is read back
        // here as a properties file.
        try (InputStream cfg = new FileInputStream("programmer.cfg")) {
            saved.load(cfg);
        }
        assertEquals("net:127.0.0.1:" + port, saved.getProperty("port"));
        assertEquals("stk500v1", saved.getProperty("type"));
        assertEquals("", saved.getProperty("bitrate"));
        // 0x1e950f is the signature the device returns, so seeing it proves that avrdude reached
        // the device at the new port.
        assertTrue(printed.contains("device signature = 0x1e950f"), printed);
    }

    @Test
    void autoInstallWritesFlashEepromAndFuses() throws Throwable {
        run(Packages.blinky(new File(dir, "p.frmpkg")), "1\n8\n");
        assertArrayEquals(Packages.FLASH, Arrays.copyOf(device.getFlash(), Packages.FLASH.length));
        assertArrayEquals(Packages.EEPROM, Arrays.copyOf(device.getEeprom(), Packages.EEPROM.length));
        // The device reports low, high, extended and lock in that order. 0xE2, 0xD9 and 0xFD come
        // from the package, and 0xFD OR 0xF8 is still 0xFD. The lock keeps its initial 0xFF.
        assertArrayEquals(new int[]{0xE2, 0xD9, 0xFD, 0xFF}, device.getFuses());
    }

    @Test
    void writeFuses() throws Throwable {
        run(Packages.blinky(new File(dir, "p.frmpkg")), "2\n8\n");
        assertArrayEquals(new int[]{0xE2, 0xD9, 0xFD, 0xFF}, device.getFuses());
        // Flash address 0 still holds the erased 0xFF, so writing the fuses left flash alone.
        assertEquals(0xFF, device.getFlash()[0] & 0xFF);
    }

    @Test
    void writeFlashAsksWhichOfSeveralImages() throws Throwable {
        // a.hex holds the EEPROM pattern and b.hex holds the flash pattern, so flash matches FLASH
        // only if b.hex is chosen.
        File pkg = Packages.zip(new File(dir, "two.frmpkg"), "package.json", Packages.metadata("flash", "a.hex", "flash", "b.hex"),
                "a.hex", Packages.intelHex(Packages.EEPROM), "b.hex", Packages.intelHex(Packages.FLASH));
        // 3 writes flash and lists both images; 7 is not a listed index, so the choice is asked
        // again, and 1 picks b.hex.
        String printed = run(pkg, "3\n7\n1\n8\n");
        assertTrue(printed.contains("There is 2 images found. Select image:\n0. a.hex\n1. b.hex"), printed);
        assertArrayEquals(Packages.FLASH, Arrays.copyOf(device.getFlash(), Packages.FLASH.length));
        assertEquals(0xFF, device.getEeprom()[0] & 0xFF);
    }

    @Test
    void writeEeprom() throws Throwable {
        run(Packages.blinky(new File(dir, "p.frmpkg")), "4\n8\n");
        assertArrayEquals(Packages.EEPROM, Arrays.copyOf(device.getEeprom(), Packages.EEPROM.length));
        assertEquals(0xFF, device.getFlash()[0] & 0xFF);
    }

    @Test
    void readMcuStatus() throws Throwable {
        String printed = run(Packages.blinky(new File(dir, "p.frmpkg")), "5\n\n8\n");
        assertTrue(printed.contains("device signature = 0x1e950f"), printed);
    }

    @Test
    void readFusesShowsTheStoredValues() throws Throwable {
        String printed = run(Packages.blinky(new File(dir, "p.frmpkg")), "6\n\n8\n");
        // the ATmega328P's factory fuses: low 0x62, high 0xD9, extended 0xFF
        for (String record : new String[]{":01000000629D", ":01000000D926", ":01000000FF00"}) {
            assertTrue(printed.contains(record), printed);
        }
    }

    @Test
    void unpackEverythingBesideAPackageNamedByItsFileName() throws Throwable {
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        // This package is made in the working directory, not in dir, and its contents folder
        // appears beside it; the finally block removes both.
        File pkg = Packages.zip(new File("bin.frmpkg"), "package.json", Packages.metadata("flash", "fw.bin", "eeprom", "ee.hex"),
                "fw.bin", binary, "ee.hex", Packages.intelHex(Packages.EEPROM));
        File contents = new File("bin.frmpkg.contents");
        try {
            run(pkg, "7\n8\n");
            assertArrayEquals(binary, Files.readAllBytes(new File(contents, "fw.bin").toPath()));
            assertEquals(Packages.intelHex(Packages.EEPROM), Files.readString(new File(contents, "ee.hex").toPath()));
        } finally {
            File[] unpacked = contents.listFiles();
            // listFiles gives null when the folder was never made, so the cleanup still runs after
            // a failed unpack.
            for (File file : unpacked == null ? new File[0] : unpacked) {
                file.delete();
            }
            contents.delete();
            pkg.delete();
        }
    }

    @Test
    void badInputRedrawsTheMenuUntilExit() throws Throwable {
        String printed = run(Packages.blinky(new File(dir, "p.frmpkg")), "x\n9\n8\n");
        // The menu is drawn first, then again after x and after 9, and choosing 8 exits without
        // drawing it again. split with limit -1 keeps trailing empty pieces, so the piece count
        // minus one is the number of headings: 4 - 1 = 3.
        assertEquals(3, printed.split("What do you want\\?", -1).length - 1);
    }

    @Test
    void failuresAreReported() throws Throwable {
        File noEeprom = Packages.zip(new File(dir, "flash-only.frmpkg"), "package.json", Packages.metadata("flash", "fw.hex"),
                "fw.hex", Packages.intelHex(Packages.FLASH));
        String printed = run(noEeprom, "4\n8\n");
        assertTrue(printed.contains("Selecting eeprom image... No image is present"), printed);
        assertEquals(0xFF, device.getEeprom()[0] & 0xFF);

        // The port is bound and closed at once, so avrdude finds no listener there and the flash
        // write fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointProgrammerAt(closed.getLocalPort());
        }
        printed = run(Packages.blinky(new File(dir, "p.frmpkg")), "3\n\n8\n");
        assertTrue(printed.contains("RuntimeException: Failed to write image"), printed);
    }
}
