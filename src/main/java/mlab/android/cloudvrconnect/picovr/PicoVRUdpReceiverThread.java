/*
 * Runs the UDP receiver thread on Pico headsets and feeds controller state to the native stream.
 * start builds a ControllerProvider, starts the thread, and blocks until onThreadRun reports
 * whether initManager succeeded; the provider is started only after a success. On each
 * sendTrackingData call, the thread lazily obtains either the CV controller manager (models whose
 * name contains "neo") or the Hb manager. It copies pose, buttons, trigger, touchpad and battery
 * into the shared controllerEntity, passes that entity with the native pointer to the native
 * context, and then checks for a long home press that resets the sensors. Connection, settings and
 * haptics events from the native side are forwarded to ReceiverCallback.
 */
package mlab.android.cloudvrconnect.picovr;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.picovr.client.HbController;
import com.picovr.client.HbManager;
import com.picovr.client.HbTool;
import com.picovr.client.Orientation;
import com.picovr.cvclient.ButtonNum;
import com.picovr.cvclient.CVController;
import com.picovr.cvclient.CVControllerManager;
import com.psmart.vrlib.PicovrSDK;

import mlab.android.cloudvrconnect.ControllerEntity;
import mlab.android.cloudvrconnect.DeviceDescriptor;
import mlab.android.cloudvrconnect.NAL;
import mlab.android.cloudvrconnect.UdpReceiverThread;
import mlab.android.cloudvrconnect.util.Log;
import mlab.android.cloudvrconnect.util.SerialNumberHelper;

public class PicoVRUdpReceiverThread extends UdpReceiverThread implements ControllerProvider.ControllerListener {
	private static final String logTag = PicoVRUdpReceiverThread.class.getName();
	private PicoVRNativeContext nativeContext;
	/**
	 * This flag and initFailed are written by the receiver thread and read by start, always under
	 * this object's monitor.
	 */
	private boolean initialized = false;
	private boolean initFailed = false;
	private String serverAddress;
	private int serverPort;
	/**
	 * Decides for the whole lifetime which controller path sendTrackingData uses.
	 */
	private boolean isNeo;
	private DeviceDescriptor deviceDescriptor;
	private PicoVRUdpReceiverThread.ReceiverCallback callback;
	private ControllerProvider sensorSource;
	CVControllerManager controllerManager;
	HbManager hbManager;
	public interface ReceiverCallback {
		void onReceiverStopped(String ip, int port);
		void onConnected(int width, int height,
						  int codec, int frameQueueSize);
		void onDisconnect();
		void onChangeSettings(int enableTestMode, int suspend, int frameQueueSize);
		void onHaptics(long startTime, float amplitude, float duration, float frequency, boolean hand);
	}
	/**
	 * Only written while a controller reports connected. A controller that disconnects keeps its
	 * last pose, flags and values here.
	 */
	ControllerEntity controllerEntity = new ControllerEntity();

	public PicoVRUdpReceiverThread(Activity activity,
	                               PicoVRUdpReceiverThread.ReceiverCallback callback,
			PicoVRNativeContext nativeContext)
	{
		this.context = activity;
		this.callback = callback;
		this.nativeContext = nativeContext;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Captured once at construction. Any later volume-button press resets the music stream
		// back to this level.
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		isNeo = Build.MODEL.toLowerCase().contains("neo");
		Log.i(logTag, "build.model : " + Build.MODEL.toLowerCase());
	}

	AudioManager audioManager;
	private int savedVolume = 0;

	/**
	 * homeState, homeHeld and homePressStart form the long-press state machine. They are touched
	 * only by checkHomeLongPress.
	 */
	int homeState = InputConstants.ButtonMask.IDLE;
	boolean homeHeld = false;
	double homePressStart = 0;

	private void checkHomeLongPress() {
		// Reads the right-hand flags on the CV path and the left-hand flags on the Hb path, so it
		// depends on the flags set earlier in the same sendTrackingData call.
		int buttons = isNeo ? this.controllerEntity.rightButtons : this.controllerEntity.leftButtons;
		// Tests flag index 4, which is the index the update methods set when the home button is
		// down.
		boolean isHomePressed = 0 != (buttons & InputConstants.ButtonMask.maskOf(4));
		if (isHomePressed && !homeHeld) {
			// Marks the first call that sees the press. Later calls keep the start time until the
			// button is released.
			homePressStart = System.currentTimeMillis();
			homeHeld = true;
		}

		if (homeState == InputConstants.ButtonMask.IDLE && homeHeld){
			// Example: a press first seen at t=1000 fires at the first call after t=1150.
			// homeState then becomes LONG_PRESSED, so the reset runs once per press.
			if (System.currentTimeMillis() - homePressStart > 150)
			{
				Log.d(logTag, "picoSensor event right touchpad long press detected");
				if (null != controllerManager) {
					CVController mRightCVController = controllerManager.getMainController();
					CVController mLeftCVController = controllerManager.getSubController();
					mRightCVController.resetSensor();
					mLeftCVController.resetSensor();
				}
				if (null != hbManager) {
					// The Hb path has no CV controllers to reset, so it resets sensor 0 through
					// the SDK instead.
					PicovrSDK.resetSensor(0);
				}
				// The HMD sensors are reset on both paths.
				nativeContext.resetHmdSensors();
				homeState = InputConstants.ButtonMask.LONG_PRESSED;
			}
		}

		// On release the state returns to IDLE and the held flag clears, so the next press starts
		// a new timer.
		if (!isHomePressed){
			if (homeHeld){
				homeState = InputConstants.ButtonMask.IDLE;
			}
			homeHeld = false;
		}
	}

	/**
	 * Fills the left-hand fields of controllerEntity from the single Hb controller. Nothing
	 * changes if there is no manager, no controller, or the connect state is not 2.
	 */
	private void updateHbController() {
		if (null != hbManager) {

			HbController hbController = hbManager.getHbController();
			if (null == hbController) {
				return;
			}
			//更新数据
			hbController.update();

			//若手柄已连接
			if (hbController.getConnectState() == 2) {
				Orientation orientation = hbController.getOrientation();
				float[] position = hbController.getPosition();

				controllerEntity.setLeftRotX(orientation.x);//orientation
				controllerEntity.setLeftRotY(orientation.y);
				controllerEntity.setLeftRotZ(orientation.z);
				controllerEntity.setLeftRotW(orientation.w);

				controllerEntity.setLeftPosX(position[0]);//position
				controllerEntity.setLeftPosY(position[1]);
				controllerEntity.setLeftPosZ(position[2]);

				// Flags are cleared before being set again, so a button released since the last
				// call drops its flag.
				controllerEntity.clearLeftButtonFlags();
				if (hbController.getButtonState(HbTool.ButtonNum.app)) {
					controllerEntity.setLeftButtonFlags(2);
				}

				boolean leftButtonVolumeDown = hbController.getButtonState(HbTool.ButtonNum.volumeDown);
				boolean leftButtonVolumeUp = hbController.getButtonState(HbTool.ButtonNum.volumeUp);

				if (leftButtonVolumeDown || leftButtonVolumeUp) {
					controllerEntity.setLeftButtonFlags(3);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
				}

				if (hbController.getButtonState(HbTool.ButtonNum.click)) {
					controllerEntity.setLeftButtonFlags(5);
				}
				// The trigger flag is set only for event value 1. The raw event value is stored as
				// the trigger value without scaling.
				int triggerValue = hbController.getTrigerKeyEvent();
				if (triggerValue == 1){
					controllerEntity.setLeftButtonFlags(1);
				}
				controllerEntity.setLeftTriggerValue(triggerValue);

				if (hbController.getButtonState(HbTool.ButtonNum.home)){
					controllerEntity.setLeftButtonFlags(4);
				}

				// Element 1 is used as X and element 0 as Y. Raw 0..255 maps to -1..1; for example
				// 0 gives -1, 255 gives 1 and 127.5 gives 0.
				float touchPadRangeX = hbController.getTouchPosition()[1];
				float touchPadRangeY = hbController.getTouchPosition()[0];
				float touchPadRangeX01 = touchPadRangeX / 255;
				float touchPadRangeY01 = touchPadRangeY / 255;
				float touchPadAxisX = touchPadRangeX01 * 2 - 1;
				float touchPadAxisY = touchPadRangeY01 * 2 - 1;

				controllerEntity.setLeftTouchpadAxisX(touchPadAxisX);
				controllerEntity.setLeftTouchpadAxisY(touchPadAxisY);

				// The touch flag needs both axes to differ from -1, so a raw 0 on either axis
				// counts as no touch.
				if (-1 != touchPadAxisX && -1 != touchPadAxisY) {
					controllerEntity.setLeftButtonFlags(6);
				}
				// The level is scaled by 25, so a level of 3 is reported as 75.
				controllerEntity.setLeftBatteryPercentRemaining(hbController.getBattaryLevel() * 25);
			}
		}
	}

	/**
	 * Reads the sub controller into the left fields and the main controller into the right fields.
	 * The latest sensor data is pushed to the manager first.
	 */
	private void updateCvControllers() {
		// Passed to getDataPredict as the prediction time for both controllers.
		float predictTime = 20.0F;
		if (null != controllerManager) {
			controllerManager.updateControllerData(PicovrSDK.GetMainSensor());

			//获取右手柄对象
			CVController mRightCVController = controllerManager.getMainController();
			//获取左手柄对象
			CVController mLeftCVController = controllerManager.getSubController();

			//若左手柄已连接
			if (mLeftCVController.getConnectState() == 1) {
				float[] controllerData = mLeftCVController.getDataPredict(predictTime);
				// The pose is taken only when 7 floats come back: four for orientation, then three
				// for position. Otherwise the previous pose stays.
				if (null != controllerData && controllerData.length == 7) {
					controllerEntity.setLeftRotX(controllerData[0]);//orientation
					controllerEntity.setLeftRotY(controllerData[1]);
					controllerEntity.setLeftRotZ(controllerData[2]);
					controllerEntity.setLeftRotW(controllerData[3]);

					controllerEntity.setLeftPosX(controllerData[4]);//position
					controllerEntity.setLeftPosY(controllerData[5]);
					// The Z position is negated before it is stored.
					controllerEntity.setLeftPosZ(-controllerData[6]);
				}

				//获取左手柄按钮
				controllerEntity.clearLeftButtonFlags();
				if (mLeftCVController.getButtonState(ButtonNum.app)) {
					controllerEntity.setLeftButtonFlags(2);
				}

				boolean leftButtonVolumeDown = mLeftCVController.getButtonState(ButtonNum.volumeDown);
				boolean leftButtonVolumeUp = mLeftCVController.getButtonState(ButtonNum.volumeUp);

				if (leftButtonVolumeDown || leftButtonVolumeUp) {
					controllerEntity.setLeftButtonFlags(3);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
				}

				if (mLeftCVController.getButtonState(ButtonNum.click)) {
					controllerEntity.setLeftButtonFlags(5);
				}

				// Any trigger reading from 1 to 255 sets the flag. The value is normalized, so 128
				// becomes about 0.502.
				if (mLeftCVController.getTriggerNum() > 0 && mLeftCVController.getTriggerNum() <= 255) {
					controllerEntity.setLeftButtonFlags(1);
				}
				controllerEntity.setLeftTriggerValue((float)mLeftCVController.getTriggerNum() / 255);

				if (mLeftCVController.getButtonState(ButtonNum.home)) {
					controllerEntity.setLeftButtonFlags(4);
				}

				float touchPadRangeX = mLeftCVController.getTouchPad()[1];
				float touchPadRangeY = mLeftCVController.getTouchPad()[0];
				float touchPadRangeX01 = touchPadRangeX / 255;
				float touchPadRangeY01 = touchPadRangeY / 255;
				float touchPadAxisX = touchPadRangeX01 * 2 - 1;
				float touchPadAxisY = touchPadRangeY01 * 2 - 1;

				controllerEntity.setLeftTouchpadAxisX(touchPadAxisX);
				controllerEntity.setLeftTouchpadAxisY(touchPadAxisY);

				if (-1 != touchPadAxisX && -1 != touchPadAxisY) {
					controllerEntity.setLeftButtonFlags(6);
				}

				// On "neo 2" and "neo 3" models the level is passed through unchanged. Other
				// models multiply it by 10, so 5 becomes 50.
				if (Build.MODEL.toLowerCase().contains("neo 2") || Build.MODEL.toLowerCase().contains("neo 3")) {
					controllerEntity.setLeftBatteryPercentRemaining(mLeftCVController.getBatteryLevel());
				} else {
					controllerEntity.setLeftBatteryPercentRemaining((int) (mLeftCVController.getBatteryLevel() * 10.0F));
				}

				// Flags 7 to 9 carry the grip button and the AX and BY buttons for the left hand.
				if (mLeftCVController.getButtonState(ButtonNum.buttonLG)) {
					controllerEntity.setLeftButtonFlags(7);
				}
				if (mLeftCVController.getButtonState(ButtonNum.buttonAX)) {
					controllerEntity.setLeftButtonFlags(8);
				}
				if (mLeftCVController.getButtonState(ButtonNum.buttonBY)) {
					controllerEntity.setLeftButtonFlags(9);
				}
			}

			//若右手柄已连接
			if (mRightCVController.getConnectState() == 1) {
				// Same handling as the left controller, written into the right-hand fields.
				float[] controllerData = mRightCVController.getDataPredict(predictTime);
				if (null != controllerData && controllerData.length == 7) {
					controllerEntity.setRightRotX(controllerData[0]);//orientation
					controllerEntity.setRightRotY(controllerData[1]);
					controllerEntity.setRightRotZ(controllerData[2]);
					controllerEntity.setRightRotW(controllerData[3]);

					controllerEntity.setRightPosX(controllerData[4]);//position
					controllerEntity.setRightPosY(controllerData[5]);
					controllerEntity.setRightPosZ(-controllerData[6]);
				}

				//获取右手柄按钮
				controllerEntity.clearRightButtonFlags();
				if (mRightCVController.getButtonState(ButtonNum.app)) {
					controllerEntity.setRightButtonFlags(2);
				}

				boolean rightButtonVolumeDown = mRightCVController.getButtonState(ButtonNum.volumeDown);
				boolean rightButtonVolumeUp = mRightCVController.getButtonState(ButtonNum.volumeUp);

				if (rightButtonVolumeDown || rightButtonVolumeUp) {
					controllerEntity.setRightButtonFlags(3);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
				}

				if (mRightCVController.getButtonState(ButtonNum.click)) {
					controllerEntity.setRightButtonFlags(5);
				}

				if (mRightCVController.getTriggerNum() > 0 && mRightCVController.getTriggerNum() <= 255) {
					controllerEntity.setRightButtonFlags(1);
				}
				controllerEntity.setRightTriggerValue((float) mRightCVController.getTriggerNum() / 255);

				if (mRightCVController.getButtonState(ButtonNum.home)) {
					controllerEntity.setRightButtonFlags(4);
				}

				float touchPadRangeX = mRightCVController.getTouchPad()[1];
				float touchPadRangeY = mRightCVController.getTouchPad()[0];
				float touchPadRangeX01 = touchPadRangeX / 255;
				float touchPadRangeY01 = touchPadRangeY / 255;
				float touchPadAxisX = touchPadRangeX01 * 2 - 1;
				float touchPadAxisY = touchPadRangeY01 * 2 - 1;
				controllerEntity.setRightTouchpadAxisX(touchPadAxisX);
				controllerEntity.setRightTouchpadAxisY(touchPadAxisY);

				if (-1 != touchPadAxisX && -1 != touchPadAxisY) {
					controllerEntity.setRightButtonFlags(6);
				}

				if (Build.MODEL.toLowerCase().contains("neo 2") || Build.MODEL.toLowerCase().contains("neo 3")) {
					controllerEntity.setRightBatteryPercentRemaining(mRightCVController.getBatteryLevel());
				} else {
					controllerEntity.setRightBatteryPercentRemaining((int) (mRightCVController.getBatteryLevel() * 10.0F));
				}

				// The right grip uses buttonRG, while the left grip uses buttonLG.
				if (mRightCVController.getButtonState(ButtonNum.buttonRG)) {
					controllerEntity.setRightButtonFlags(7);
				}
				if (mRightCVController.getButtonState(ButtonNum.buttonAX)) {
					controllerEntity.setRightButtonFlags(8);
				}
				if (mRightCVController.getButtonState(ButtonNum.buttonBY)) {
					controllerEntity.setRightButtonFlags(9);
				}
			}
		}
	}

	public void unbindControllers() {
		// Only the CV path binds a service, so only Neo models unbind.
		if (isNeo && null != controllerManager) {
			controllerManager.unbindService();
		}
	}

	public void setServer(String ip, int port) {
		this.serverAddress = ip;
		this.serverPort = port;
	}

	/**
	 * setServer must be called before this, because the thread reads serverAddress and serverPort
	 * when it reaches runLoop.
	 */
	public boolean start(boolean is72Hz, DeviceDescriptor deviceDescriptor) {
		// The first refresh rate sets the ControllerProvider frequency.
		float freq = deviceDescriptor.mRefreshRates[0];
		sensorSource = new ControllerProvider(freq, isNeo);
		sensorSource.setListener(this);
		this.deviceDescriptor = deviceDescriptor;
		sensorSource.attach(context);
		super.startThread();
		synchronized (this) {
			// An interrupt is only logged and the wait resumes. start returns only after the
			// thread sets one of the two flags.
			while (!initialized && !initFailed) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					Log.e(logTag, "exception", e);
				}
			}
		}

		if (!this.initFailed) {
			sensorSource.start();
		}

		return !this.initFailed;
	}

	@Override
	public void stopAndWait() {
		// Sensor input stops first, then the native side is interrupted, and then the base class
		// stops the thread.
		sensorSource.stop();
		interruptNative();
		super.stopAndWait();
	}

	@Override
	public void onThreadRun() {
		try {
			checkOutDirectConnection(context);

			String brand = UdpReceiverThread.getDeviceBrand();
			int freq = deviceDescriptor.mRefreshRates[0];
			String deviceId = SerialNumberHelper.getSerialNumber(context);
			int renderWidth = deviceDescriptor.mRenderWidth;
			int renderHeight = deviceDescriptor.mRenderHeight;
			float[] displayFov = deviceDescriptor.mFov;
			int deviceType = deviceDescriptor.mDeviceType;
			Class codecClass = NAL.class;

			// A result of 0 means success. Any other value is logged as a socket error.
			int initResult = initManager(brand,
					freq, deviceId,
					renderWidth, renderHeight, displayFov,
					deviceType, codecClass);
			// Waiters in start are woken on both success and failure; otherwise start would
			// block forever.
			if (0 == initResult) {
				synchronized (this) {
					this.initialized = true;
					this.notifyAll();
				}
				synchronized (lock) {
					Log.d(logTag, "waiting for gpu info");
				}
				Log.v(logTag, "PicoVRUdpReceiverThread initialized.");
			} else {
				Log.i(logTag, "Error on initializing socket. Code=" + initResult + ".");
				synchronized (this) {
					this.initFailed = true;
					this.notifyAll();
				}
				return;
			}

			// This call blocks for the life of the connection, using the address stored by
			// setServer.
			runLoop(this.serverAddress, this.serverPort);

		} finally {
			// This also runs on the failure return above, so the callback and socket close always
			// happen. The "stopped" log below is reached only after runLoop returns.
			callback.onReceiverStopped(this.getServerAddress(), this.getServerPort());
			closeSocket();
		}
		Log.v(logTag, "PicoVRUdpReceiverThread stopped.");
	}

	@Override
	public void sendTrackingData() {
		// The manager is fetched on every call until the provider returns one. While it is still
		// null, the update methods leave controllerEntity unchanged.
		if (isNeo) {
			if (null == controllerManager) {
				controllerManager = sensorSource.getCvControllerManager();
			}
			if (hasConnection()) {
				updateCvControllers();
				// The entity must be filled before this fetch, and the long-press check reads the
				// flags set just now.
				nativeContext.fetchTrackingInfo(this.getPointer(), controllerEntity);
				checkHomeLongPress();
			}
		} else {
			if (null == hbManager) {
				hbManager = sensorSource.getHbManager();
			}
			if (hasConnection()) {
				updateHbController();
				nativeContext.fetchTrackingInfo(this.getPointer(), controllerEntity);
				checkHomeLongPress();

			}
		}
	}

	public boolean hasConnection() {
		return isConnected();
	}

	public String getDeviceModel() {
		return null;
	}

	/**
	 * Called for native-side events. Each one only logs and forwards to the callback given at
	 * construction.
	 */
	public void onConnected(int width, int height,
					 int codec, int frameQueueSize)  {
		Log.v(logTag, "Cloud VR\u00a0Native.");
		callback.onConnected(width, height, codec, frameQueueSize);
	}

	public void onDisconnected() {
		Log.v(logTag, "onDisconnected is called.");
		callback.onDisconnect();
	}

	public void onChangeSettings(int enableTestMode, int suspend, int frameQueueSize) {
		callback.onChangeSettings(enableTestMode, suspend, frameQueueSize);
	}

	/**
	 * Haptics are forwarded unchanged. The receiver of the callback decides how to vibrate.
	 */
	public void onHapticsFeedback(long startTime, float amplitude, float duration, float frequency, boolean hand) {
		callback.onHaptics(startTime, amplitude, duration, frequency, hand);
	}
}
