/*
 * Passes a frame index to native code at the decoder's input and at its output.
 */
package mlab.android.cloudvrconnect;

public class LatencyCollector {
    public native static void decoderInput(long frameIndex);
    public native static void decoderOutput(long frameIndex);
}
