/*
 * Launches an app activity under Robolectric as a device would and reports what it shows. The
 * single test grants the manifest's requested permissions, creates its content providers and
 * builds the start intent from system properties. It hands that intent to launch, which builds the
 * activity through setup and then drains the main looper for about a second. After answering a
 * launcher dialog and following up to five screens that finish and start another, it walks the
 * view tree with print and renders the decor view to a PNG. resolve maps a short activity name to
 * its manifest entry, and activityClass turns an intent's component into a class to build.
 */
package com.cam.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the manifest's launcher activity, or the
 * activity named by -Dactivity (simple or full class name), on a device where the user allows the
 * permissions that the manifest asks for, with the manifest's content providers created. A dialog
 * that the launcher shows (the first start's consent form) is answered with its first choice.
 * Activities that the screen starts while finishing are followed. Prints what the screen shows and
 * saves target/screen-NAME.png. String extras come from -Dextra.KEY=VALUE.
 * Run: mvn test -Dtest=StartApp [-Dactivity=SettingsActivity] [-Dextra.KEY=VALUE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage"); // the device's shared storage
        // One lookup fetches both the requested permissions and the declared providers, which the
        // next two steps use.
        PackageInfo manifest = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        // Grants every requested permission at once, as a user who allows all of them would,
        // before any activity code runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(manifest.requestedPermissions);
        // Android creates the content providers that the manifest declares as the app's process starts.
        for (ProviderInfo provider : manifest.providers) {
            // Acquiring a client makes the resolver create the provider for that authority; the
            // client itself is not kept.
            context.getContentResolver().acquireContentProviderClient(provider.authority);
        }
        // An empty value means no -Dactivity was given, which selects the launcher intent here and
        // enables the dialog answering below.
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, resolve(context, name));
        for (String key : System.getProperties().stringPropertyNames()) {
            // Each -Dextra.KEY=VALUE becomes a string extra named KEY; substring(6) drops the six
            // characters of "extra.", so -Dextra.mode=dark gives the extra mode with the value
            // dark.
            if (key.startsWith("extra.")) intent.putExtra(key.substring(6), System.getProperty(key));
        }
        Activity activity = launch(intent);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a launcher run answers a dialog, and only an AlertDialog that is still showing; a
        // dialog on a named activity is left as it is.
        if (name.isEmpty() && dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog on " + activity.getClass().getName() + ", answered with its first choice:");
            print(dialog.getWindow().getDecorView());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main thread, such as finishing or starting a
            // screen, so the finishing check below sees its effect.
            ShadowLooper.idleMainLooper();
        }
        // Follows screens that finish and start another, at most five hops so a loop of screens
        // cannot run forever; it stops early when a finishing screen started nothing.
        for (int hops = 0; hops < 5 && activity.isFinishing(); hops++) {
            // Taking the next started intent removes it from the queue, so each hop reads only
            // what the latest screen started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            activity = launch(next);
        }
        View root = activity.getWindow().getDecorView();
        // Uses the support action bar's title when the activity has that bar, since that is the
        // title the screen shows; otherwise it uses the activity's own title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + title);
        print(root);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Prints a dialog only if it is still up and owned by the final screen, so a dialog from
        // an earlier hop is not reported as part of this one.
        if (shown != null && shown.isShowing() && shown.getOwnerActivity() == activity) {
            System.out.println("Dialog:");
            print(shown.getWindow().getDecorView());
        }
        // createBitmap rejects a zero width or height and the decor view may have no size, so each
        // side is at least one pixel; a 0 x 0 root gives a 1 x 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the file is named after the final
        // screen's simple class name.
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * setup takes the activity through create, start, resume and visible; the loop then idles the
     * main looper a hundred times with 10 ms sleeps, about a second, so results posted from other
     * threads reach the screen before it is read.
     */
    private static Activity launch(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        for (int i = 0; i < 100; i++) { // let background loads finish, as a device would
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so callers need not declare it.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Matches the name against the manifest's activities, either whole or as the part after the
     * last dot, and returns the first match; SettingsActivity matches a.b.SettingsActivity but not
     * a.b.MySettingsActivity.
     */
    private static String resolve(Context context, String name) throws PackageManager.NameNotFoundException {
        for (ActivityInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(name) || info.name.endsWith("." + name)) return info.name;
        }
        throw new IllegalArgumentException("No activity " + name + " in the manifest");
    }

    /**
     * Prints the visible view tree depth-first; a hidden view returns before its children are
     * reached, so its whole subtree is skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A CompoundButton is a Button and a Button is a TextView, so the most specific test comes
        // first; a checked box prints as "[x] " and its label, and an empty TextView prints
        // nothing.
        if (view instanceof CompoundButton) {
            System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
        } else if (view instanceof Button) {
            System.out.println("Button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
