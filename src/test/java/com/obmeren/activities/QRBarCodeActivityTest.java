/*
 * Robolectric tests for the scanner screen, which is driven by the title it is opened with. setUp
 * fakes a back camera, the flash feature and a media player that prepares every source. The QR
 * test finds the camera the scanner view opened on its own thread by reading private fields, then
 * feeds it one synthetic NV21 frame holding a QR code. It expects the camera to be released, the
 * player to be playing and a details screen to start with format and text. The bar code test
 * checks the other format set, the flash icon toggle and the gallery button.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;

import com.cam.scanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import utils.AppConstants;
import utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRBarCodeActivityTest {
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Every media source reports a 150 ms length and no preparation delay, so the activity's
        // player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /**
     * Only the title extra is passed; the qr_code and bar_code titles lead to the different format
     * sets the two tests check.
     */
    private QRBarCodeActivity open(int titleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRBarCodeActivity.class)
                .putExtra(AppConstants.EXTRA_TITLE, RuntimeEnvironment.getApplication().getString(titleId));
        return Robolectric.buildActivity(QRBarCodeActivity.class, intent).setup().get();
    }

    /**
     * getDeclaredField does not search superclasses, so the caller names the class that declares
     * the field.
     */
    private static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The camera that the scanner view opened on its camera thread. */
    private static Camera openedCamera(ZXingScannerView view) throws Exception {
        // Polls up to 200 times, 10 ms apart (about 2 s), idling the main looper each time so work
        // posted back from the camera thread can run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // mCameraWrapper is declared in the scanner view's superclass, and the camera itself
            // sits in the wrapper's mCamera field.
            Object wrapper = field(view, view.getClass().getSuperclass(), "mCameraWrapper");
            if (wrapper != null) return (Camera) field(wrapper, wrapper.getClass(), "mCamera");
            Thread.sleep(10);
        }
        throw new AssertionError("the scanner view opened no camera");
    }

    @Test
    public void qrFrameFromCameraOpensDetailsWithFormatAndText() throws Exception {
        QRBarCodeActivity activity = open(R.string.qr_code);
        ZXingScannerView scanner = activity.findViewById(R.id.scannerView);
        assertEquals(1, scanner.getFormats().size());
        assertTrue(scanner.getFormats().contains(BarcodeFormat.QR_CODE));

        Camera camera = openedCamera(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // A 640×480 preview makes the framing rect and the synthetic frame use the same size, so a
        // code drawn at the rect's centre lands inside the decoded area.
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        Rect aim = scanner.getFramingRectInPreview(640, 480);
        // A 160 px QR code is drawn into a 640×480 NV21 frame, centred on the framing rect.
        byte[] frame = CodeImages.nv21Frame(CodeImages.qr("https://example.org/doc", 160), 640, 480, aim.centerX(), aim.centerY());
        scanner.onPreviewFrame(frame, camera);
        // Runs what the decode posts to the main thread before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(camera).isReleased());
        MediaPlayer player = (MediaPlayer) field(activity, QRBarCodeActivity.class, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRBarDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("QR_CODE", details.getStringExtra(AppConstants.EXTRA_RESULT_FORMAT));
        assertEquals("https://example.org/doc", details.getStringExtra(AppConstants.EXTRA_RESULT_TEXT));
    }

    @Test
    public void barCodeTitleScansOtherFormatsAndButtonsWork() throws Exception {
        // Written before the activity is opened, so the preference is already in place when the
        // screen starts.
        PreferenceHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_sound", false).apply();
        QRBarCodeActivity activity = open(R.string.bar_code);
        ZXingScannerView scanner = activity.findViewById(R.id.scannerView);
        assertFalse(scanner.getFormats().contains(BarcodeFormat.QR_CODE));
        assertTrue(scanner.getFormats().contains(BarcodeFormat.EAN_13));
        assertTrue(scanner.getFormats().contains(BarcodeFormat.CODE_128));

        FloatingActionButton flash = activity.findViewById(R.id.toggleFlashFAB);
        // Each click flips the flash icon: the first shows flash off, the second flash on again.
        flash.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.pickFromGalleryBtn).performClick();
        assertEquals(QRBarCodeGalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
