package com.torsaria;

/**
 * Groups a file descriptor number with a URI and file name in public fields.
 */
public class ExternalFileInfoObject {
    public int fd;
    public String uri;
    public String filename;

    public ExternalFileInfoObject(int fd, String uri, String filename) {
        this.fd = fd;
        this.uri = uri;
        this.filename = filename;
    }
}
