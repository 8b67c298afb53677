/*
 * Robolectric test that the details screen shows the format and text it was started with, each
 * under a label prefix. It also checks that the first menu item copies the text to the clipboard
 * and confirms this with a toast.
 */
package com.obmeren.activities;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cam.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import utils.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRBarDetailsActivityTest {
    @Test
    public void showsFormatAndTextAndCopiesTheText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRBarDetailsActivity.class)
                .putExtra(AppConstants.EXTRA_RESULT_FORMAT, "EAN_13")
                .putExtra(AppConstants.EXTRA_RESULT_TEXT, "4006381333931");
        QRBarDetailsActivity activity = Robolectric.buildActivity(QRBarDetailsActivity.class, intent).setup().get();

        assertEquals("Format: EAN_13", ((TextView) activity.findViewById(R.id.scanCodeTypeTV)).getText().toString());
        assertEquals("Data: 4006381333931", ((TextView) activity.findViewById(R.id.scanResultTV)).getText().toString());

        // Item 0 is expected to be the copy action; the clipboard's primary clip must then hold
        // the bare text without the "Data: " prefix.
        shadowOf(activity).clickMenuItem(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4006381333931", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.data_copied), ShadowToast.getTextOfLatestToast());
    }
}
