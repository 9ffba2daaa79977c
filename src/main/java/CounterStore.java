/*
 * Persists one integer in the record store named "N". Saving deletes the whole store and writes
 * the value's decimal text as its only record, and loading reads record 1 back. Both methods open
 * the store through openRecordStore, which sets the shared recordStore field, and close it before
 * returning. Errors are printed and swallowed, and loading then yields 0.
 */
import javax.microedition.rms.RecordStore;

public final class CounterStore {

    private int count = 0;
    private RecordStore recordStore;

    public void saveCount(int savingCount) {

        String sCount = savingCount + "";
        
        byte[] data = sCount.getBytes();
        try {
            // Deleting first leaves the new value as record 1, which is the record loadCount
            // reads; the exception thrown when the store does not exist yet is ignored.
            RecordStore.deleteRecordStore("N");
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

    public int loadCount() {
        String inputStr;
        byte[] data;
        int y = 0;
        try {
            openRecordStore();
            if (recordStore.getNumRecords() == 0) {
                System.out.println("Pwd rms no record");
                recordStore.closeRecordStore();
                return 0;
            }

            data = recordStore.getRecord(1);
            inputStr = new String(data, 0, data.length);
            System.out.println("get rms record:" + inputStr);
            // Only the first character of the stored text is parsed, so the result is always a
            // single digit from 0 to 9.
            count = Integer.parseInt(inputStr.substring(0, 1).trim());

            recordStore.closeRecordStore();
        } catch (Exception ex1) {
            System.out.println("Error get rms record:" + ex1 + "[" + y + "]");
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeEx) {
            }
            return 0;
        }

        return count;
    }

    private void openRecordStore() {
        try {
            // If opening fails, recordStore keeps its earlier value (null on first use), and the
            // caller's next call on it throws into the caller's catch block.
            recordStore = RecordStore.openRecordStore("N", true);
        } catch (Exception ex) {
            System.out.println("Error open N recordstore: " + ex);
        }
    }
}
