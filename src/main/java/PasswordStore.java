/*
 * Keeps one password in the "Pwd6" record store, mirrored in the public password field that
 * callers set before savePassword and read after loadPassword. Saving left-pads the value to 10
 * characters, recreates the store and writes it as record 1. Loading takes the first 10 characters
 * of record 1 and trims the padding.
 */
import javax.microedition.rms.RecordStore;

public final class PasswordStore {

    private RecordStore recordStore;
    public String password = "";

    public void savePassword() {
        
        String pwd = padPassword(password, 10);
        
        byte[] data = pwd.getBytes();
        try {
            // Deleting first leaves the store with exactly one record, read back as record 1.
            RecordStore.deleteRecordStore("Pwd6");
        } catch (Exception ex) {
        }

        try {
            openRecordStore();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception ex2) {
            System.out.println("error store pwd record :" + ex2);
        }
    }

    public boolean loadPassword() {
        String inputStr;
        byte[] data;
        int y = 0;
        try {
            openRecordStore();
            if (recordStore.getNumRecords() == 0) {
                System.out.println("Pwd rms no record");
                recordStore.closeRecordStore();
                return false;
            }

            data = recordStore.getRecord(1);
            inputStr = new String(data, 0, data.length);
            System.out.println("get rms record:" + inputStr);
            // For example, "abc" is saved as seven spaces then "abc", and trim restores "abc";
            // leading or trailing spaces in a password are lost, and a record shorter than 10
            // characters throws, so the method returns false.
            password = inputStr.substring(0, 10).trim();

            recordStore.closeRecordStore();
        } catch (Exception ex1) {
            System.out.println("Error get rms record:" + ex1 + "[" + y + "]");
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeEx) {
            }
            return false;
        }

        return true;
    }

    private void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("Pwd6", true);
        } catch (Exception ex) {
            System.out.println("Error open Pwd recordstore: " + ex);
        }
    }

    // left-pads the value with spaces to the given length
    private String padPassword(String value, int length) {
        // A longer value is stored unpadded, and loading then keeps only its first 10 characters.
        if (value.length() > length) {
            System.out.println("Error Right, length is exist margin.");
            return value;
        }

        int padLength = length - value.length();

        String padding = spaces(padLength);

        value = padding + value;

        return value;

    }

    /**
     * Builds a string of the given number of spaces; zero or a negative count yields "".
     */
    private String spaces(int length) {
        String str = "";
        for (int i = 0; i < length; i++) {
            str += " ";
        }
        return str;
    }
}
