/*
 * Keeps six skybox faces in memory, redraws the front face with the device ID, the app version and
 * a status icon, mirrors it, and uploads all six faces as one cube map texture. The front image is
 * decoded twice: once as the face that each update replaces, and once as the untouched background
 * that every redraw starts from. updateFromResult and showStatus skip the redraw while the status
 * equals the last one drawn, but updateStatus always redraws. The device ID, the version and the
 * texture id must be set before the first update.
 */
package mlab.android.cloudvrconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import mlab.android.cloudvrconnect.util.GlCubeMapHelper;
import mlab.android.cloudvrconnect.util.HttpsController;

/*
 * Draws the device info and the connection status onto the front face of the skybox
 * and uploads the six faces as a cube map texture:
 *  GlCubeMapHelper.uploadCubeMapTexture(context, skyboxFaces, textureId);
 */

public class StatusRenderer {

    /**
     * Index 5 is the front image, which loadBitmaps also decodes as the background and which
     * updateStatus replaces.
     */
    private static final int[] skyboxResIds    = new int[] { R.drawable.right, R.drawable.left,
            R.drawable.top, R.drawable.bottom, R.drawable.back, R.drawable.front };

    /** Icons indexed by status: connecting, connected, failed. */
    private static final int[] statusIconResIds
            = new int[] {R.drawable.connect_ing,
        R.drawable.connect_succeed,
        R.drawable.connect_failed};



    /**
     * inScaled is cleared in loadBitmaps, so every decode keeps the image's pixel size instead of
     * scaling it for screen density.
     */
    private BitmapFactory.Options decodeOptions;


    private Bitmap[] skyboxFaces;
    private int textureId;


    private String         appVersionText;
    private String         deviceIdText;

    private Bitmap         background;
    private Paint          paint;


    private Matrix         flipMatrix;
    private Context        context;

    /**
     * -1 matches no status, so the first updateFromResult call always draws.
     */
    private int lastStatus = -1;

    public StatusRenderer(Context context) {
        this.context = context;
        GlCubeMapHelper.detectGlEsVersion(context);
        initialize();

    }

    private void loadBitmaps() {
        int i;

        decodeOptions.inScaled = false;

        for (i = 0; i < skyboxResIds.length; ++i) {
            skyboxFaces[i] = BitmapFactory.decodeResource(context.getResources(),
                    skyboxResIds[i],
                    decodeOptions);
        }
        // Background onto which the status is drawn
        background = BitmapFactory.decodeResource(context.getResources(),
                skyboxResIds[5],
                decodeOptions);
    }

    private void initialize() {
        skyboxFaces = new Bitmap[6];
        decodeOptions = new BitmapFactory.Options();
        loadBitmaps();

        paint = new Paint();
        paint.setTextSize(18);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);


        // Horizontal mirror for the rendered face
        flipMatrix = new Matrix();
        // Scaling x by -1 mirrors the redrawn front face left to right when updateStatus copies
        // it.
        flipMatrix.postScale(-1, 1);
    }

    private void drawInfoText(Canvas canvas) {
        // Draw version info
        Rect r = new Rect();
        canvas.getClipBounds(r);

        int cHeight = r.height();
        int cWidth = r.width();

        // On a 1024 by 1024 face the text's right edge is at 737.28 and the first baseline is at
        // 319.488; the version line goes 2.8% lower, at 348.16.
        float x = cWidth * 0.720f;

        float y = cHeight * 0.312f;

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        canvas.drawText(deviceIdText, x, y, paint);
        y += cHeight * 0.028f;
        canvas.drawText(appVersionText, x, y, paint);
    }

    private void drawStatus(Canvas canvas, int status, String errMsg) {
        int startY;

        Rect r = new Rect();
        canvas.getClipBounds(r);
        int cHeight = r.height();
        int cWidth = r.width();
        // Integer math: a face 1024 pixels high gives 3072 / 5 = 614, the top edge of the icon.
        startY = cHeight * 3/5;

        int centerX = cWidth / 2;

        Bitmap bmp;

        // The status is used as an index here, so only 0, 1 and 2 are valid.
        bmp = BitmapFactory.decodeResource(context.getResources(), statusIconResIds[status],
                decodeOptions);

        canvas.drawBitmap(bmp,
                null,
                new Rect(centerX - bmp.getWidth() / 2,
                         startY,
                         centerX + bmp.getWidth() / 2,
                         startY+bmp.getHeight()),
                null);

        // Error message below the icon when the connection failed
        float textStartY = (r.height() * 3 / 5 + bmp.getHeight()) + r.height() * 0.020f;
        // The text position already includes the icon height, so the icon can be freed first; with
        // a 100 pixel icon on a 1024 face the first line is at 614 + 100 + 20.48 = 734.48.
        bmp.recycle();
        if (status == 2 && !TextUtils.isEmpty(errMsg)) {
            String[] errTexts = errMsg.split("\n");

            // Draw error message
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setARGB(0xFF, 0xFF, 0x00, 0x00);

            for (String text : errTexts) {
                canvas.drawText(text, centerX, textStartY, paint);
                // Lines are 4% of the height apart, which is 40.96 pixels on a 1024 face.
                textStartY += r.height() * 0.040f;
            }
        }
    }


    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setAppVersion(String appVersionName) {

        appVersionText = appVersionName;
    }

    public void setDeviceId(String id) {
        deviceIdText = "Device ID : " + id;
    }

    public void updateStatus(int status, String errMsg) {
        lastStatus = status;
        Bitmap cloudBackgroundImage = Bitmap.createBitmap(
                background.getWidth(),
                background.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cloudBackgroundImage);

        // Draw background
        canvas.drawBitmap(background,
                null,
                new Rect(0, 0, background.getWidth(), background.getHeight()),
                null);

        drawInfoText(canvas);
        drawStatus(canvas, status, errMsg);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        // The old face is freed only after the new image has been drawn; the mirrored copy takes
        // its slot, and the unmirrored canvas bitmap is freed after it.
        skyboxFaces[5].recycle();
        skyboxFaces[5] = Bitmap.createBitmap(cloudBackgroundImage,
                0, 0,
                cloudBackgroundImage.getWidth(),
                cloudBackgroundImage.getHeight(),
                flipMatrix, true);
        cloudBackgroundImage.recycle();

        // 它会加载为skybox， 是上传到GLES进行渲染的入口
        GlCubeMapHelper.uploadCubeMapTexture(context, skyboxFaces, textureId);

    }

    public void updateFromResult(int status, int infoCode, HttpsController.ErrorResult errorResult) {

        // Only the status is compared, so a different error message with the same status is not
        // drawn.
        if (status == lastStatus) {
            // 避免不断地刷新界面
            return;
        }

        if (errorResult == null) {
            updateStatus(status, null);

        }else {

            String errMsg = errorResult.getDisplayMessage(context);
            updateStatus(status, errMsg);
            // The face shows the display message, while the optional global error callback gets
            // the error code and the localized message.
            if (null != IntentCVR.getErrCallback()) {
                IntentCVR.getErrCallback().onErrMessage(errorResult.errorCode, errorResult.getLocalizedMessage(context));
            }
        }

    }

    public void showStatus(int status) {
        updateFromResult(status, 0, null);
    }

}
