package mlab.android.cloudvrconnect;

import mlab.android.cloudvrconnect.picovr.InputConstants.ButtonMask;

/**
 * Holds one snapshot of both controllers. Every setter stores its argument unchanged, with no
 * range check or clamping, and every field reads 0 until its setter runs.
 */
public class ControllerEntity {

    /*******************Left**************/

    float    leftPosX;        //!< Left joystick position X
    float    leftPosY;        //!< Left joystick position Y
    float    leftPosZ;        //!< Left joystick position Z

    /**
     * Rotation is kept as four separate components. Write all four for one sample, or the stored
     * pose mixes values from two samples.
     */
    float    leftRotX;        //!< Left joystick rotation X
    float    leftRotY;        //!< Left joystick rotation Y
    float    leftRotZ;        //!< Left joystick rotation Z
    float    leftRotW;        //!< Left joystick rotation W

    /**
     * Angular and translational velocities are three plain floats each. This class defines no
     * units.
     */
    float    leftVecAngularVelocityX;        //!< Left angular velocity around X axis
    float    leftVecAngularVelocityY;        //!< Left angular velocity around Y axis
    float    leftVecAngularVelocityZ;        //!< Left angular velocity around Z axis
    float    leftVecVelocityX;               //!< Left translational velocity X
    float    leftVecVelocityY;               //!< Left translational velocity Y
    float    leftVecVelocityZ;               //!< Left translational velocity Z


    /*******************Right**************/

    float    rightPosX;        //!< Right joystick position X
    float    rightPosY;        //!< Right joystick position Y
    float    rightPosZ;        //!< Right joystick position Z

    float    rightRotX;        //!< Right joystick rotation X
    float    rightRotY;        //!< Right joystick rotation Y
    float    rightRotZ;        //!< Right joystick rotation Z
    float    rightRotW;        //!< Right joystick rotation W

    float    rightVecAngularVelocityX;		//!< Right angular velocity around X axis
    float    rightVecAngularVelocityY;		//!< Right angular velocity around Y axis
    float    rightVecAngularVelocityZ;		//!< Right angular velocity around Z axis
    float    rightVecVelocityX;              //!< Right translational velocity X
    float    rightVecVelocityY;              //!< Right translational velocity Y
    float    rightVecVelocityZ;              //!< Right translational velocity Z


    /*******************data************/

    float  leftTouchpadAxisX;
    float  leftTouchpadAxisY;


    float  rightTouchpadAxisX;
    float  rightTouchpadAxisY;

    /**
     * Touch state is kept as a raw int, exactly as passed in.
     */
    int leftTouches;
    int rightTouches;

    /**
     * Not limited to 0–100 here. Out-of-range or negative values are stored as given.
     */
    int leftBatteryPercentRemaining;
    int rightBatteryPercentRemaining;

    public void setLeftTouches(int leftTouches) {
        this.leftTouches = leftTouches;
    }

    public void setRightTouches(int rightTouches) {
        this.rightTouches = rightTouches;
    }

    /**
     * Touchpad axes are stored as given. No range is enforced by this class.
     */
    public void setLeftTouchpadAxisX(float leftTouchpadAxisX) {
        this.leftTouchpadAxisX = leftTouchpadAxisX;
    }
    public void setLeftTouchpadAxisY(float leftTouchpadAxisY) {
        this.leftTouchpadAxisY = leftTouchpadAxisY;
    }
    public void setRightTouchpadAxisX(float rightTouchpadAxisX) {
        this.rightTouchpadAxisX = rightTouchpadAxisX;
    }
    public void setRightTouchpadAxisY(float rightTouchpadAxisY) {
        this.rightTouchpadAxisY = rightTouchpadAxisY;
    }

    /*******************end**********/

    public void setLeftBatteryPercentRemaining(int leftBatteryPercentRemaining) {
        this.leftBatteryPercentRemaining = leftBatteryPercentRemaining;
    }

    public void setRightBatteryPercentRemaining(int rightBatteryPercentRemaining) {
        this.rightBatteryPercentRemaining = rightBatteryPercentRemaining;
    }

    /**
     * Clear before setting the bits for a new sample. The set methods only OR bits in, so without
     * a clear a released button stays set.
     */
    public void clearLeftButtonFlags() {
        leftButtons = 0;
    }

    public void clearRightButtonFlags() {
        rightButtons = 0;
    }

    /**
     * Setting the same button twice changes nothing. Setting a and then b leaves maskOf(a) |
     * maskOf(b).
     */
    public void setLeftButtonFlags(int buttonNum) {
        leftButtons |= ButtonMask.maskOf(buttonNum);
    }

    public void setRightButtonFlags(int buttonNum) {
        rightButtons |= ButtonMask.maskOf(buttonNum);
    }

    public void setLeftPosX(float leftPosX) {
        this.leftPosX = leftPosX;
    }

    public void setLeftPosY(float leftPosY) {
        this.leftPosY = leftPosY;
    }

    public void setLeftPosZ(float leftPosZ) {
        this.leftPosZ = leftPosZ;
    }

    public void setLeftRotX(float leftRotX) {
        this.leftRotX = leftRotX;
    }

    public void setLeftRotY(float leftRotY) {
        this.leftRotY = leftRotY;
    }

    public void setLeftRotZ(float leftRotZ) {
        this.leftRotZ = leftRotZ;
    }

    public void setLeftRotW(float leftRotW) {
        this.leftRotW = leftRotW;
    }

    public void setLeftVecAngularVelocityX(float leftVecAngularVelocityX) {
        this.leftVecAngularVelocityX = leftVecAngularVelocityX;
    }

    public void setLeftVecAngularVelocityY(float leftVecAngularVelocityY) {
        this.leftVecAngularVelocityY = leftVecAngularVelocityY;
    }

    public void setLeftVecAngularVelocityZ(float leftVecAngularVelocityZ) {
        this.leftVecAngularVelocityZ = leftVecAngularVelocityZ;
    }

    public void setLeftVecVelocityX(float leftVecVelocityX) {
        this.leftVecVelocityX = leftVecVelocityX;
    }

    public void setLeftVecVelocityY(float leftVecVelocityY) {
        this.leftVecVelocityY = leftVecVelocityY;
    }

    public void setLeftVecVelocityZ(float leftVecVelocityZ) {
        this.leftVecVelocityZ = leftVecVelocityZ;
    }

    public void setRightPosX(float rightPosX) {
        this.rightPosX = rightPosX;
    }

    public void setRightPosY(float rightPosY) {
        this.rightPosY = rightPosY;
    }

    public void setRightPosZ(float rightPosZ) {
        this.rightPosZ = rightPosZ;
    }

    public void setRightRotX(float rightRotX) {
        this.rightRotX = rightRotX;
    }

    public void setRightRotY(float rightRotY) {
        this.rightRotY = rightRotY;
    }

    public void setRightRotZ(float rightRotZ) {
        this.rightRotZ = rightRotZ;
    }

    public void setRightRotW(float rightRotW) {
        this.rightRotW = rightRotW;
    }

    public void setRightVecAngularVelocityX(float rightVecAngularVelocityX) {
        this.rightVecAngularVelocityX = rightVecAngularVelocityX;
    }

    public void setRightVecAngularVelocityY(float rightVecAngularVelocityY) {
        this.rightVecAngularVelocityY = rightVecAngularVelocityY;
    }

    public void setRightVecAngularVelocityZ(float rightVecAngularVelocityZ) {
        this.rightVecAngularVelocityZ = rightVecAngularVelocityZ;
    }

    public void setRightVecVelocityX(float rightVecVelocityX) {
        this.rightVecVelocityX = rightVecVelocityX;
    }

    public void setRightVecVelocityY(float rightVecVelocityY) {
        this.rightVecVelocityY = rightVecVelocityY;
    }

    public void setRightVecVelocityZ(float rightVecVelocityZ) {
        this.rightVecVelocityZ = rightVecVelocityZ;
    }

    //button
    public int    rightButtons;        //!< Button input for right remote
    /**
     * Both fields hold OR-ed ButtonMask bits.
     */
    public int    leftButtons;                //!< Button input for left remote

    /**
     * Trigger values are stored as given, without clamping.
     */
    float    leftTriggerValue;        //!< Left trigger value
    float    rightTriggerValue;       //!< Right trigger value

    public void setLeftTriggerValue(float leftTriggerValue) {
        this.leftTriggerValue = leftTriggerValue;
    }

    public void setRightTriggerValue(float rightTriggerValue) {
        this.rightTriggerValue = rightTriggerValue;
    }
}
