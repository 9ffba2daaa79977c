import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the Locker MIDlet in headless MicroEmulator and drives it as a user does. */
public class LockerTest {

    private static final File HOME = new File("target/home").getAbsoluteFile();
    private static final File C = new File(HOME, ".microemulator/filesystem/c");
    private static final String DEMO = "Demo version only allow locking for 1 files. You must unlock previous file to lock new file.";

    static {
        // MicroEmulator reads user.home once for its record stores: each test empties that folder instead
        System.setProperty("user.home", HOME.getPath());
    }

    private Displayable last;

    @Before
    public void emptyPhone() throws IOException {
        Path phone = new File(HOME, ".microemulator").toPath();
        if (Files.exists(phone)) {
            Files.walk(phone).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        C.mkdirs();
    }

    @Test
    public void startAndLogin() throws Exception {
        Form form = start();
        assertEquals("Default password is blank.\n", ((StringItem) form.get(1)).getText());
        login("wrong");
        assertEquals("Incorrect Password.", alert("Locker"));
        login("");
        await("Select");
    }

    @Test
    public void setPassword() throws Exception {
        start();
        login("");
        select("Set Password");
        assertEquals("New Password is not equals in both field.", changePassword("", "new", "other"));
        assertEquals("Incorrect Old Password.", changePassword("bad", "new", "new"));
        assertEquals("Password changed.", changePassword("", "new", "new"));
        await("Select");

        Form form = start();
        assertEquals(1, form.size());
        login("");
        assertEquals("Incorrect Password.", alert("Locker"));
        login("Wap");
        assertEquals("Incorrect Password.", alert("Locker"));
        login("new");
        await("Select");
    }

    @Test
    public void instructionAndAbout() throws Exception {
        start();
        login("");
        select("Instruction");
        assertTrue(((StringItem) ((Form) await("Instruction")).get(0)).getText().endsWith("Demo version only allow you to lock/encry 1 file, you have to unlock previos file to lock another file. Full version allow you to lock unlimited number of files"));
        press("Back");
        select("About");
        assertEquals("Locker \nVersion 1.0\nEmail: support@mail.example \nDemo version",
            ((StringItem) ((Form) await("About")).get(0)).getText());
        press("Back");
        await("Select");
    }

    @Test
    public void lockEncrypt() throws Exception {
        write("Photo.JPG", "picture");
        write("Marked.BIN", "\u00aeap already");
        write("ab.txt", "ab");
        new File(C, "sub").mkdir();
        start();
        login("");
        select("Lock/Encrypt");
        await("/");
        select("c/");
        await("c/");
        select("sub/");
        assertEquals("..", ((List) await("c/sub/")).getString(0));
        select("..");
        await("c/");
        press("Back");
        await("Select");

        assertEquals("file already Hide/Encrypt.", lock("Marked.BIN"));
        assertEquals("\u00aeap already", read("Marked.BIN"));
        assertTrue(lock("ab.txt").startsWith("Can not encrypt file 'ab.txt'"));
        await("Locking file..");
        press("Back");
        await("Select");

        assertEquals("File is Locked/Encrypted.", lock("Photo.JPG"));
        assertFalse(new File(C, "Photo.JPG").exists());
        assertEquals("\u00aeappicture", read("photo.jpg"));
    }

    @Test
    public void demoLimit() throws Exception {
        write("a.txt", "first");
        write("b.txt", "second");
        start();
        login("");
        assertEquals("File is Locked/Encrypted.", lock("a.txt"));
        assertEquals(DEMO, lock("b.txt"));
        assertEquals("second", read("b.txt"));

        start();
        login("");
        assertEquals(DEMO, lock("b.txt"));
        assertEquals("second", read("b.txt"));
        assertEquals("File Unlocked/Decrypted Completed", unlock("a.txt"));
        assertEquals("File is Locked/Encrypted.", lock("b.txt"));
    }

    @Test
    public void unlockDecrypt() throws Exception {
        String original = "\u0000\u00ffx\n\u00ae";
        write("song.mp3", original);
        write("plain.txt", "not locked");
        write("ab.txt", "ab");
        // names that differ only in case are other files here: each is left as it was
        write("Clip.AMR", "clip");
        write("clip.amr", "other");
        write("CLIP.AMR", "loud");
        start();
        login("");
        lock("song.mp3");
        assertEquals("File Unlocked/Decrypted Completed", unlock("song.mp3"));
        assertFalse(new File(C, "song.mp3").exists());
        assertEquals(original, read("SONG.MP3"));

        assertEquals("file is not Locked/Encrypt.", unlock("plain.txt"));
        assertEquals("not locked", read("plain.txt"));
        assertTrue(unlock("ab.txt").startsWith("Can not decrypt file 'ab.txt'"));
        await("Unlocking file..");
        press("Back");
        await("Select");

        assertEquals("File is Locked/Encrypted.", lock("Clip.AMR"));
        assertEquals("other", read("clip.amr"));
        assertEquals("File Unlocked/Decrypted Completed", unlock("Clip.AMR"));
        assertEquals("clip", read("Clip.AMR"));
        assertEquals("loud", read("CLIP.AMR"));
    }

    @Test
    public void exit() throws Exception {
        start();
        login("");
        await("Select");
        press("Exit");
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Locker"); i++) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Locker"));
    }

    private Form start() throws InterruptedException {
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", "Locker.jad", "Locker"});
        last = null;
        return (Form) await("Password");
    }

    private void login(String password) throws InterruptedException {
        ((TextField) ((Form) await("Password")).get(0)).setString(password);
        press("Login");
    }

    private String changePassword(String old, String password, String reenter) throws InterruptedException {
        Form form = (Form) await("Password");
        ((TextField) form.get(0)).setString(old);
        ((TextField) form.get(1)).setString(password);
        ((TextField) form.get(2)).setString(reenter);
        press("OK");
        return alert("Locker");
    }

    private String lock(String name) throws InterruptedException {
        return pick("Lock/Encrypt", name);
    }

    private String unlock(String name) throws InterruptedException {
        return pick("Unlock/Decrypt", name);
    }

    /** From the menu, picks a file of c/ in the browser of that entry; returns what the alert says. */
    private String pick(String entry, String name) throws InterruptedException {
        select(entry);
        String title = await("/", "c/").getTitle();
        if (title.equals("/")) {
            select("c/");
        }
        select(name);
        return alert(entry, "Error!");
    }

    /** Reads the alert with one of these titles and dismisses it. */
    private String alert(String... titles) throws InterruptedException {
        String text = ((Alert) await(titles)).getString();
        press("OK");
        return text;
    }

    /** Selects the item of the list shown and presses FIRE, as on the phone. */
    private void select(String item) throws InterruptedException {
        List list = (List) await((String) null);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                last = list;
                access().keyPressed(-5);
                access().keyReleased(-5);
                return;
            }
        }
        fail("no " + item + " in " + list.getTitle());
    }

    /** Presses the command of this label on the screen shown. */
    private void press(String label) {
        last = access().getCurrent();
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                access().commandAction(command, last);
                return;
            }
        }
        fail("no " + label + " on " + last.getTitle());
    }

    /** Waits for a new screen with one of these titles (null: any) and returns it. */
    private Displayable await(String... titles) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable shown = access() == null ? null : access().getCurrent();
            if (shown != null && shown != last) {
                for (String title : titles) {
                    if (title == null || title.equals(shown.getTitle())) {
                        last = null;
                        return shown;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for " + String.join(" or ", titles) + ", shown: " + access().getCurrent().getTitle());
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void write(String name, String content) throws IOException {
        Files.write(new File(C, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(C, name).toPath()), StandardCharsets.ISO_8859_1);
    }
}
