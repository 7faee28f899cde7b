package com.torsaria;

class ProgressObject {
    /**
     * Total size in bytes of the transfer.
     */
    public long totalBytes;
    public long bytesReceived;

    public ProgressObject(long ttl, long br) {
        totalBytes = ttl;
        bytesReceived = br;
    }
}
