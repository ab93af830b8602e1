/**
 * Shared key slots, filled by pressKey and releaseKey and drained by removeReleasedKeys after each
 * frame's handling. pressKey overwrites slot 0 whenever it is not free and also fills the first
 * later free slot if one exists. releaseKey marks every pressed slot holding that key as released,
 * and clearKeys frees all slots. A new table holds zeros, which count as neither free nor pressed
 * until clearKeys runs.
 */
public abstract class KeyEventTable {

    // Each slot: key code, state (-1001 free, -1002 pressed, -1003 released), handled count
    public static int[][] keyEvents = new int[1][3];

    public static void clearKeys() {

        for (int i = 0; i < keyEvents.length; i++) {
            keyEvents[i][0] = -1001;
            keyEvents[i][1] = -1001;
            keyEvents[i][2] = 0;
        }
    }

    public static void removeReleasedKeys() {
        for (int i = 0; i < keyEvents.length; i++) {
            if (keyEvents[i][1] == -1003) {
                keyEvents[i][0] = -1001;
                keyEvents[i][1] = -1001;
                keyEvents[i][2] = 0;
            }
        }
    }

    public static void pressKey(int key) {
        for (int i = 0; i < keyEvents.length; i++) {
            if (keyEvents[i][1] == -1001) {
                keyEvents[i][0] = key;
                keyEvents[i][1] = -1002;
                keyEvents[i][2] = 0;
                return;
            }
            if (i == 0) {
                keyEvents[i][0] = key;
                keyEvents[i][1] = -1002;
                keyEvents[i][2] = 0;
            }
        }
    }

    public static void releaseKey(int key) {
        for (int i = 0; i < keyEvents.length; i++) {
            if (keyEvents[i][0] == key && keyEvents[i][1] == -1002) {
                keyEvents[i][1] = -1003;
            }
        }
    }
}
