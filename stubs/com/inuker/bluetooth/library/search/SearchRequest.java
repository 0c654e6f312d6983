/*
 * Stand-in for the Bluetooth library com.inuker.bluetooth.library, which no registry here serves:
 * written from the app's own calls, working through Android's BLE API.
 */
package com.inuker.bluetooth.library.search;

/** A search of some LE scans, each of the same duration. */
public class SearchRequest {
    private int duration;
    private int times;

    public int getDuration() {
        return duration;
    }

    public int getTimes() {
        return times;
    }

    public static class Builder {
        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            request.duration = duration;
            request.times = times;
            return this;
        }

        public SearchRequest build() {
            return request;
        }
    }
}
