/*
 * Shows a list screen that browses the device file system, starting from its roots. When a file is
 * chosen, it rewrites the file with a three-byte marker in front of its contents. Navigation state
 * is currentPath: changeDirectory updates it, and loadDirectory shows it on a fresh List each
 * time. startThread runs the first load off the UI thread. Choosing a file shows a progress form,
 * then lockFile runs on its own thread, advances the shared progressGauge and ends with an alert
 * that returns to the Locker's menu list. Locker supplies the display, the menu, the demo flag and
 * the counter store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;

public final class FileBrowser extends List implements CommandListener, Runnable {

    private Thread thread;
    private Command lockCommand = new Command("Lock", Command.ITEM, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command exitCommand = new Command("Exit", Command.EXIT, 3);
    private String currentPath;
    private Locker locker;
    private Gauge progressGauge;
    private Form progressForm;
    private Image folderIcon;
    private Image fileIcon;

    public FileBrowser(Locker midlet) {
        super("File", List.IMPLICIT);
        this.locker = midlet;
        // "/" stands for the virtual root that lists file system roots; every other path ends with
        // '/' so child names can be appended directly.
        currentPath = "/";
        folderIcon = null;
        fileIcon = null;
    }

    public void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * A SecurityException from the file API shows an alert followed by a form whose Exit command
     * leads back to the menu list.
     */
    public void run() {
        try {
            loadDirectory();
        } catch (SecurityException e) {
            Alert alert = new Alert("Error", "You are not authorized to access the restricted API", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);

            Form form = new Form("Cannot access FileConnection");
            form.append(new StringItem(null, "You cannot run this MIDlet with the current permissions. Sign the MIDlet suite, or run it in a different security domain"));
            form.addCommand(exitCommand);
            form.setCommandListener(this);

            locker.display.setCurrent(alert, form);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == lockCommand) {
            List curr = (List) d;
            final String selectedName = curr.getString(curr.getSelectedIndex());

            // Directory entries from listRoots and list() end with '/', and ".." moves up; any
            // other name is treated as a file to lock.
            if (selectedName.endsWith("/") || selectedName.equals("..")) {
                changeDirectory(selectedName);

            } else {

                // The progress form must exist before lockFile runs, because showProgress is what
                // assigns the progressGauge and progressForm fields that lockFile updates.
                Screen progress = showProgress("Locking file..");
                locker.display.setCurrent(progress);

                final Thread fileThread = new Thread(new Runnable() {
                    public void run() {
                        lockFile(selectedName);
                    }
                });
                // started once the progress screen is shown, so that the alert it ends with comes after it
                locker.display.callSerially(new Runnable() {
                    public void run() {
                        fileThread.start();
                    }
                });

            }
        } else if (c == backCommand) {
            locker.display.setCurrent(locker.menuList);
        } else if (c == exitCommand) {
            locker.display.setCurrent(locker.menuList);
        }
    }

    public void loadDirectory() {
        FileConnection currDir = null;
        Enumeration e;

        try {
            List newFileList;
            // At the root there is no "..", because there is no level above the list of roots.
            if ("/".equals(currentPath)) {
                e = FileSystemRegistry.listRoots();
                newFileList = new List(currentPath, List.IMPLICIT);
            } else {
                currDir = (FileConnection) Connector.open("file://localhost/" + currentPath);

                e = currDir.list();
                newFileList = new List(currentPath, List.IMPLICIT);
                newFileList.append("..", folderIcon);
            }

            while (e.hasMoreElements()) {
                String fileName = (String) e.nextElement();
                if (fileName.charAt(fileName.length() - 1) == '/') {
                    newFileList.append(fileName, folderIcon);
                } else {
                    newFileList.append(fileName, fileIcon);
                }
            }

            // Making lockCommand the select command routes every item selection to commandAction,
            // for folders as well as files.
            newFileList.setSelectCommand(lockCommand);
            newFileList.addCommand(backCommand);
            newFileList.setCommandListener(this);

            // The directory connection is closed only after its enumeration has been fully read.
            if (currDir != null) {
                currDir.close();
            }

            locker.display.setCurrent(newFileList);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void changeDirectory(String name) {
        if (currentPath.equals("/")) {
            if (name.equals("..")) {
                return;
            } else {
                currentPath = name;
            }
        } else {
            if (name.equals("..")) {
                // The search starts before the trailing slash: for "SDCard/photos/" (length 14) it
                // starts at index 12 and finds '/' at 6, giving "SDCard/"; for "SDCard/" there is
                // no earlier slash, so the path becomes "/".
                int slashIdx = currentPath.lastIndexOf('/', currentPath.length() - 2);
                if (slashIdx != -1) {
                    currentPath = currentPath.substring(0, slashIdx + 1);
                } else {
                    currentPath = "/";
                }

            } else {
                // The name already ends with '/', so the path keeps its trailing slash.
                currentPath += name;
            }
        }

        loadDirectory();
    }

    public Screen showProgress(String msg) {
        progressForm = new Form(msg);
        // The gauge is non-interactive with a maximum of 100; lockFile sets it to 30, 50, 70, 90
        // and finally 100.
        progressGauge = new Gauge("Please wait...\n" + msg, false, 100, 0);
        progressForm.append(progressGauge);
        return progressForm;
    }

    public void lockFile(String inputFile) {
        Alert alert = new Alert("Lock/Encrypt");

        FileConnection fc = null;

        try {
            // In demo mode, locking is refused once the persisted count has reached 1.
            if (locker.demoMode == true && locker.lockedCount >= 1) {
                alert = new Alert("Lock/Encrypt");
                alert.setString("Demo version only allow locking for 1 files. You must unlock previous file to lock new file.");
                alert.setTimeout(Alert.FOREVER);
                locker.display.setCurrent(alert, locker.menuList);
                return;
            }

            fc = (FileConnection) Connector.open("file:///" + currentPath + inputFile);
            if (inputFile.endsWith("/")) {
                alert = new Alert("Lock/Encrypt");
                alert.setString("Please select a file.");
                alert.setTimeout(Alert.FOREVER);
                locker.display.setCurrent(alert, locker.menuList);
                return;
            }

            progressGauge.setValue(30);
            DataInputStream dis = fc.openDataInputStream();
            // The whole file is read into memory, with its size cast to int.
            int len = (int) fc.fileSize();
            byte[] content = new byte[len];
            dis.readFully(content, 0, len);
            dis.close();

            // The first three bytes are compared with the marker as ISO-8859-1 text, where each
            // character is one byte; a file shorter than three bytes throws here and ends in the
            // error alert.
            String contentStr = new String(content, 0, 3, "ISO-8859-1");
            if (contentStr.equals("®ap")) {
                alert = new Alert("Lock/Encrypt");
                alert.setString("file already Hide/Encrypt.");
                alert.setTimeout(Alert.FOREVER);
                locker.display.setCurrent(alert, locker.menuList);
                fc.close();
                return;
            }
            // The first connection is kept so it can be deleted if the locked copy goes to a
            // different file.
            FileConnection original = fc;

            progressGauge.setValue(50);
            dis = null;
            String header = "®ap";
            byte[] headerByte = header.getBytes("ISO-8859-1");

            // The new buffer is the 3-byte header followed by the original bytes, len + 3 bytes in
            // total.
            byte[] newContent = new byte[len + 3];

            for (int i = 0; i < headerByte.length; i++) {
                newContent[i] = headerByte[i];
            }

            for (int i = 0; i < content.length; i++) {
                newContent[i + 3] = content[i];
            }
            
            progressGauge.setValue(70);

            // If the lowercased name already exists (always true for an all-lowercase name), the
            // original is overwritten in place; otherwise, for example "IMG.JPG", a new "img.jpg"
            // is created and the original is deleted afterwards.
            fc = (FileConnection) Connector.open("file:///" + currentPath + inputFile.toLowerCase());
            if (fc.exists()) {
                // that name is this file, or another one: this file is locked where it is
                fc.close();
                fc = original;
            } else {
                fc.create();
            }

            content = null;

            // The new content is 3 bytes longer than the old, so writing from the start covers
            // every old byte.
            OutputStream fos = fc.openOutputStream();
            fos.write(newContent);
            fos.close();

            fc.close();
            // the original goes only once its locked copy is written
            if (fc != original) {
                original.delete();
                original.close();
            }
            progressGauge.setValue(90);

            // The count is saved to the record store right away, so the demo limit also holds
            // after a restart.
            if (locker.demoMode == true) {
                locker.lockedCount++;
                locker.counterStore.saveCount(locker.lockedCount);
            }

            progressGauge.setValue(100);

            alert = new Alert("Lock/Encrypt");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("File is Locked/Encrypted.");
            locker.display.setCurrent(alert, locker.menuList);
            
        } catch (Exception exc) {
            // On failure, an error alert is shown, and when it is dismissed the progress form
            // returns with a Back command leading to the menu.
            String errorMessage = "Can not encrypt file '" + inputFile + "'";
            // if available, append textual information about error
            if ((exc.getMessage() != null) && (exc.getMessage().length() > 0)) {
                errorMessage += "\n" + exc;
            }
            Alert alert2 = new Alert("Error!", errorMessage, null, AlertType.ERROR);
            alert2.setTimeout(Alert.FOREVER);
            locker.display.setCurrent(alert2);
            progressForm.addCommand(backCommand);
            progressForm.setCommandListener(this);
        }
    }
}
