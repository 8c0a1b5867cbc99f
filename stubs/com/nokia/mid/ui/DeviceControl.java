// Stand-in for the Nokia UI device API (com.nokia.mid.ui), which no registry serves.
// This machine has no vibrator: a request is only recorded, so that the game's use of it can
// be seen.
package com.nokia.mid.ui;

public class DeviceControl {

    public static volatile int vibraCount;
    public static volatile long lastVibraDuration;

    public static void startVibra(int frequency, long duration) {
        if (frequency < 0 || frequency > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
        lastVibraDuration = duration;
        vibraCount++;
    }

    public static void stopVibra() {
        lastVibraDuration = 0;
    }
}
