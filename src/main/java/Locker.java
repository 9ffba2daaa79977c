/*
 * Acts as the MIDlet that owns the display and main menu and routes every menu choice and form
 * command through one commandAction. startApp loads the saved lock count, shows the splash canvas
 * and checks for the file connection API. It then builds the lock and unlock browsers, which share
 * this object's display, menu, demo flag and counter. Passwords go through a PasswordStore: login
 * compares the entered text with the stored value, and Set Password requires matching new fields
 * and the correct old password before saving. Demo mode turns on when the MIDlet-Version property
 * is "1.0".
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Locker extends MIDlet
        implements CommandListener {

    public Display display;
    private Alert alert;
    public List menuList;
    public SplashCanvas splashScreen;

    private FileBrowser fileBrowser;
    private UnlockFileBrowser fileUnlocker;
    private PasswordStore passwordStore = new PasswordStore();
    public CounterStore counterStore = new CounterStore();

    private Form form;

    private Command exitCommand;
    private Command backCommand;
    private Command cancelCommand;
    private Command okCommand;
    private Command loginCommand;
    private Image image = null;

    private TextField passwordField;
    private TextField oldPasswordField;
    private TextField reenterPasswordField;

    /**
     * demoMode and lockedCount are read and updated by FileBrowser; lockedCount is loaded from the
     * CounterStore in startApp.
     */
    public boolean demoMode = false;
    public int lockedCount = 0;
    private Runtime runtime = Runtime.getRuntime();

    public Locker() {
        display = Display.getDisplay(this);

        exitCommand = new Command("Exit", Command.EXIT, 1);
        // Although its type is EXIT, commands are matched by identity, so this reaches the
        // backCommand branch rather than exitCommand.
        backCommand = new Command("Back", Command.EXIT, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        okCommand = new Command("OK", Command.SCREEN, 1);
        loginCommand = new Command("Login", Command.SCREEN, 1);

        menuList = new List("Select", List.IMPLICIT);
        menuList.append("Lock/Encrypt", null);
        menuList.append("Unlock/Decrypt", null);
        menuList.append("Set Password", null);
        menuList.append("Instruction", null);
        menuList.append("About", null);

        menuList.addCommand(exitCommand);
        menuList.setCommandListener(this);

        // Commands on the splash canvas are delivered to this object's commandAction.
        splashScreen = new SplashCanvas();
        splashScreen.setCommandListener(this);
    }

    //this function will called when midlet started running
    //this is the main run method for this midlet
    public final void startApp() {
        // The splash canvas gets its reference to this MIDlet before it is shown.
        splashScreen.locker = this;

        lockedCount = counterStore.loadCount();

        try {
            image = Image.createImage("/flash.png");
        } catch (Exception ex) {
            System.out.println("error get img:" + ex);
        }
        splashScreen.showSplash(image);
        // The image field is cleared once the image has been handed to the splash screen.
        image = null;

        alert = new Alert("Locker");
        alert.setTimeout(3000);
        // The property is non-null only when the optional file connection API is present; without
        // it, no browsers are built and the alert returns to the splash screen.
        boolean supported = System.getProperty("microedition.io.file.FileConnection.version") != null;

        if (supported == false) {
            alert.setString("\nFile Connection API is not available");
            display.setCurrent(alert, splashScreen);
            return;
        }

        fileBrowser = new FileBrowser(this);
        fileUnlocker = new UnlockFileBrowser(this);

        display.setCurrent(splashScreen);
    }

    public final void showPasswordForm() {
        form = new Form("Password");
        passwordField = new TextField("Password:", "", 10, TextField.PASSWORD);

        form.append(passwordField);


        // loadPassword returns false when there is no record or reading fails; the stored password
        // then keeps its initial empty value, hence the blank-default hint.
        if (passwordStore.loadPassword() == false) {
            form.append("Default password is blank.\n");
            String str = "Total memory:" + runtime.totalMemory();
            form.append(str);
        }

        form.addCommand(loginCommand);

        form.setCommandListener(this);

        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        System.gc();
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND) {

            // Menu items are dispatched by their text, so these literals must match the ones
            // appended in the constructor.
            if (menuList.getString(menuList.getSelectedIndex()).equals("Instruction")) {
                String str = "Locker can lock/encrypt your file to prevent it from open by other unauthorize person.\nAnd you can unlock/decrypt the file using locker again, Suitable for locking photo, video and audio file\n";
                if (getAppProperty("MIDlet-Version").equals("1.0")) {
                    str += "Demo version only allow you to lock/encry 1 file, you have to unlock previos file to lock another file. Full version allow you to lock unlimited number of files";
                }
                form = new Form("Instruction");
                form.append(str);
                form.addCommand(backCommand);

                form.setCommandListener(this);

                display.setCurrent(form);
            } else if (menuList.getString(menuList.getSelectedIndex()).equals("About")) {
                form = new Form("About");
                String str = "Locker \nVersion " + getAppProperty("MIDlet-Version") + "\nEmail: support@mail.example ";
                if (getAppProperty("MIDlet-Version").equals("1.0")) {
                    str += "\nDemo version";
                }
                form.append(str);
                form.append("");
                form.addCommand(backCommand);

                form.setCommandListener(this);

                display.setCurrent(form);
            } else if (menuList.getString(menuList.getSelectedIndex()).equals("Set Password")) {
                form = new Form("Password");

                oldPasswordField = new TextField("Old Password:", "", 10, TextField.PASSWORD);
                passwordField = new TextField("New Password:", "", 10, TextField.PASSWORD);
                reenterPasswordField = new TextField("Reenter New Password:", "", 10, TextField.PASSWORD);

                form.append(oldPasswordField);
                form.append(passwordField);
                form.append(reenterPasswordField);

                form.addCommand(okCommand);
                form.addCommand(backCommand);

                form.setCommandListener(this);

                display.setCurrent(form);
            } else if (menuList.getString(menuList.getSelectedIndex()).equals("Lock/Encrypt")) {
                // demoMode is set before the browser starts so that lockFile sees it.
                if (getAppProperty("MIDlet-Version").equals("1.0")) {
                    demoMode = true;
                }
                fileBrowser.startThread();
            } else if (menuList.getString(menuList.getSelectedIndex()).equals("Unlock/Decrypt")) {
                if (getAppProperty("MIDlet-Version").equals("1.0")) {
                    demoMode = true;
                }

                fileUnlocker.startWorker();
            }
        } else if (c == cancelCommand) {
            display.setCurrent(menuList);
        } else if (c == backCommand) {
            display.setCurrent(menuList);
        } else if (c == okCommand) {
            // The two new fields are checked before the old password; on either mismatch the alert
            // returns to the same form.
            if (!passwordField.getString().equals(reenterPasswordField.getString())) {
                alert.setImage(null);
                alert.setString("New Password is not equals in both field.");
                alert.setTimeout(5000);
                display.setCurrent(alert, form);
                return;
            }

            // The password is reloaded so the comparison uses the stored value; if no record
            // exists, the in-memory value (initially empty) is used.
            passwordStore.loadPassword();
            if (passwordStore.password.equals(oldPasswordField.getString()) == false) {
                alert.setImage(null);
                alert.setString("Incorrect Old Password.");
                alert.setTimeout(5000);
                display.setCurrent(alert, form);
                return;
            }

            // The text fields accept at most 10 characters, which matches the 10-character padding
            // PasswordStore applies when saving.
            passwordStore.password = passwordField.getString();
            passwordStore.savePassword();


            alert.setImage(null);
            alert.setString("Password changed.");
            alert.setTimeout(5000);
            display.setCurrent(alert, menuList);

        } else if (c == loginCommand) {
            // On a wrong password the alert returns to the login form; only a match shows the
            // menu.
            passwordStore.loadPassword();
            if (passwordStore.password.equals(passwordField.getString()) == false) {
                alert.setImage(null);
                alert.setString("Incorrect Password.");
                alert.setTimeout(5000);
                display.setCurrent(alert, form);
                return;
            }

            display.setCurrent(menuList);

        }

    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
