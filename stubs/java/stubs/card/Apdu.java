// Stand-in for the eID card (a device): a command APDU as the card reads it, short or extended
// length (ISO/IEC 7816-4 cases 1 to 4).
package stubs.card;

import java.util.Arrays;

final class Apdu {

    final int cla;
    final int ins;
    final int p1;
    final int p2;
    final byte[] data;
    /** Expected response length: 0 when absent, up to 256 (short) or 65536 (extended). */
    final int ne;

    Apdu(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
        this.ne = ne;
    }

    /** The command in these bytes, or null when its length fields do not match. */
    static Apdu parse(byte[] b) {
        if (b == null || b.length < 4) {
            return null;
        }
        int n = b.length;
        byte[] data = new byte[0];
        int ne = 0;
        if (n == 5) {
            ne = b[4] == 0 ? 256 : b[4] & 0xFF;
        } else if (n > 5 && b[4] != 0) {
            int lc = b[4] & 0xFF;
            if (n == 5 + lc) {
                data = Arrays.copyOfRange(b, 5, n);
            } else if (n == 6 + lc) {
                data = Arrays.copyOfRange(b, 5, n - 1);
                ne = b[n - 1] == 0 ? 256 : b[n - 1] & 0xFF;
            } else {
                return null;
            }
        } else if (n == 7) {
            ne = (b[5] & 0xFF) << 8 | b[6] & 0xFF;
            ne = ne == 0 ? 65536 : ne;
        } else if (n > 7) {
            int lc = (b[5] & 0xFF) << 8 | b[6] & 0xFF;
            if (lc == 0) {
                return null;
            }
            if (n == 7 + lc) {
                data = Arrays.copyOfRange(b, 7, n);
            } else if (n == 9 + lc) {
                data = Arrays.copyOfRange(b, 7, n - 2);
                ne = (b[n - 2] & 0xFF) << 8 | b[n - 1] & 0xFF;
                ne = ne == 0 ? 65536 : ne;
            } else {
                return null;
            }
        } else if (n != 4) {
            return null;
        }
        return new Apdu(b[0] & 0xFF, b[1] & 0xFF, b[2] & 0xFF, b[3] & 0xFF, data, ne);
    }
}
