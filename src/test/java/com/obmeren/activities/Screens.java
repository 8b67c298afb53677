/*
 * Helpers shared by the screen tests, all working on the Robolectric application. startHome clears
 * the external media dir and starts the home screen, which is expected to create exactly one
 * folder there, as folder() checks. waitFor, holdBackground and backgroundDone control timing by
 * idling the main looper and queuing tasks on AsyncTask's serial executor. Other helpers write
 * sample JPEG and PDF files, pick toolbar items, answer dialogs, and check view and send intents
 * against the app's FileProvider authority.
 */
package com.obmeren.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.cam.scanner.R;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: the app folder the home screen makes, scans and PDFs, waiting. */
public final class Screens {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the home screen with the camera allowed, as a first start does; it makes the app folder. */
    static MainActivity startHome() throws Exception {
        // Clears files left by earlier tests first, so folder() finds only the folder this start
        // makes.
        wipe();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        return home;
    }

    /** Empties the media dir: it outlives a test in this JVM. */
    static void wipe() throws Exception {
        File[] dirs = app().getExternalMediaDirs();
        if (dirs.length > 0) wipe(dirs[0]);
    }

    /**
     * Depth first: children are emptied before they are deleted, so directories can go too; the
     * given dir itself is kept. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void wipe(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            wipe(child);
            child.delete();
        }
    }

    static File folder() {
        // Asserts there is exactly one folder in the media dir; none or several fail the test.
        File[] dirs = app().getExternalMediaDirs()[0].listFiles(File::isDirectory);
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Tries up to 1000 times, 10 ms apart (about 10 s), idling the main looper each round; the
        // final assert checks the condition once more so a timeout fails with the given message.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Holds the background queue until the returned latch is counted down (10 s at most). */
    public static java.util.concurrent.CountDownLatch holdBackground() {
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task holds back every
        // AsyncTask queued after it; the 10 s timeout lets the queue move on even if the latch is
        // never counted down.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        return hold;
    }

    /** Waits until the background work queued so far has run; what it posts back is left queued. */
    static void backgroundDone() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // On the serial executor this countDown runs only after every task queued before it has
        // finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    static File jpeg(File dir, String name, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The new bitmap is never drawn on, so the file holds a plain frame of the given size
            // at quality 90.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static File pdf(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(file);
        }
        // The modification time is set and asserted, so tests that depend on file dates get
        // exactly this stamp.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /** Picks the toolbar item with this title as a tap on it does. */
    static void menu(Activity activity, String title) {
        // Lets posted work run first, so the toolbar's menu is in place before its items are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares against the item's CharSequence title without needing a
            // String.
            if (title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A chooser is unwrapped to the intent it offers, so callers check the same intent with or
        // without one.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** Taps a view and lets what the tap posts run (dialog buttons post their answer). */
    static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No app answers but the store, which answers a PDF reader's page; returns that page. */
    static Uri onlyTheStoreAnswers() {
        // With activity checking on, any intent without a registered handler fails to start; only
        // the market page of a PDF reader gets one here.
        shadowOf(app()).checkActivities(true);
        Uri page = Uri.parse("market://details?id=com.adobe.reader");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = store.activityInfo.name = "store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), store);
        return page;
    }

    /** A PDF viewer is asked to show the named file, through the app's FileProvider. */
    static void assertOpensPdf(Intent view, String name) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.cam.scanner.fileProvider", view.getData().getAuthority());
        assertEquals(name, view.getData().getLastPathSegment());
        // The viewer must be granted read access to the content Uri, or it could not open the
        // file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    static void assertSends(Intent send, String type, String name) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cam.scanner.fileProvider", stream.getAuthority());
        assertEquals(name, stream.getLastPathSegment());
    }

    /** Answers the latest confirm dialog with yes or no; returns the dialog's question. */
    static String answer(boolean yes) {
        // Assumes the latest dialog is an appcompat AlertDialog with a message view; its text is
        // read before the button is tapped.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String question = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        click(dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
        return question;
    }

    static Dialog renamePrompt() throws InterruptedException {
        // Waits for a dialog that holds the commonInput field, so another dialog still showing is
        // not mistaken for the prompt.
        waitFor("rename prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.commonInput) != null);
        return ShadowDialog.getLatestDialog();
    }
}
