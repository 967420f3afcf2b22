package ru.cymebex.avr.packageinstaller.UI;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import ru.cymebex.avr.packageinstaller.Application;
import ru.cymebex.avr.packageinstaller.AsyncTask;
import ru.cymebex.avr.packageinstaller.PackageMetadata;
import ru.cymebex.avr.packageinstaller.PackageReader;
import ru.cymebex.avr.packageinstaller.Programmer.Programmer;
import ru.cymebex.avr.packageinstaller.Programmer.ProgrammerProperties;
import ru.cymebex.avr.packageinstaller.Programmer.ProgrammerTypeList;

public class MainForm extends JFrame implements UserInterfaceHandler {

    private JButton burnButton;
    private JTextArea debugLog;
    private JTree infoTree;
    private JPanel mainPanel;
    private JMenuBar menu;

    private final InfoTreeDataAdapter infoTreeDataAdapter;

    private PackageReader reader = null;
    private PackageMetadata meta = null;

    private boolean triggerAutoinstall = false;
    private volatile boolean locked = false;

    private PackageMetadata.FirmwareImage selectImage(PackageMetadata.ImageType type)
    {
        var images = meta.getImagesByType(type);
        if ( images.size() == 1 )
        {
            return images.get(0);
        }
        else if ( images.size() > 1 )
        {
            var items = new PackageMetadata.FirmwareImage[images.size()];
            images.toArray(items);
            var box = new JComboBox<>(items);
            if ( JOptionPane.showConfirmDialog(null, new JComponent[]{new JLabel("Select " + type + " image"), box}, "Image selection", JOptionPane.DEFAULT_OPTION) == JOptionPane.OK_OPTION )
            {
                return box.getItemAt(box.getSelectedIndex());
            }
        }
        return null;
    }

    public MainForm() {
        //Setup user interface
        try {
            try {
                UIManager.setLookAndFeel(new FlatDarculaLaf());
            } catch (Exception ex) {
                //Use system theme
                var systemLaf = UIManager.getSystemLookAndFeelClassName();
                if ( systemLaf.equals(javax.swing.plaf.metal.MetalLookAndFeel.class.getName()) ) {
                    try {
                        for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
                            if ((laf.getName().equals("GTK+"))) {
                                systemLaf = laf.getClassName();
                                break;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                UIManager.setLookAndFeel(systemLaf);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to setup GUI", e);
        }
        $$$setupUI$$$();
        setTitle(Application.title);
        try {
            setIconImage(new ImageIcon(getClass().getResource("/icon24.png")).getImage());
        }
        catch (Exception e) {
            onError(e);
        }
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setContentPane(mainPanel);
        setSize(800, 480);
        setResizable(false);
        setLocationRelativeTo(null);
        fillMenuBar();
        infoTreeDataAdapter = new InfoTreeDataAdapter(infoTree);
        burnButton.addActionListener(actionEvent -> {
            burnButton.setEnabled(false);
            debugLog.setText("Writing package " + meta.getName() + "...\r\n");
            log("Selecting flash image: ");
            var flashImage = selectImage(PackageMetadata.ImageType.FLASH);
            if ( flashImage != null )
            {
                log(flashImage.getImage() + " is selected.\r\n");
            }
            else
            {
                log("No image is present.\r\n");
            }
            log("Selecting eeprom image: ");
            var eepromImage = selectImage(PackageMetadata.ImageType.EEPROM);
            if ( eepromImage != null )
            {
                log(eepromImage.getImage() + " is selected.\r\n");
            }
            else
            {
                log("No image is present.\r\n");
            }
            new AsyncTask() {
                @Override
                protected void execute() throws Throwable {
                    if (meta == null || locked) {
                        burnButton.setEnabled(true);
                        return;
                    }
                    try {
                        locked = true;
                        log("Setup programmer...\r\n");
                        var programmer = new Programmer(ProgrammerProperties.getInstance(), meta.getMcu());
                        var tmpImageFile = new File(Application.sourceLocation + "/" + Application.tmpFileName);
                        try {
                            if ( flashImage != null )
                            {
                                log("Unpacking image...");
                                reader.unpack(flashImage.getImage(), tmpImageFile);
                                log("OK\r\nFlashing...\r\n");
                                if (!executeProcess(programmer.writeFlash(Application.tmpFileName))) {
                                    throw new RuntimeException("Failed to flash image");
                                }
                            }
                            if ( eepromImage != null )
                            {
                                log("Unpacking image...");
                                reader.unpack(eepromImage.getImage(), tmpImageFile);
                                log("OK\r\nFlashing...\r\n");
                                if (!executeProcess(programmer.writeEEPROM(Application.tmpFileName))) {
                                    throw new RuntimeException("Failed to flash image");
                                }
                            }
                            log("Writing fuses...\r\n");
                            if (!executeProcess(programmer.writeFuses(meta.getFuses()))){
                                throw new RuntimeException("Failed to write fuses");
                            }
                        } finally {
                            burnButton.setEnabled(true);
                            if (tmpImageFile.exists()) {
                                tmpImageFile.delete();
                            }
                        }
                    }
                    finally {
                        locked = false;
                    }
                }

                @Override
                protected void onError(Throwable t) {
                    MainForm.this.onError(t);
                }
            };
        });
    }
    @Override
    public void loadFile(File file) throws Throwable {
        try {
            reader = new PackageReader(file);
            meta = reader.getPackageMetadata();
            infoTreeDataAdapter.loadMetadata(meta);
            burnButton.setEnabled(true);
        }
        catch (Throwable t)
        {
            burnButton.setEnabled(false);
            throw t;
        }
    }
    private boolean executeProcess(Process process) {
        try {
            try (BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream())); BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                while (process.isAlive() || stdout.ready() || stderr.ready()) {
                    while (stdout.ready()) {
                        log(String.valueOf((char) stdout.read()));
                    }
                    while (stderr.ready()) {
                        log(String.valueOf((char) stderr.read()));
                    }
                }
                debugLog.setCaretPosition(debugLog.getText().length());
                return process.exitValue() == 0;
            }
        } catch (IOException e) {
            return false;
        }
    }
    private void unpackFile(String file, String to) throws IOException {
        reader.unpack(file, new File(to));
    }
    private void log(final String t) {
        SwingUtilities.invokeLater(() -> debugLog.append(t));
    }
    private void clearLog()
    {
        SwingUtilities.invokeLater(() -> debugLog.setText(""));
    }
    private void fillMenuBar()
    {
        var fileMenu = new JMenu("File");
        menu.add(fileMenu);
        addMenuItem(fileMenu, "Open", actionEvent -> {
            if ( locked )
            {
                return;
            }
            var fileOpenDialog = new JFileChooser(Application.sourceLocation);
            fileOpenDialog.setAcceptAllFileFilterUsed(false);
            fileOpenDialog.addChoosableFileFilter(new FileNameExtensionFilter("Firmware package (*.frmpkg)", "frmpkg"));
            if ( fileOpenDialog.showDialog(null, "Open firmware package") == JFileChooser.APPROVE_OPTION )
            {
                try {
                    loadFile(fileOpenDialog.getSelectedFile());
                }
                catch (Throwable e)
                {
                    onError(e);
                }
            }
        });
        addMenuItem(fileMenu, "Extract", actionEvent -> new AsyncTask() {
            @Override
            protected void execute() throws Throwable {
                if ( meta == null || locked )
                {
                    return;
                }
                locked = true;
                clearLog();
                try {
                    final File source = reader.getInputFile();
                    final File dir = new File(source.getParent() + "/" + source.getName() + ".contents");
                    dir.mkdir();
                    final String dirPath = dir.getCanonicalPath() + File.separator;
                    for (var image : meta.getImages()) {
                        final File target = new File(dir, image.getImage());
                        if (!target.getCanonicalPath().startsWith(dirPath)) {
                            throw new IOException("Image " + image.getImage() + " points outside of " + dir.getPath());
                        }
                        log("Unpacking " + image.getImage() + "...\r\n");
                        unpackFile(image.getImage(), target.getPath());
                    }
                    log("Contents has unpacked to " + dir.getPath());
                }
                finally {
                    locked = false;
                }
            }

            @Override
            protected void onError(Throwable t) {
                MainForm.this.onError(t);
            }
        });
        fileMenu.addSeparator();
        addMenuItem(fileMenu, "Exit", actionEvent -> System.exit(0));
        var pMenu = new JMenu("Programmer");
        menu.add(pMenu);
        addMenuItem(pMenu, "Config", actionEvent -> {
            var ptype = new JComboBox<>(ProgrammerTypeList.getInstance().getArray());
            JTextArea pdescr = new JTextArea();
            pdescr.setEditable(false);
            pdescr.setLineWrap(true);
            pdescr.setPreferredSize(new Dimension(300, 100));
            ptype.addItemListener(itemEvent -> pdescr.setText(((ProgrammerTypeList.ProgrammerType)itemEvent.getItem()).getDescription()));
            int i = 0;
            for ( var item : ProgrammerTypeList.getInstance().getItems() )
            {
                if ( item.getName().equals(ProgrammerProperties.getInstance().getType()) )
                {
                    ptype.setSelectedIndex(i);
                    pdescr.setText(item.getDescription());
                    break;
                }
                i++;
            }
            JTextField port = new JTextField(ProgrammerProperties.getInstance().getPort());
            JTextField speed = new JTextField(ProgrammerProperties.getInstance().getBitrate());
            if ( JOptionPane.showConfirmDialog(null, new JComponent[]{new JLabel("Programmer type"), ptype,
                    new JScrollPane(pdescr), new JLabel("Port"), port, new JLabel("Port bitrate"), speed}, "Setup programmer", JOptionPane.DEFAULT_OPTION) == JOptionPane.OK_OPTION )
            {
                var properties = ProgrammerProperties.getInstance();
                properties.setPort(port.getText());
                properties.setBitrate(speed.getText());
                properties.setType(ptype.getSelectedItem().toString());
                try {
                    properties.save();
                } catch (IOException e) {
                    onError(e);
                }
            }
        });
        addMenuItem(pMenu, "Read MCU status", actionEvent -> {
            if ( locked || meta == null )
            {
                return;
            }
            locked = true;
            new AsyncTask() {
                @Override
                protected void execute() throws Throwable {
                    clearLog();
                    try {
                        log("Setup programmer...\r\n");
                        var programmer = new Programmer(ProgrammerProperties.getInstance(), meta.getMcu());
                        log("Reading MCU status...");
                        if (!executeProcess(programmer.readMCU())) {
                            throw new RuntimeException("Failed to read MCU status");
                        }
                    }
                    finally {
                        locked = false;
                    }
                }

                @Override
                protected void onError(Throwable t) {
                    MainForm.this.onError(t);
                }
            };
        });
        addMenuItem(pMenu, "Read fuses", actionEvent -> {
            if ( locked || meta == null )
            {
                return;
            }
            locked = true;
            new AsyncTask() {
                @Override
                protected void execute() throws Throwable {
                    try {
                        clearLog();
                        log("Setup programmer...\r\n");
                        final var programmer = new Programmer(ProgrammerProperties.getInstance(), meta.getMcu());
                        log("Reading fuses...");
                        if (!executeProcess(programmer.readFuses())) {
                            throw new RuntimeException("Failed to read fuses");
                        }
                    }
                    finally {
                        locked = false;
                    }
                }

                @Override
                protected void onError(Throwable t) {
                    MainForm.this.onError(t);
                }
            };
        });
        var hMenu = new JMenu("Help");
        menu.add(hMenu);
        addMenuItem(hMenu, "Command line options", actionEvent -> {
            StringBuilder builder = new StringBuilder();
            try (InputStream stream = Application.class.getClassLoader().getResourceAsStream("help.txt") ) {
                if ( stream != null )
                {
                    while ( stream.available() > 0 )
                    {
                        builder.append((char)stream.read());
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            JOptionPane.showMessageDialog(null, builder.toString(), "Help", JOptionPane.INFORMATION_MESSAGE);
        });
        addMenuItem(hMenu, "About", actionEvent -> {
            JOptionPane.showMessageDialog(null, "Avr package installer\r\nsupport@mail.example", "About", JOptionPane.INFORMATION_MESSAGE);
        });
    }

    private void addMenuItem(JMenu menu, String itemName, ActionListener listener)
    {
        var item = new JMenuItem(itemName);
        menu.add(item);
        item.addActionListener(listener);
    }

    @Override
    public void onError(Throwable e) {
        JOptionPane.showMessageDialog(null, Application.dumpThrowableAsString(e), "Error", JOptionPane.ERROR_MESSAGE);
        if ( Application.debug ) {
            e.printStackTrace(System.err);
        }
        else
        {
            System.err.println(Application.dumpThrowableAsString(e));
        }
    }

    @Override
    public void showInterface() throws Throwable {
        setVisible(true);
        if ( triggerAutoinstall )
        {
            burnButton.doClick();
        }
    }
    @Override
    public void autoinstall()
    {
        triggerAutoinstall = true;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(480, -1), null, null, 0, false));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-13421773)), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        debugLog = new JTextArea();
        debugLog.setEditable(false);
        debugLog.setLineWrap(true);
        debugLog.setWrapStyleWord(true);
        scrollPane1.setViewportView(debugLog);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null, 0, false));
        panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-13421773)), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        infoTree = new JTree();
        panel2.add(infoTree, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        burnButton = new JButton();
        burnButton.setEnabled(false);
        burnButton.setText("Write firmware");
        mainPanel.add(burnButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 50), null, null, 0, false));
        menu = new JMenuBar();
        mainPanel.add(menu, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(-1, 24), null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
