/*
 * Stand-in for the WLT photo codec, a vendor's native library (wlt to bmp) that no registry
 * serves. It decodes nothing and reports failure, so callers take their own failure path.
 */
package wlt;

public class WltCodec {
    /** Decodes wlt into bmp and returns 1; this stand-in leaves bmp as it is and returns 0. */
    public static int decode(byte[] wlt, byte[] bmp) {
        return 0;
    }
}
