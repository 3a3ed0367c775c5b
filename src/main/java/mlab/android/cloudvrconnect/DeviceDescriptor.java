/*
 * Plain holder for render size, eight field-of-view values, four refresh-rate slots and a device
 * type, all starting at zero.
 */
package mlab.android.cloudvrconnect;

public class DeviceDescriptor {
  public int mRenderWidth = 0;
  public int mRenderHeight = 0;

  public float[] mFov = new float[8];

  public int[] mRefreshRates = new int[4];
  public static final int REFRESH_RATE_COUNT = 4;

  public int mDeviceType = 0;

}
