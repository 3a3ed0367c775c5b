/*
 * Maps controller button numbers to bits of a mask and names the two states of the home long
 * press.
 */
package mlab.android.cloudvrconnect.picovr;

public class InputConstants {

    /**
     * Button bits of ControllerEntity, and the states of the home long press.
     */
    public static class ButtonMask {
        public static final int IDLE = 0;
        public static final int LONG_PRESSED = 1;

        /**
         * One bit per button number, so the masks of several buttons OR together.
         */
        public static int maskOf(int buttonNum) {
            // maskOf(0) is 1 and maskOf(1) is 2, and the two OR to 3; Java keeps only the low five
            // bits of the shift count, so 32 gives 1 again.
            return 1 << buttonNum;
        }
    }
}
