/*
 * Carries a byte buffer, a length and a frame index, as handed out and taken back by NALParser
 * implementations.
 */
package mlab.android.cloudvrconnect;

public class NAL {
    public int length;
    public byte[] buf;
    public long frameIndex;
}
