package com.torsaria;

/**
 * Holds progress as a total byte count and the bytes received so far.
 */
class ProgressObject {
    public long totalBytes;
    public long bytesReceived;

    public ProgressObject(long totalBytes, long bytesReceived) {
        this.totalBytes = totalBytes;
        this.bytesReceived = bytesReceived;
    }
}
