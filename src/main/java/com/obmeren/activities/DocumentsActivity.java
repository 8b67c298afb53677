/*
 * Lists the PDF files found in a Documents folder, lets the user search them by file name and sort
 * them by date or name, and acts on them: open, rename, share and delete from a per-row bottom
 * sheet, or share and delete several at once after drag selection with a contextual bar. LoadTask
 * scans the folder off the main thread and refills pdfPaths, and onResume starts it again each
 * time. Typing in the search box builds filteredPaths and swaps in a new adapter over it. The
 * isFiltering flag then decides which of the two lists every adapter position refers to, so each
 * open, rename, share and delete path checks it before indexing. DeleteTask removes files in the
 * background, then drops their paths from the lists on the main thread.
 */
package com.obmeren.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.cam.scanner.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obmeren.application.ScannerApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.scanner.adapters.DocumentAdapter;
import app.gallery.GalleryFragment;
import base.BaseActivity;
import cab.ContextualBar;
import listeners.ClickListener;
import listeners.SelectionActionListener;
import utils.AdsHelper;
import utils.AppConstants;
import utils.OpenCounter;
import utils.PreferenceHelper;
import utils.SpacingDecoration;

/**
 * Acts as the callback for the contextual bar, the per-row option button, drag selection and item
 * clicks. All of these report positions in whichever list the current adapter was built over.
 */
public class DocumentsActivity extends BaseActivity implements ContextualBar.Callback, SelectionActionListener, DragSelectRecyclerViewAdapter.SelectionListener, ClickListener {
    private ContextualBar cab;
    private DocumentAdapter adapter;
    private DeleteTask deleteTask;
    private LoadTask loadTask;
    private TextView noDataText;
    private ProgressBar loadingBar;
    /**
     * Full list of absolute PDF paths. It is passed to the adapter built in setupViews. LoadTask
     * and the lifecycle methods clear and refill this same object, then call notifyDataSetChanged
     * on the adapter.
     */
    private ArrayList pdfPaths = new ArrayList<>();
    /**
     * Subset of pdfPaths whose file names match the current query. While isFiltering is true,
     * every position from the adapter is an index into this list instead.
     */
    private ArrayList filteredPaths = new ArrayList<>();
    private LinearLayout adsLayout;
    private DragSelectRecyclerView recyclerView;
    /**
     * Chooses which list positions index into. The search watcher sets it true for a non-empty
     * query and back to false for an empty one.
     */
    private boolean isFiltering = false;
    /**
     * Holds one of "date_asc", "date_desc", "name_asc" or "name_desc". LoadTask and
     * onPrepareOptionsMenu compare against these exact literals, so any new value must be added in
     * both.
     */
    private String sortOrder = "date_desc";
    private EditText searchInput;
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetDialog sheetDialog;
    /**
     * Filled once by onOptionClicked with four labels. SheetAdapter uses each row index to pick an
     * icon from lightIcons or darkIcons.
     */
    private ArrayList sheetItems = new ArrayList();
    private View bottomSheetView;
    /**
     * Set by LoadTask before it scans. The rename dialog builds its target folder from this value,
     * so a rename uses the folder of the most recent load.
     */
    private String basePath = "";
    private ImageView closeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dastavej_screen);
        setupViews(savedInstanceState);
    }

    private void setupViews(Bundle savedInstanceState) {
        // Resets a static flag shared with GalleryFragment, so that screen does not see a
        // selection mode left over from here.
        GalleryFragment.actionModeActive = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.documents));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bottomSheetView = findViewById(R.id.bottom_sheet);
        searchInput = (EditText) findViewById(R.id.searchInput);
        closeIcon = (ImageView) findViewById(R.id.closeIcon);
        adsLayout = (LinearLayout) findViewById(R.id.adsLayout);
        recyclerView = (DragSelectRecyclerView) findViewById(R.id.galleryRecyclerView);
        noDataText = (TextView) findViewById(R.id.noDataFoundTextView);
        loadingBar = (ProgressBar) findViewById(R.id.dastavejPB);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SpacingDecoration(this, R.dimen.list_spacing));
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new DocumentAdapter(this, pdfPaths, this);
        // Restores the selection saved by onSaveInstanceState. Only this first adapter is
        // restored; the adapters created later by the search watcher start with no selection.
        adapter.restoreInstanceState(savedInstanceState);
        adapter.setClickListener(this);
        adapter.setItemActionListener(this);
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);
        // Restores the contextual bar when one was saved. updateActionMode creates a fresh bar
        // whenever cab is null and a selection appears.
        cab = ContextualBar.restoreState(savedInstanceState, this, this);
        // The rate prompt is shown only to non-premium users who have not rated and whose
        // OpenCounter.adCount is below 1.
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            if (OpenCounter.adCount < 1 && !OpenCounter.isRated(this)) {
                OpenCounter.showRateDialog(this);
            }
        }
        // Behavior of the sheet view embedded in the layout. showBottomSheet and onBackPressed
        // collapse it; the row options themselves appear in a separate BottomSheetDialog.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The selection is cleared before the adapter is replaced, because selected
                    // positions would point at different rows in the new list.
                    adapter.clearSelected();
                } catch (Exception e) {

                }
                if (TextUtils.isEmpty(s.toString())) {
                    isFiltering = false;
                    // A new adapter is built instead of notifying the old one, so the click,
                    // action and selection listeners must be set again on each new instance.
                    adapter = new DocumentAdapter(DocumentsActivity.this, pdfPaths, DocumentsActivity.this);
                    adapter.setClickListener(DocumentsActivity.this);
                    adapter.setItemActionListener(DocumentsActivity.this);
                    adapter.setSelectionListener(DocumentsActivity.this);
                    recyclerView.setAdapter(adapter);
                    closeIcon.setVisibility(View.GONE);
                    if (pdfPaths.size() > 0) {
                        noDataText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }

                } else {
                    isFiltering = true;
                    if (closeIcon.getVisibility() == View.GONE) {
                        closeIcon.setVisibility(View.VISIBLE);
                    }
                    // Rebuilt from scratch on every keystroke, so the result reflects only the
                    // current query.
                    filteredPaths.clear();
                    // loop through existing data, searching for matches
                    for (int i = 0; i < pdfPaths.size(); i++) {
                        String fileName = (String) pdfPaths.get(i);
                        // Only the part after the last slash is compared, case-insensitively. For
                        // "/x/Documents/Invoice.pdf" the query "VOI" matches, but "Documents" does
                        // not, because the folder part is never tested.
                        String name = fileName.substring(fileName.lastIndexOf("/") + 1);
                        if (name.toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredPaths.add((String) pdfPaths.get(i));
                        }
                    }
                    // set new data to recycler view
                    if (filteredPaths.size() > 0) {
                        // Removes repeated paths from filteredPaths in place through the iterator.
                        // The list it returns is not used here.
                        removeDuplicates(filteredPaths);
                        adapter = new DocumentAdapter(DocumentsActivity.this, filteredPaths, DocumentsActivity.this);
                        adapter.setClickListener(DocumentsActivity.this);
                        adapter.setItemActionListener(DocumentsActivity.this);
                        adapter.setSelectionListener(DocumentsActivity.this);
                        recyclerView.setAdapter(adapter);
                        noDataText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // Even with no matches, the adapter is switched to the empty
                        // filteredPaths, so adapter positions and isFiltering stay consistent.
                        adapter = new DocumentAdapter(DocumentsActivity.this, filteredPaths, DocumentsActivity.this);
                        adapter.setClickListener(DocumentsActivity.this);
                        adapter.setItemActionListener(DocumentsActivity.this);
                        adapter.setSelectionListener(DocumentsActivity.this);
                        recyclerView.setAdapter(adapter);
                        noDataText.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Clearing the text fires onTextChanged with an empty string, which resets isFiltering and
        // restores the full list.
        closeIcon.setOnClickListener((view) -> {
            clearSearch(view);
        });
        if (PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void clearSearch(View v) {
        // searchInput.setText("") runs the watcher synchronously, which installs the full-list
        // adapter, so clearSelected below acts on that new adapter.
        isFiltering = false;
        searchInput.setText("");
        adapter.clearSelected();
    }

    /**
     * These arrays are indexed by bottom-sheet row. Their order must match the strings added in
     * onOptionClicked (open, rename, share, delete) and the index checks in onSheetItemClick.
     */
    final Integer[] lightIcons = {R.drawable.ic_open, R.drawable.ic_edit, R.drawable.ic_share, R.drawable.ic_delete};
    final Integer[] darkIcons = {R.drawable.ic_open_white, R.drawable.ic_edit_white_dm, R.drawable.ic_share_dm, R.drawable.ic_delete_dm};

    /**
     * position is the document row and index is the row tapped in the sheet (0 open, 1 rename, 2
     * share, anything else delete). Each branch dismisses the dialog after starting its action.
     */
    private void onSheetItemClick(int position, AdapterView<?> adapterView, View view, int index, long rowId) {
        if (index == 0) {
            openPdf(position);
            sheetDialog.dismiss();
        } else if (index == 1) {
            if (!isFinishing()) {
                showRenameDialog(position);
            }
            sheetDialog.dismiss();
        } else if (index == 2) {
            if (!isFiltering) {
                shareSingle((String) pdfPaths.get(position));
            } else {
                shareSingle((String) filteredPaths.get(position));
            }
            sheetDialog.dismiss();
        } else {
            if (!isFinishing()) {
                // A single document is deleted through the same confirm-and-DeleteTask path as a
                // multi-selection, as a one-element array.
                confirmDelete(new Integer[]{position});
            }
            sheetDialog.dismiss();
        }
    }

    /**
     * Supplies one row per entry in sheetItems. The icon is taken from darkIcons or lightIcons at
     * the same position, so sheetItems must never hold more than four entries.
     */
    private class SheetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sheetItems.size();
        }

        @Override
        public Object getItem(int i) {
            // The click listener in showBottomSheet works from the row index alone, so item
            // objects and ids are not used.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so each row
            // reads the current theme preference.
            view = View.inflate(DocumentsActivity.this, R.layout.bottom_sheet, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.currentImage);
            TextView textView = (TextView) view.findViewById(R.id.mVideoTitle);
            textView.setText((String) sheetItems.get(position));
            // The "dark_theme" preference selects both the icon set and the text color for each
            // row.
            if (PreferenceHelper.getPrefs(DocumentsActivity.this).getBoolean("dark_theme", false)) {
                imageView.setImageResource(darkIcons[position]);
                textView.setTextColor(ContextCompat.getColor(DocumentsActivity.this, R.color.darkThemeWhiteColor));
            } else {
                imageView.setImageResource(lightIcons[position]);
                textView.setTextColor(ContextCompat.getColor(DocumentsActivity.this, R.color.bottomSheetRowColor));
            }
            return view;
        }
    }

    /**
     * Builds a new BottomSheetDialog on every call. The lambda captures the document position, so
     * the sheet acts on the row it was opened for even if the list changes later.
     */
    private void showBottomSheet(int position) {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // Collapses the sheet embedded in the layout, so only the dialog sheet is shown.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sheetDialog = new BottomSheetDialog(DocumentsActivity.this);
        View view = View.inflate(DocumentsActivity.this, R.layout.sheet, null);
        TextView textView = (TextView) view.findViewById(R.id.titleTV);
        try {
            // An out-of-range position throws inside the try, leaving the title blank instead of
            // failing the sheet.
            final String fileName = (String) (isFiltering ? filteredPaths.get(position) : pdfPaths.get(position));
            String name = fileName.substring(fileName.lastIndexOf("/") + 1);
            textView.setText(name);
        } catch (Exception e) {

        }
        ListView listView = (ListView) view.findViewById(R.id.mListViewItems);
        SheetAdapter sheetAdapter = new SheetAdapter();
        listView.setAdapter(sheetAdapter);
        sheetAdapter.notifyDataSetChanged();
        sheetDialog.setContentView(view);
        listView.setOnItemClickListener((parent,v,which,id)->{
            onSheetItemClick(position, parent, v, which, id);
        });
        sheetDialog.show();
        // Nulling the field on dismiss means sheetDialog is only non-null while a sheet is open.
        sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sheetDialog = null;
            }
        });

    }

    /**
     * targets are positions in the list active when the dialog appears. DeleteTask resolves them
     * against the list that is active when it runs.
     */
    private void confirmDelete(Integer[] targets) {
        AlertDialog.Builder builder;
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false))
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDarkTheme);
        else
            builder = new AlertDialog.Builder(this);
        // The message is the delete_mul text, then the count, then the singular or plural
        // question. For example, three targets give delete_mul + "3" + docs_ques.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.delete_mul));
        stringBuilder.append(targets.length);
        stringBuilder.append(targets.length > 1 ? getString(R.string.docs_ques) : getString(R.string.doc_ques));
        builder.setMessage(stringBuilder.toString());
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTask = new DeleteTask(targets);
                deleteTask.execute();

            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.show();
    }

    /**
     * Sends all paths in one ACTION_SEND_MULTIPLE intent, started directly without a chooser. Any
     * exception, including a missing handler, becomes a long toast.
     */
    private void shareMultiple(ArrayList paths) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/pdf");
            ArrayList imageUris = new ArrayList();

            // From Android 7 (N), file URIs cannot be passed to other apps, so content URIs are
            // built through the FileProvider authority. Older versions use plain file URIs.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                for (String filePath : (ArrayList<String>) paths) {
                    File file = new File(filePath);
                    imageUris.add(FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", file));
                }

            } else {
                for (String filePath : (ArrayList<String>) paths) {
                    imageUris.add(Uri.fromFile(new File(filePath)));
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.no_app_share), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares one PDF through a chooser, using the same Android 7 rule for content or file URIs as
     * shareMultiple.
     */
    private void shareSingle(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            Uri shareImageUri = null;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File shareImage = new File(path);
                shareImageUri = FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", shareImage);
            } else {
                shareImageUri = Uri.fromFile(new File(path));
            }
            intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        } catch (Exception ex) {
            // The toast is skipped once the activity is finishing, because it would be shown over
            // a closing screen.
            if (!isFinishing()) {
                Toast.makeText(this, getString(R.string.no_app_share), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries the Play Store "market" scheme first. If no app handles it, the same listing is opened
     * as a web URL.
     */
    private void openAdobeReaderStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * Returns only the sign of the difference, so no long-to-int cast can overflow. Times of 5000
     * and 2000 give a diff of 3000 and return 1, which sorts oldest first.
     */
    private static int compareByModified(File file1, File file2) {
        final long diff = file1.lastModified() - file2.lastModified();
        if (diff > 0)
            return 1;
        else if (diff == 0)
            return 0;
        else
            return -1;
    }

    /**
     * Keeps the first occurrence of each path and removes later ones from the passed list itself.
     * For [a, b, a], the list becomes [a, b] and an equal new list is returned. Each contains call
     * scans the whole list, so the cost grows with the square of the size.
     */
    public ArrayList removeDuplicates(List list) {
        List filteredList = new ArrayList();
        ArrayList array = new ArrayList();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            String aData = (String) i.next();
            if (filteredList.contains(aData)) {
                i.remove();
            } else {
                filteredList.add(aData);
                array.add(aData);
            }
        }
        return array;
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds a new list off the main thread; pdfPaths, which the adapter reads, is only
         * replaced on the main thread.
         */
        @Override
        protected ArrayList doInBackground(Void... voids) {
            ArrayList paths = new ArrayList<>();
            // On API 30 and above, files live under the first external media dir plus
            // "/RapidScanner". Below that, the application's rootPath is used. Both read from
            // basePath + "/Documents".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 (R), the app uses its media directory instead of the shared root
                // path.
                basePath = getScanDir().getAbsolutePath();
            } else {
                basePath = ScannerApplication.rootPath;
            }
            File folder = new File(basePath + "/Documents");
            // listFiles returns null when the folder is missing or not a directory. That case
            // leaves paths empty and shows the no-data text.
            File[] files = folder.listFiles();
            if (files != null) {
                // Arrays.asList gives a fixed-size view of the array, which is enough for the
                // in-place sort and reverse below.
                final List<File> fileList = Arrays.asList(files);
                // Sort the files by last modified time
                sortFiles(fileList);
                // Sort in reverse order
                if (sortOrder.equals("date_desc")) {
                    // After reversal, the newest files come first. For "date_asc", the ascending
                    // order from sortFiles is kept as is.
                    Collections.reverse(fileList);
                }
                for (int i = 0; i < fileList.size(); i++) {
                    // The suffix check is case-sensitive, so a file ending in ".PDF" is not
                    // listed.
                    if (fileList.get(i).getAbsolutePath().endsWith(".pdf")) {
                        paths.add(fileList.get(i).getAbsolutePath());
                    }
                }
                if (sortOrder.equals("name_asc") || sortOrder.equals("name_desc")) {
                    // The name orders replace the date order entirely. The comparator compares
                    // only the part after the last slash.
                    Collections.sort(paths, fileNameComparator);
                    if (sortOrder.equals("name_desc")) {
                        Collections.reverse(paths);
                    }
                }
            }
            return paths;
        }

        @Override
        protected void onPostExecute(ArrayList paths) {
            super.onPostExecute(paths);
            // Contents are replaced on the main thread, since the adapter reads this list.
            pdfPaths.clear();
            pdfPaths.addAll(paths);
            loadingBar.setVisibility(View.GONE);
            // In the empty case the adapter is not notified. The callers already cleared the list
            // and notified it before starting the load.
            if (pdfPaths.size() != 0) {
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes the files at the given positions one by one in the background, updates a progress
     * dialog, then removes the deleted paths from the lists.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void> {
        private Integer[] targets;
        private ProgressDialog progressDialog;
        /**
         * One-based number of the file being handled. It is written on the background thread and
         * read by the posted UI runnables.
         */
        private int currentIndex = 0;

        DeleteTask(Integer[] targets) {
            this.targets = targets;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DocumentsActivity.this);
            // The message starts at "1/N" before any file is processed.
            progressDialog.setMessage(getString(R.string.delete_mul) + " 1/" + targets.length);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Delete files
            for (int i = 0; i < targets.length; i++) {
                currentIndex = i + 1;
                try {
                    File file;
                    // isFiltering is read while the task runs, so the positions must still match
                    // the list the user chose from.
                    if (!isFiltering) {
                        String fileName = (String) pdfPaths.get(targets[i]);
                        file = new File(fileName);
                    } else {
                        String fileName = (String) filteredPaths.get(targets[i]);
                        file = new File(fileName);
                    }
                    // Missing files are skipped, and the result of delete() is ignored.
                    // onPostExecute decides what to drop by checking existence again.
                    if (file.exists()) {
                        file.delete();
                        // The runnable runs later on the UI thread, so by then currentIndex may
                        // have moved on and the dialog shows the latest count.
                        runOnUiThread(() -> {
                            deleteAndNotify(file);
                        });
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        /**
         * Hands the removed file to AppConstants.scanFile, then refreshes the progress text. It
         * runs on the UI thread.
         */
        private void deleteAndNotify(File file) {
            AppConstants.scanFile(DocumentsActivity.this, file);
            // Called directly rather than through publishProgress, which is why onProgressUpdate
            // wraps its work in runOnUiThread.
            onProgressUpdate(currentIndex);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.delete_mul) + String.valueOf(values[0]) + "/" + targets.length);
                    }
                }
            });
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onPostExecute(aVoid);

            // Remove the deleted paths from the lists
            String paths[] = new String[targets.length];

            for (int i = 0; i < targets.length; i++) {
                if (!isFiltering) {
                    paths[i] = (String) pdfPaths.get(targets[i]);
                } else {
                    paths[i] = (String) filteredPaths.get(targets[i]);
                }
            }
            for (int i = 0; i < paths.length; i++) {
                // A file that could not be deleted stays listed.
                if (new File(paths[i]).exists()) continue;
                // remove(Object) drops the first equal path. In filter mode, the path is removed
                // from both lists so the full list stays in step.
                if (!isFiltering) {
                    pdfPaths.remove(paths[i]);
                } else {
                    filteredPaths.remove(paths[i]);
                    pdfPaths.remove(paths[i]);
                }

            }
            // The empty state is shown only when the list that is currently displayed becomes
            // empty.
            adapter.notifyDataSetChanged();
            if (!isFiltering) {
                if (pdfPaths.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                if (filteredPaths.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }

        // onStop cancels the task; onResume reloads the list from the folder
        @Override
        protected void onCancelled(Void aVoid) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Opens the PDF at a position in the active list with any app that handles ACTION_VIEW for
     * "application/pdf".
     */
    private void openPdf(int position) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // grant read permission to other apps 
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File pdfFile;
                if (!isFiltering) {
                    pdfFile = new File((String) pdfPaths.get(position));
                    Uri contentUri = FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", pdfFile);
                    intent.setDataAndType(contentUri, "application/pdf");
                } else {
                    pdfFile = new File((String) filteredPaths.get(position));
                    Uri contentUri = FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", pdfFile);
                    intent.setDataAndType(contentUri, "application/pdf");
                }
            } else {
                intent.setDataAndType(Uri.fromFile(new File((String) (isFiltering ? filteredPaths.get(position) : pdfPaths.get(position)))), "application/pdf");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
                if (!isFinishing()) {
                    Toast.makeText(DocumentsActivity.this, getString(R.string.no_app_found), Toast.LENGTH_LONG).show();
                }
            openAdobeReaderStore();
        }
    }

    /**
     * Shows a non-cancelable dialog prefilled with the current name. The rename button renames the
     * file, updates the lists and refreshes the adapter.
     */
    private void showRenameDialog(int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View view;
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            view = View.inflate(this, R.layout.common_popup_dark_theme, null);
        } else {
            view = View.inflate(this, R.layout.common_popup, null);
        }
        dialog.setContentView(view);
        final EditText text = (EditText) view.findViewById(R.id.commonInput);
        final ImageView clearButton = (ImageView) view.findViewById(R.id.renameCloseIcon);
        File file;
        if (!isFiltering) {
            file = new File((String) pdfPaths.get(position));
        } else {
            file = new File((String) filteredPaths.get(position));
        }
        if (file.exists()) {
            String name = file.getName();
            // The prefill is the text before the first dot. For "a.b.pdf" this gives "a".
            String tempName = name.substring(0, name.indexOf("."));
            text.setText(tempName);
            text.setSelection(text.getText().length());
        }
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        view.findViewById(R.id.renameTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name only shows a toast, and the dialog stays open.
                if (TextUtils.isEmpty(text.getText().toString())) {
                    Toast.makeText(DocumentsActivity.this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    File file;
                    if (isFiltering) {
                        file = new File((String) filteredPaths.get(position));
                    } else {
                        file = new File((String) pdfPaths.get(position));
                    }
                    if (file.exists()) {
                        // The new file always goes into basePath + "/Documents", not into the
                        // original file's parent folder.
                        String dirPath = basePath + "/Documents";
                        File cDir = new File(dirPath);
                        String name = text.getText().toString();
                        // ".pdf" is added unless already present, so "Notes" becomes "Notes.pdf"
                        // and "Notes.pdf" is kept as is.
                        if (!name.endsWith(".pdf")) {
                            name = name + ".pdf";
                        }
                        File newFile = new File(cDir + "/" + name);
                        // When the name is taken, the dialog stays open so the user can choose
                        // another.
                        if (newFile.exists()) {
                            Toast.makeText(DocumentsActivity.this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                        } else {
                            boolean result = file.renameTo(newFile);
                            if (result) {
                                AppConstants.scanFile(DocumentsActivity.this, newFile);
                                if (isFiltering) {
                                    // The old path is looked up in pdfPaths before filteredPaths
                                    // is overwritten. In the other order, indexOf would search for
                                    // the new path and return -1.
                                    int index = pdfPaths.indexOf(filteredPaths.get(position));
                                    pdfPaths.set(index, newFile.getAbsolutePath().toString());
                                    filteredPaths.set(position, newFile.getAbsolutePath().toString());
                                } else {
                                    pdfPaths.set(position, newFile.getAbsolutePath().toString());
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(DocumentsActivity.this, getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Any failure shows the exception message and closes the dialog.
                    Toast.makeText(DocumentsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text.setText("");
            }
        });
        dialog.show();
    }

    private void sortFiles(List fileList) {
        // Sorts the list in place in ascending order of last-modified time.
        Collections.sort(fileList, (file1, file2) -> {
            return compareByModified((File) file1, (File) file2);
        });
    }

    /**
     * Returns the "RapidScanner" folder under the first external media directory, or null when the
     * system reports none.
     */
    private File getScanDir() {
        File file = null;
        File[] files = getExternalMediaDirs();
        if (files != null && files.length > 0) {
            String dir = files[0].getAbsolutePath();
            file = new File(dir + "/RapidScanner");
        }
        return file;
    }

    /**
     * Static and stateless, so one instance is shared by every LoadTask.
     */
    private static Comparator fileNameComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareNames((String) o1, (String) o2);
        }

        public int compareNames(String lhs, String rhs) {
            // compare file names case-insensitively, falling back to case-sensitive order on ties
            String lhsName = lhs.substring(lhs.lastIndexOf("/") + 1);
            String rhsName = rhs.substring(rhs.lastIndexOf("/") + 1);
            // "b.pdf" and "A.pdf" give A first. A tie such as "a.pdf" against "A.pdf" falls back
            // to compareTo, which puts "A.pdf" first because uppercase letters have lower code
            // points.
            int result = String.CASE_INSENSITIVE_ORDER.compare(lhsName, rhsName);
            if (result == 0) {
                result = lhsName.compareTo(rhsName);
            }
            return result;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the menu item matching the current sortOrder each time the menu is shown.
        if (sortOrder.equals("date_asc")) {
            menu.findItem(R.id.sort_by_date_asc).setChecked(true);
        } else if (sortOrder.equals("date_desc")) {
            menu.findItem(R.id.sort_by_date_desc).setChecked(true);
        } else if (sortOrder.equals("name_asc")) {
            menu.findItem(R.id.sort_by_name_asc).setChecked(true);
        } else if (sortOrder.equals("name_desc")) {
            menu.findItem(R.id.sort_by_name_desc).setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            adapter.clearSelected();
        } catch (Exception e) {

        }
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.sort_by_date_asc) {
            sortOrder = "date_asc";

        } else if (item.getItemId() == R.id.sort_by_date_desc) {
            sortOrder = "date_desc";

        } else if (item.getItemId() == R.id.sort_by_name_asc) {
            sortOrder = "name_asc";
        } else if (item.getItemId() == R.id.sort_by_name_desc) {
            sortOrder = "name_desc";
        }
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            // Clearing the text goes through the search watcher, which resets isFiltering and
            // restores the full-list adapter before reloading.
            searchInput.setText("");
        }
        if (pdfPaths.size() != 0) {
            pdfPaths.clear();
            adapter.notifyDataSetChanged();
        }
        if (loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older scan
            // cannot overwrite the new one.
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadTask();
        loadTask.execute();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the contextual bar on the first selection and updates its title with the count. When
     * the count reaches zero, it closes the bar and drops it so the next selection builds a new
     * one.
     */
    public void updateActionMode(int count) {
        if (count > 0) {
            if (cab == null) {
                cab = new ContextualBar(this, R.id.cabMain).setMenu(R.menu.cab_menu).setBackgroundColorRes(R.color.grid_foreground_selected).setCloseDrawableRes(R.drawable.ic_close).start(this);
            }
            cab.setTitleRes(R.string.cab_title, count);
        } else {
            if (cab != null && cab.isActive()) {
                cab.finish();
                cab = null;
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ContextualBar cab, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            // Indices are read before clearSelected, since clearing would empty them. They refer
            // to the list active now.
            Integer[] targets = adapter.getSelectedIndices();
            if (!isFinishing()) {
                confirmDelete(targets);
            }
            adapter.clearSelected();
        } else if (item.getItemId() == R.id.share_cab) {
            Integer[] targets = adapter.getSelectedIndices();
            ArrayList paths = new ArrayList();
            for (int i = 0; i < targets.length; i++) {
                if (!isFiltering) {
                    paths.add((String) pdfPaths.get(targets[i]));
                } else {
                    paths.add((String) filteredPaths.get(targets[i]));
                }

            }
            // More than one path uses a single multi-send intent. Otherwise the one path goes
            // through the chooser.
            if (paths.size() > 1) {
                shareMultiple(paths);
            } else {
                shareSingle((String) paths.get(0));
            }
            adapter.clearSelected();
        }
        return true;
    }

    @Override
    public boolean onDestroyActionMode(ContextualBar cab) {
        // Closing the bar also clears the selection and resets the flag shared with
        // GalleryFragment.
        adapter.clearSelected();
        GalleryFragment.actionModeActive = false;
        return true;
    }

    @Override
    public void onDragSelectionChanged(int selectionCount) {
        // The drag-selection count drives whether the contextual bar is shown.
        updateActionMode(selectionCount);
    }

    @Override
    public void onOptionClicked(int position) {
        // Labels are added once, in the order the icon arrays and onSheetItemClick expect.
        if (sheetItems.size() == 0) {
            sheetItems.add(getString(R.string.open));
            sheetItems.add(getString(R.string.rename));
            sheetItems.add(getString(R.string.share));
            sheetItems.add(getString(R.string.delete));
        }
        showBottomSheet(position);
    }

    @Override
    public void onMoreClicked(int position) {

    }

    @Override
    public void onItemLongClicked(int position) {
        // Selects the row and starts drag selection from it, so dragging extends the selection.
        adapter.toggleSelected(position);
        recyclerView.setDragSelectActive(true, position);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded sheet. Only when no sheet is expanded does it leave the
        // screen.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false))
            AdsHelper.pause();
        // A running scan is cancelled when the screen pauses, and onResume starts a new one.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        // Each resume reloads from disk, so files changed elsewhere appear. The list is emptied
        // first so stale rows are not shown while loading.
        super.onResume();
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false))
            AdsHelper.resume(adsLayout);
        if (pdfPaths.size() != 0) {
            pdfPaths.clear();
            adapter.notifyDataSetChanged();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * The adapter's selection and the action bar are saved so setupViews can restore them after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cab != null) {
            cab.saveState(outState);
        }
        // Stores the adapter's selection so setupViews can restore it.
        adapter.saveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The delete task is cancelled when the screen stops. The shared GalleryFragment flag is
        // also reset.
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        GalleryFragment.actionModeActive = false;
    }
}
