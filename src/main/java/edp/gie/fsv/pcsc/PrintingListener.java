/*
 * Prints each card event as one line with the current time, the reader name, and either INSERTED
 * with the ATR in hex or REMOVED.
 */
package edp.gie.fsv.pcsc;

import java.util.Date;

class PrintingListener implements PcscPoller.Listener {
    @Override public void onChange(String reader, boolean present, byte[] atr) {
        System.out.printf("[%s] %s %s\n",
                new Date(),
                reader,
                present ? ("INSERTED ATR=" + (atr == null ? "" : toHex(atr))) : "REMOVED");
    }
    /**
     * Two uppercase hex digits per byte, with no separators.
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
