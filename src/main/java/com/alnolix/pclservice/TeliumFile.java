package com.alnolix.pclservice;

/**
 * A file or folder of the terminal's file system, as listed by the file-sharing server (built by
 * the native library).
 */
public class TeliumFile {
    private final String name;
    private final long size;
    private final boolean directory;
    private final long date;

    public TeliumFile(String name, long size, boolean directory, long date) {
        this.name = name;
        this.size = size;
        this.directory = directory;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** @return the modification time, milliseconds since 1970 */
    public long getDate() {
        return date;
    }

    @Override
    public String toString() {
        return (directory ? "d " : "- ") + name + " " + size;
    }
}
