/*
 * Starts the application through Application.main inside the test JVM and drives its Swing window
 * by finding components by type or button text. Clicks are posted to the event thread with
 * invokeLater. The test thread then polls with waitFor until a dialog shows, the log gains a line,
 * or a button is enabled again, because writes and reads finish later. Each test uses a fresh
 * device from CLIHandlerTest, and every window is disposed afterwards so that the next start finds
 * only its own form.
 */
package ru.cymebex.avr.packageinstaller.UI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import avrdevice.Stk500Device;
import ru.cymebex.avr.packageinstaller.Application;
import ru.cymebex.avr.packageinstaller.Packages;
import ru.cymebex.avr.packageinstaller.Programmer.ProgrammerTypeList;

/**
 * Drives the window as Application starts it, under the display that the build runs in.
 */
class MainFormTest {
    @TempDir
    File dir;
    private Stk500Device device;

    @BeforeEach
    void startDevice() throws Exception {
        device = CLIHandlerTest.startDevice();
    }

    @AfterEach
    void closeWindowsAndDevice() throws Exception {
        for (Window window : Window.getWindows()) {
            // Disposing on the event thread, and waiting for it, removes this test's windows
            // before the next test looks for a showing MainForm.
            SwingUtilities.invokeAndWait(window::dispose);
        }
        device.close();
    }

    private static MainForm start(String... args) {
        Application.main(args);
        // Frame.getFrames can also list frames from earlier tests that no longer show, so only a
        // showing MainForm is taken; if there is none, orElseThrow fails the test.
        return (MainForm) Arrays.stream(Frame.getFrames()).filter(frame -> frame instanceof MainForm && frame.isShowing()).findFirst().orElseThrow();
    }

    /** The components of a type in a container, menus included, in order. */
    private static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A JMenu keeps its items in a popup rather than among its own components, so
        // getMenuComponents is what lets the search reach menu items such as About.
        for (Component child : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                // Each child's descendants are added right after the child, giving a depth-first,
                // pre-order list that first and button depend on.
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    private static <T> T first(Container container, Class<T> type) {
        // Throws IndexOutOfBoundsException when the container holds no component of the type.
        return all(container, type).get(0);
    }

    private static AbstractButton button(Container container, String text) {
        // Menu items are AbstractButtons too, so menu entries and push buttons are found alike by
        // their exact text.
        return all(container, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
    }

    private static void click(Container container, String text) {
        // invokeLater, not invokeAndWait, is used so that a click opening a modal dialog does not
        // block the test thread, which must go on to find and close that dialog.
        SwingUtilities.invokeLater(button(container, text)::doClick);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails with "timed out" after 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private static JDialog dialog(String title) throws InterruptedException {
        // A one-element array lets the lambda store the dialog it finds; if several showing
        // dialogs share the title, the last one listed wins.
        JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    dialog[0] = (JDialog) window;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    private static Object message(JDialog dialog) {
        return first(dialog, JOptionPane.class).getMessage();
    }

    private static String log(MainForm form) {
        return first(form, JTextArea.class).getText();
    }

    private static List<String> tree(MainForm form) {
        JTree tree = first(form, JTree.class);
        List<String> rows = new ArrayList<>();
        // getRowCount counts only visible rows, so the expected lists below assume that every node
        // is expanded.
        for (int i = 0; i < tree.getRowCount(); i++) {
            rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
        }
        return rows;
    }

    /** Waits until a write has written the fuses and given the button back. */
    private static void waitForWrite(MainForm form) throws InterruptedException {
        // Fuses are the last step logged during a write, and the button is enabled again when the
        // write ends; waiting for both means the whole write is over.
        waitFor(() -> log(form).contains("Writing fuses...") && button(form, "Write firmware").isEnabled());
    }

    @Test
    void withoutFlagTheWindowShowsThePackage() throws Exception {
        MainForm form = start(Packages.blinky(new File(dir, "blinky.frmpkg")).getPath());
        // The expected build line is made with Date.toString on the same instant, so it follows
        // the JVM's default time zone just as the tree does.
        assertEquals(List.of("Package", "Name: Blinky", "Build: " + new Date(1767225600000L), "MCU", "Type: m328p", "Fuse",
                "High: 0xD9", "Low: 0xE2", "Extended: 0xFD", "Images", "FLASH: fw.hex", "EEPROM: ee.hex"), tree(form));
        assertTrue(button(form, "Write firmware").isEnabled());
    }

    @Test
    void openLoadsAnotherPackage() throws Exception {
        File pkg = Packages.zip(new File(dir, "other.frmpkg"), "package.json", Packages.metadata("flash", "other.hex"));
        // With -g and no package, the window opens empty and writing stays disabled until a
        // package is loaded.
        MainForm form = start("-g");
        assertFalse(button(form, "Write firmware").isEnabled());
        // as after a write: a log longer than its pane
        SwingUtilities.invokeAndWait(() -> first(form, JTextArea.class).setText("avrdude\n".repeat(100)));
        click(form, "Open");
        JFileChooser chooser = first(dialog("Open firmware package"), JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(pkg);
            // approveSelection closes the chooser as if Open were pressed, so the form loads the
            // chosen file.
            chooser.approveSelection();
        });
        waitFor(() -> tree(form).contains("FLASH: other.hex"));
        AbstractButton write = button(form, "Write firmware");
        assertTrue(write.isEnabled());
        SwingUtilities.invokeAndWait(form::validate);
        // After validate, the button's bottom edge must lie inside the content pane, so a long log
        // cannot push the button out of view.
        assertTrue(write.getY() + write.getHeight() <= form.getContentPane().getHeight(), "Write firmware is out of the window");
    }

    @Test
    void writeFirmwareAsksWhichFlashImageThenWritesEepromAndFuses() throws Exception {
        // a.hex carries the EEPROM pattern and b.hex carries the flash pattern, so the flash check
        // below passes only if index 1, b.hex, is chosen.
        File pkg = Packages.zip(new File(dir, "two.frmpkg"), "package.json", Packages.metadata("flash", "a.hex", "flash", "b.hex", "eeprom", "ee.hex"),
                "a.hex", Packages.intelHex(Packages.EEPROM), "b.hex", Packages.intelHex(Packages.FLASH), "ee.hex", Packages.intelHex(Packages.EEPROM));
        MainForm form = start("-g", pkg.getPath());
        click(form, "Write firmware");
        JDialog selection = dialog("Image selection");
        SwingUtilities.invokeAndWait(() -> first(selection, JComboBox.class).setSelectedIndex(1));
        click(selection, "OK");
        waitForWrite(form);
        assertArrayEquals(Packages.FLASH, Arrays.copyOf(device.getFlash(), Packages.FLASH.length));
        assertArrayEquals(Packages.EEPROM, Arrays.copyOf(device.getEeprom(), Packages.EEPROM.length));
        assertArrayEquals(new int[]{0xE2, 0xD9, 0xFD, 0xFF}, device.getFuses());
        // The package's extended fuse is written as well, and avrdude reports it as one verified
        // efuse byte.
        assertTrue(log(form).contains("1 byte of efuse verified"), log(form));
    }

    @Test
    void autoInstallWritesThePackageAsTheWindowOpens() throws Exception {
        // With -a the write starts as the window opens, so no button is clicked.
        MainForm form = start("-g", "-a", Packages.blinky(new File(dir, "blinky.frmpkg")).getPath());
        waitForWrite(form);
        assertArrayEquals(Packages.FLASH, Arrays.copyOf(device.getFlash(), Packages.FLASH.length));
    }

    @Test
    void writeFailureShowsAnError() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            CLIHandlerTest.pointProgrammerAt(closed.getLocalPort());
        }
        MainForm form = start(Packages.blinky(new File(dir, "blinky.frmpkg")).getPath());
        click(form, "Write firmware");
        // The window shows "Failed to flash image", whereas the console menu's flash write reports
        // "Failed to write image".
        assertEquals("RuntimeException: Failed to flash image", message(dialog("Error")));
        // After the failure the button is enabled again.
        assertTrue(button(form, "Write firmware").isEnabled());
    }

    @Test
    void extractUnpacksBesideThePackage() throws Exception {
        MainForm form = start(Packages.blinky(new File(dir, "blinky.frmpkg")).getPath());
        click(form, "Extract");
        waitFor(() -> log(form).contains("Contents has unpacked to"));
        // The contents folder is named after the package file and is placed in the same directory
        // as the package.
        File contents = new File(dir, "blinky.frmpkg.contents");
        assertEquals(Packages.intelHex(Packages.FLASH), Files.readString(new File(contents, "fw.hex").toPath()));
        assertEquals(Packages.intelHex(Packages.EEPROM), Files.readString(new File(contents, "ee.hex").toPath()));
    }

    @Test
    void configListsTheProgrammersAndSavesTheChoice() throws Exception {
        MainForm form = start("-g");
        click(form, "Config");
        JDialog config = dialog("Setup programmer");
        JComboBox<?> types = first(config, JComboBox.class);
        JTextArea description = first(config, JTextArea.class);
        assertEquals(ProgrammerTypeList.getInstance().getCount(), types.getItemCount());
        // stk500v1 is preselected because pointProgrammerAt set it before the window opened.
        assertEquals("stk500v1", types.getSelectedItem().toString());
        assertEquals("Atmel STK500 version 1.x firmware", description.getText());
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < types.getItemCount(); i++) {
                if (types.getItemAt(i).toString().equals("usbasp")) {
                    types.setSelectedIndex(i);
                }
            }
            List<JTextField> fields = all(config, JTextField.class);
            // The first text field is the port and the second is the bitrate, as the saved
            // properties below confirm.
            fields.get(0).setText("usb");
            fields.get(1).setText("19200");
        });
        // Choosing another type refreshes the description at once, within the same event-thread
        // task.
        assertEquals("USBasp, http://www.fischl.de/usbasp/", description.getText());
        click(config, "OK");
        // Waiting for the dialog to close ensures OK has run and programmer.cfg has been written
        // before the file is read.
        waitFor(() -> !config.isShowing());
        Properties saved = new Properties();
        try (InputStream cfg = new FileInputStream("programmer.cfg")) {
            saved.load(cfg);
        }
        assertEquals("usbasp", saved.getProperty("type"));
        assertEquals("usb", saved.getProperty("port"));
        assertEquals("19200", saved.getProperty("bitrate"));
    }

    @Test
    void readMcuStatusShowsAvrdudeOutput() throws Exception {
        MainForm form = start(Packages.blinky(new File(dir, "blinky.frmpkg")).getPath());
        click(form, "Read MCU status");
        waitFor(() -> log(form).contains("device signature = 0x1e950f"));
    }

    @Test
    void readFusesShowsTheStoredValues() throws Exception {
        MainForm form = start(Packages.blinky(new File(dir, "blinky.frmpkg")).getPath());
        click(form, "Read fuses");
        waitFor(() -> log(form).contains(":01000000629D") && log(form).contains(":01000000D926") && log(form).contains(":01000000FF00"));
    }

    @Test
    void helpShowsTheOptionsAndAbout() throws Exception {
        MainForm form = start("-g");
        click(form, "Command line options");
        JDialog help = dialog("Help");
        try (InputStream text = Application.class.getClassLoader().getResourceAsStream("help.txt")) {
            // The dialog message must equal help.txt from the class path, read as US-ASCII, with
            // nothing added.
            assertEquals(new String(text.readAllBytes(), StandardCharsets.US_ASCII), message(help));
        }
        click(help, "OK");
        click(form, "About");
        assertTrue(message(dialog("About")).toString().startsWith("Avr package installer"));
    }
}
