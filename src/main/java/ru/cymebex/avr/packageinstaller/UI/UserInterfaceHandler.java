/*
 * Declares what a user interface must offer: load a package file, show itself, report errors, and
 * request automatic install.
 */
package ru.cymebex.avr.packageinstaller.UI;

import java.io.File;

public interface UserInterfaceHandler {
    public void loadFile(File file) throws Throwable;
    public void showInterface() throws Throwable;
    public void onError(Throwable e);
    /**
     * In MainForm, this only sets a flag, so it must be called before showInterface to start
     * writing firmware.
     */
    public void autoinstall();
}
