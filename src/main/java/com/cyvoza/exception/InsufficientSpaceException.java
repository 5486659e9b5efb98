/*
 * Thrown when the storage directory has under 100 decimal MB free; it keeps the free byte count
 * and reports it in binary units in its message.
 */
package com.cyvoza.exception;

public class InsufficientSpaceException extends Exception {

    private long bytes = 0;

    public InsufficientSpaceException(long bytes) {
        this.bytes = bytes;
    }

    @Override
    public String getMessage() {
        return "You need at least 100 MB of free space to save files. Your disk has " +
                humanReadableByteCount(bytes, false) + " of free space." ;
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // For 1536 bytes with si false, exp is 1 and the prefix is Ki, giving 1.5 KiB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
