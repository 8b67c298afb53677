/*
 * Shows the images in a scan folder as a two-column, drag-selectable grid, where the user can
 * search, sort, open, rename, share and delete them, or merge a selection into a PDF.
 * LoadFilesTask lists the folder off the main thread and refills allPaths on each resume or sort
 * change. A non-empty search query swaps in a new adapter over filteredPaths, and isFiltered tells
 * the handlers which of the two lists an adapter position points into. Selection actions arrive
 * from the hosting MainActivity through SelectionActionListener, and per-item actions arrive
 * through ItemActionListener and a bottom-sheet menu. PdfTask draws the chosen images with PDFBox
 * into a file in a Documents subfolder, then offers a rename and opens it; DeleteTask removes
 * files and prunes both lists.
 */
package app.gallery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.scanner.adapters.GalleryAdapter;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.cam.scanner.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obmeren.activities.MainActivity;
import com.obmeren.activities.ViewImagesActivity;
import com.obmeren.application.ScannerApplication;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.ProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import listeners.ItemActionListener;
import listeners.SelectionActionListener;
import utils.AppConstants;
import utils.GridSpacingItemDecoration;
import utils.PreferenceHelper;

public class GalleryFragment extends Fragment implements SelectionActionListener, DragSelectRecyclerViewAdapter.SelectionListener, ItemActionListener {

    /**
     * Static, so it is shared by every instance. It is reset whenever the selection is cleared and
     * in onPause.
     */
    public static boolean actionModeActive;

    /**
     * Created once in setupViews, with a theme chosen by the dark_theme preference, and reused by
     * every PdfTask run. PdfTask shows it in onPreExecute and dismisses it on finish or cancel;
     * DeleteTask uses its own dialog instead.
     */
    private ProgressDialog progressDialog;
    /**
     * Absolute path strings of the listed images, in the current sortOrder. The adapter built in
     * setupViews reads this same list object, so it is cleared and refilled in place rather than
     * replaced, and then notifyDataSetChanged is called.
     */
    private ArrayList allPaths = new ArrayList<>();
    /**
     * Subset of allPaths whose file names contain the search text. It only means something while
     * isFiltered is true, and it is emptied when the query is cleared or the search view closes.
     */
    private ArrayList filteredPaths = new ArrayList<>();
    /**
     * Replaced by a new instance on every query change, so methods here read the field at call
     * time rather than keep their own reference to it.
     */
    private GalleryAdapter adapter;
    private boolean isResumed = false;
    private ProgressBar progressBar;
    /**
     * Set when PdfTask starts and cleared when it finishes or is cancelled; onPdfAction ignores
     * PDF requests while it is true.
     */
    private boolean isPdfRunning = false;
    private LinearLayout instructionsLayout;
    /**
     * One of date_asc, date_desc, name_asc or name_desc. It is chosen from the options menu, read
     * by loadFiles on the background thread, and read by onPrepareOptionsMenu to check the
     * matching item.
     */
    private String sortOrder = "date_desc";
    private View sheetView;
    private BottomSheetBehavior bottomSheetBehavior;
    private DragSelectRecyclerView recyclerView;
    private TextView noDataView;
    /**
     * The current folder-listing task. A running one is cancelled before a new one starts, so only
     * the newest listing should reach allPaths.
     */
    private LoadFilesTask loadTask;
    private BottomSheetDialog sheetDialog;
    private PdfTask pdfTask;
    /**
     * Held so that onStop can cancel a delete in progress.
     */
    private DeleteTask deleteTask;
    /**
     * True while the grid shows filteredPaths. Handlers that turn an adapter position into a path
     * check it, because position 0 in a filtered grid is generally not position 0 of allPaths.
     */
    private boolean isFiltered = false;
    /**
     * Row labels of the per-item bottom sheet, filled once on the first onMoreClicked. Their order
     * (open, rename, share, delete) must match the row numbers onSheetItemClick dispatches on and
     * the icon arrays SheetAdapter indexes.
     */
    private ArrayList<String> sheetTitles = new ArrayList<>();
    /**
     * Chosen in the page-choice dialog: false puts one image on each page and true puts two images
     * on a page. Read by buildPdf.
     */
    private boolean multiPage = false;
    /**
     * Folder that is listed for images and under which the Documents folder for PDFs is created.
     * It is set in setupViews before any task runs.
     */
    private String scanDir = "";

    /**
     * @return the app folder inside the first external media directory, or null when unavailable
     */
    private File getScanDirectory() {
        // getExternalMediaDirs can return several volumes; only the first entry is used.
        if (getActivity() != null) {
            File[] dirs = getActivity().getExternalMediaDirs();
            if (dirs != null && dirs.length > 0) {
                return new File(dirs[0].getAbsolutePath() + "/RapidScanner");
            }
        }
        return null;
    }

    private void setupViews(View rootView, Bundle savedInstanceState) {
        // On Android 11 (API level R) and later, the app-specific external media folder is used;
        // older releases use the root path held by ScannerApplication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            scanDir = getScanDirectory().getAbsolutePath();
        } else {
            scanDir = ScannerApplication.rootPath;
        }
        if (PreferenceHelper.getPrefs(getActivity()).getBoolean("dark_theme", false)) {
            progressDialog = new ProgressDialog(getActivity(), R.style.DarkProgressDialog);
        } else {
            progressDialog = new ProgressDialog(getActivity());
        }
        // The dialog is configured once here and reused for every PDF run. Touching outside it
        // does not dismiss it, so the progress cannot be hidden by accident.
        progressDialog.setMessage(getString(R.string.gen_pdf));
        progressDialog.setCanceledOnTouchOutside(false);
        recyclerView = rootView.findViewById(R.id.galleryRecyclerView);
        sheetView = rootView.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(sheetView);
        noDataView = rootView.findViewById(R.id.noDataFoundTextView);
        instructionsLayout = rootView.findViewById(R.id.instructionsLayout);
        progressBar = rootView.findViewById(R.id.galleryPB);

        // Two-column grid. GridSpacingItemDecoration receives the same span count of 2 as the
        // layout manager, and includeEdge adds spacing on the outer edges too; keep both span
        // values equal if the column count changes.
        recyclerView.setHasFixedSize(true);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        final int spanCount = 2;
        final int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        final boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge, 0));
        recyclerView.setLayoutManager(layoutManager);
        // The adapter wraps allPaths itself, so later clear and addAll calls on allPaths appear
        // after notifyDataSetChanged. restoreInstanceState brings back the selection that
        // onSaveInstanceState stored, for example across a configuration change.
        adapter = new GalleryAdapter(getActivity(), allPaths);
        adapter.restoreInstanceState(savedInstanceState);
        adapter.setSelectionListener(this);
        adapter.setItemActionListener(this);
        recyclerView.setAdapter(adapter);

        // Dismissing the instruction banner is persisted, so onFilesLoaded no longer shows it on
        // later loads.
        rootView.findViewById(R.id.closeTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getPrefs(getActivity()).edit().putBoolean(AppConstants.INSTRUCTIONS_DISMISSED, true).apply();
                instructionsLayout.setVisibility(View.GONE);
            }
        });

        ((MainActivity) getActivity()).getSearchView().setOnSearchClickListener(new View.OnClickListener() {
            // Opening the search field hides the activity's home title; onClose below shows it
            // again.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).hideHomeTitle();
            }
        });
        ((MainActivity) getActivity()).getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView; filtering already happens
                // as the text changes.
                return false;
            }

            // Runs on every text change. The selection is cleared first because its indices refer
            // to positions in the list that is about to be swapped out. An empty query restores an
            // adapter over allPaths. Any other text builds filteredPaths by a case-insensitive
            // substring match on the part after the last slash, so folder names do not match.
            // Example: the query "rec" matches /x/Receipt_1.jpg but not /rec/Scan_1.jpg.
            @Override
            public boolean onQueryTextChange(String newText) {
                // Exceptions from clearing the selection are swallowed so that filtering still
                // goes on.
                try {
                    adapter.clearSelected();
                } catch (Exception e) {

                }
                if (TextUtils.isEmpty(newText)) {
                    isFiltered = false;
                    filteredPaths.clear();
                    // A new adapter is created rather than the old one being reused. It is not
                    // given any saved instance state, so the earlier selection is dropped.
                    adapter = new GalleryAdapter(getActivity(), allPaths);
                    adapter.setSelectionListener(GalleryFragment.this);
                    adapter.setItemActionListener(GalleryFragment.this);
                    recyclerView.setAdapter(adapter);
                    if (allPaths.size() > 0) {
                        noDataView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    isFiltered = true;
                    filteredPaths.clear();
                    // A linear scan over allPaths, repeated on every text change, so the cost
                    // grows with the number of files.
                    for (int i = 0; i < allPaths.size(); i++) {
                        String fileName = allPaths.get(i).toString().substring(allPaths.get(i).toString().lastIndexOf("/") + 1);
                        if (fileName.toLowerCase().contains(newText.toString().toLowerCase())) {
                            filteredPaths.add(allPaths.get(i));
                        }
                    }
                    if (filteredPaths.size() > 0) {
                        // removeDuplicates deletes repeated entries from filteredPaths itself
                        // through its iterator; the returned copy is not needed here.
                        removeDuplicates(filteredPaths);
                        noDataView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    adapter = new GalleryAdapter(getActivity(), filteredPaths);
                    adapter.setSelectionListener(GalleryFragment.this);
                    adapter.setItemActionListener(GalleryFragment.this);
                    recyclerView.setAdapter(adapter);
                }
                // Returning false tells SearchView that the change was not fully consumed.
                return false;
            }
        });
        ((MainActivity) getActivity()).getSearchView().setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search resets isFiltered and empties filteredPaths, but the adapter
                // is swapped back only when onQueryTextChange receives the empty text.
                isFiltered = false;
                adapter.clearSelected();
                filteredPaths.clear();
                ((MainActivity) getActivity()).showHomeTitle();
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the sort entries; onPrepareOptionsMenu sets which one is checked.
        inflater.inflate(R.menu.gallery_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container. setupViews runs before setHasOptionsMenu, so the views exist when the menu
        // callbacks run.
        View view = View.inflate(getActivity(), R.layout.gallery_screen, null);
        setupViews(view, savedInstanceState);
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * position is the grid index the sheet was opened for, resolved against filteredPaths or
     * allPaths according to isFiltered. pos is the tapped sheet row: 0 opens the viewer, 1
     * renames, 2 shares, and any higher row deletes. Each branch dismisses the sheet, and its
     * dismiss listener then clears sheetDialog.
     */
    private void onSheetItemClick(int position, AdapterView<?> parent, View view, int pos, long id) {
        if (pos == 0) {
            if (isFiltered) {
                // The viewer receives the whole visible list plus the start index, so it can page
                // through the neighbouring images.
                Intent imageViewerIntent = new Intent(getActivity(), ViewImagesActivity.class)
                        .putExtra("images", filteredPaths)
                        .putExtra("current_index", position);
                startActivity(imageViewerIntent);
            } else {
                Intent imageViewerIntent = new Intent(getActivity(), ViewImagesActivity.class)
                        .putExtra("images", allPaths)
                        .putExtra("current_index", position);
                startActivity(imageViewerIntent);
            }
            sheetDialog.dismiss();
        } else if (pos == 1) {
            // Dialogs are not shown while the activity is finishing, since attaching a window to a
            // finishing activity can fail.
            if (!getActivity().isFinishing()) {
                showRenameImageDialog(position, true);
            }
            sheetDialog.dismiss();
        } else if (pos == 2) {
            if (isFiltered) {
                shareImage((String) filteredPaths.get(position));
            } else {
                shareImage((String) allPaths.get(position));
            }
            sheetDialog.dismiss();
        } else {
            if (!getActivity().isFinishing()) {
                if (isFiltered) {
                    // Deleting a single item goes through the same confirmation and DeleteTask
                    // path as a multi-select delete.
                    String paths[] = {(String) filteredPaths.get(position)};
                    confirmDelete(paths);
                } else {
                    String paths[] = {(String) allPaths.get(position)};
                    confirmDelete(paths);
                }
            }
            sheetDialog.dismiss();
        }
    }

    /**
     * Called by the OK button of the page-choice dialog. The selected indices are turned into
     * paths before clearSelected runs, so the paths reflect the selection the user confirmed. A
     * PdfTask from an earlier run is cancelled first, so only one task uses the shared progress
     * dialog. Example: with isFiltered true and selected indices [0, 2], the first and third
     * entries of filteredPaths go into the PDF, in that order.
     */
    private void generatePdfFromSelection(DialogInterface dialog, int which) {
        Integer[] pos = adapter.getSelectedIndices();
        ArrayList<String> imagePaths = new ArrayList<>();
        for (int i = 0; i < pos.length; i++) {
            if (isFiltered) {
                imagePaths.add((String) filteredPaths.get(pos[i]));
            } else {
                imagePaths.add((String) allPaths.get(pos[i]));
            }
        }
        adapter.clearSelected();
        if (pdfTask != null) {
            pdfTask.cancel(true);
            pdfTask = null;
        }
        pdfTask = new PdfTask(imagePaths);
        pdfTask.execute(new Void[0]);
    }

    /**
     * Keeps the first occurrence of each string in two ways at once: repeats are removed from the
     * passed list through the iterator, and the unique values are also returned as a new list.
     * Example: [a, b, a] becomes [a, b] in place, and the result is [a, b]. seen.contains is
     * linear, so the pass is quadratic in the list length. A non-String element makes the cast
     * throw ClassCastException.
     */
    public ArrayList removeDuplicates(List list) {
        List seen = new ArrayList<>();
        ArrayList result = new ArrayList<>();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            String value = (String) iter.next();
            if (seen.contains(value)) {
                iter.remove();
            } else {
                seen.add(value);
                result.add(value);
            }
        }
        return result;
    }

    // Scales the image size down so it fits inside the content size, keeping its aspect ratio.
    public Size fitSize(Size imageSize, Size contentSize) {
        // Integer division truncates, and the height step recomputes width from the original
        // dimensions. Example: a 1000x2000 image in a 595x841 area first becomes 595x1190, which
        // is still too tall, so width becomes 1000*841/2000 = 420 and the result is 420x841. An
        // image already inside the area is returned unchanged; no branch scales up.
        int width = imageSize.width;
        int height = imageSize.height;
        int contentWidth = contentSize.width;
        int contentHeight = contentSize.height;
        if (width > contentWidth) {
            height = height * contentWidth / width;
            width = contentWidth;
        }
        if (height > contentHeight) {
            width = imageSize.width * contentHeight / imageSize.height;
            height = contentHeight;
        }
        return new Size(width, height);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The selection is dropped because the reload reorders positions.
            adapter.clearSelected();
        } catch (Exception e) {

        }
        // An item id outside this chain leaves sortOrder unchanged but still triggers the reload
        // below.
        if (item.getItemId() == R.id.sort_by_date_asc) {
            sortOrder = "date_asc";
        } else if (item.getItemId() == R.id.sort_by_date_desc) {
            sortOrder = "date_desc";
        } else if (item.getItemId() == R.id.sort_by_name_asc) {
            sortOrder = "name_asc";
        } else if (item.getItemId() == R.id.sort_by_name_desc) {
            sortOrder = "name_desc";
        }
        // The list is emptied and the grid refreshed before the load starts, so the old order
        // disappears while the new listing runs.
        if (allPaths.size() != 0) {
            allPaths.clear();
            adapter.notifyDataSetChanged();
        }
        // Rebuilds the menu so onPrepareOptionsMenu checks the item for the new sortOrder.
        getActivity().invalidateOptionsMenu();
        // A running load is cancelled so that its result, in the old order, cannot arrive after
        // the new one.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadFilesTask();
        loadTask.execute(new Void[0]);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Leaving the screen resets the selection and the shared actionModeActive flag. The PDF
        // task is cancelled here, and its onCancelled releases isPdfRunning and the dialog.
        super.onPause();
        isResumed = false;
        adapter.clearSelected();
        actionModeActive = false;
        if (pdfTask != null) {
            pdfTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Exactly one of the four items is checked; an unknown sortOrder leaves the menu as
        // inflated.
        if (sortOrder.equals("date_asc")) {
            menu.findItem(R.id.sort_by_date_asc).setChecked(true);
        } else if (sortOrder.equals("date_desc")) {
            menu.findItem(R.id.sort_by_date_desc).setChecked(true);
        } else if (sortOrder.equals("name_asc")) {
            menu.findItem(R.id.sort_by_name_asc).setChecked(true);
        } else if (sortOrder.equals("name_desc")) {
            menu.findItem(R.id.sort_by_name_desc).setChecked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with MainActivity so that its share, PDF and delete actions
        // arrive here; onStop removes the registration. The folder is reloaded on every resume, so
        // files added or removed elsewhere appear in the grid.
        isResumed = true;
        ((MainActivity) getActivity()).setActionListener(this);
        if (allPaths.size() != 0) {
            allPaths.clear();
            adapter.notifyDataSetChanged();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadFilesTask();
        loadTask.execute(new Void[0]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's selection for restoreInstanceState in setupViews; after a search,
        // this is the filtered adapter's selection.
        adapter.saveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).clearActionListener();
        // A cancelled delete skips onDeleteFinished, so the lists are not pruned here.
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
    }

    /**
     * Row 0 of the pdf_choice array sets one image per page and row 1 sets two images per page.
     * The dialog opens with row 0 checked, which matches multiPage being reset to false in
     * onPdfAction. Only OK starts generation; Cancel closes the dialog and leaves the selection
     * alone.
     */
    public void showPageChoiceDialog() {
        AlertDialog.Builder builder;
        if (PreferenceHelper.getPrefs(getActivity()).getBoolean("dark_theme", false)) {
            builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDarkTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(R.string.page_choice);
        builder.setSingleChoiceItems(R.array.pdf_choice, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedOption) {
                // Only the two listed rows change multiPage; any other index leaves it as it is.
                switch (selectedOption) {
                    case 0:
                        multiPage = false;
                        break;
                    case 1:
                        multiPage = true;
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> generatePdfFromSelection(dialog, which));
        builder.setNeutralButton(getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    public void onDoneAction() {
        // Confirms and then deletes the selected items. Paths are captured from the list the grid
        // shows, and the selection is cleared whether or not the user confirms.
        Integer[] pos = adapter.getSelectedIndices();
        if (pos != null && pos.length > 0) {
            String[] paths = new String[pos.length];
            for (int i = 0; i < pos.length; i++) {
                if (isFiltered) {
                    paths[i] = (String) filteredPaths.get(pos[i]);
                } else {
                    paths[i] = (String) allPaths.get(pos[i]);
                }
            }
            if (!getActivity().isFinishing()) {
                confirmDelete(paths);
            }
        }
        adapter.clearSelected();
    }

    /**
     * Forwards the current selection count to MainActivity each time tap or drag selection
     * changes.
     */
    @Override
    public void onDragSelectionChanged(int count) {
        ((MainActivity) getActivity()).onSelectionChanged(count);
    }

    @Override
    public void onShareAction() {
        // One selected item is shared through shareImage with a chooser; two or more go out as a
        // single multi-item send.
        Integer[] pos = adapter.getSelectedIndices();
        ArrayList<String> imagePaths = new ArrayList<>();
        for (int i = 0; i < pos.length; i++) {
            if (isFiltered) {
                imagePaths.add((String) filteredPaths.get(pos[i]));
            } else {
                imagePaths.add((String) allPaths.get(pos[i]));
            }
        }
        if (imagePaths.size() > 1) {
            shareImages(imagePaths);
        } else {
            shareImage(imagePaths.get(0));
        }
        adapter.clearSelected();
    }

    @Override
    public void onSelectionCleared() {
        adapter.clearSelected();
        actionModeActive = false;
    }

    @Override
    public void onPdfAction() {
        // A request made while a PDF is being built is ignored. multiPage is reset so that the
        // field and the dialog's preselected first row agree.
        if (!isPdfRunning) {
            if (!getActivity().isFinishing()) {
                multiPage = false;
                showPageChoiceDialog();
            }
        }
    }

    @Override
    public void onMoreClicked(int pos) {
        // The labels are loaded from resources once and then reused; showItemSheet builds a new
        // dialog on every call.
        if (sheetTitles.size() == 0) {
            sheetTitles.add(getString(R.string.open));
            sheetTitles.add(getString(R.string.rename));
            sheetTitles.add(getString(R.string.share));
            sheetTitles.add(getString(R.string.delete));
        }
        showItemSheet(pos);
    }

    @Override
    public void onItemLongClicked(int pos) {
        // Toggles the long-pressed item first, then starts drag selection anchored at that
        // position so that sliding extends the range.
        adapter.toggleSelected(pos);
        recyclerView.setDragSelectActive(true, pos);
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute take and return Object and forward to the
     * typed helpers loadFiles and onFilesLoaded.
     */
    private class LoadFilesTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown on the main thread before the folder is read.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the main thread. It builds a new list from scratch, so calling it again never
         * leaves stale or duplicate entries; allPaths, which the adapter reads, is only replaced
         * on the main thread.
         */
        protected ArrayList loadFiles(Void... params) {
            // Files are first sorted by last-modified time, oldest first, and date_desc reverses
            // that. Arrays.asList is backed by the array and supports set, so the in-place sort
            // and reverse work on it. Entries whose absolute path contains Documents or
            // ScanCaptured anywhere are left out, which excludes the PDF folder that createPdfFile
            // creates. For the name sorts, the date order is then replaced by nameComparator
            // order.
            ArrayList paths = new ArrayList<>();
            // listFiles returns null when scanDir is not a readable directory; the method then
            // returns an empty list and the empty-state view is shown.
            final File[] files = new File(scanDir).listFiles();
            if (files != null) {
                List filesList = Arrays.asList(files);
                sortFiles(filesList);
                if (sortOrder.equals("date_desc")) {
                    Collections.reverse(filesList);
                }
                for (int i = 0; i < filesList.size(); i++) {
                    if (!((File) filesList.get(i)).getAbsolutePath().contains("Documents") && !((File) filesList.get(i)).getAbsolutePath().contains("ScanCaptured")) {
                        paths.add(((File) filesList.get(i)).getAbsolutePath());
                    }
                }
                if (sortOrder.equals("name_asc") || sortOrder.equals("name_desc")) {
                    Collections.sort(paths, nameComparator);
                    if (sortOrder.equals("name_desc")) {
                        Collections.reverse(paths);
                    }
                }
            }
            return paths;
        }

        protected void onFilesLoaded(ArrayList result) {
            // allPaths is refilled in place because the adapter holds this same list object.
            super.onPostExecute(result);
            allPaths.clear();
            allPaths.addAll(result);
            progressBar.setVisibility(View.GONE);
            if (allPaths.size() != 0) {
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            // The instruction banner appears only when there are at least two items and it has not
            // been dismissed.
            if (allPaths.size() > 1 && !PreferenceHelper.getPrefs(getActivity()).getBoolean(AppConstants.INSTRUCTIONS_DISMISSED, false)) {
                instructionsLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFiles((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFilesLoaded((ArrayList) o);
        }
    }

    /**
     * Sorts path strings by the part after the last slash, using compareByFileName.
     */
    private static Comparator nameComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return compareByFileName(o1, o2);
        }
    };

    /**
     * Compares case-insensitively first, and plain compareTo breaks ties so that names differing
     * only in case still get a fixed order. Example: "a.jpg" and "A.jpg" are equal when case is
     * ignored, and compareTo then puts "A.jpg" first because 'A' (65) comes before 'a' (97).
     */
    private static int compareByFileName(String lhs, String rhs) {
        String fileNameLhs = lhs.substring(lhs.lastIndexOf("/") + 1);
        String fileNameRhs = rhs.substring(rhs.lastIndexOf("/") + 1);
        int ret = String.CASE_INSENSITIVE_ORDER.compare(fileNameLhs, fileNameRhs);
        if (ret == 0) {
            return fileNameLhs.compareTo(fileNameRhs);
        }
        return ret;
    }

    /**
     * Sorts the list in place, oldest first, using compareByDate.
     */
    private void sortFiles(List l) {
        Collections.sort(l, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return compareByDate(f1, f2);
            }
        });
    }

    /**
     * Returns the sign of the difference instead of casting the long difference to int, which
     * could overflow and flip the order for timestamps far apart. Files with equal timestamps
     * compare equal and keep their relative order, since Collections.sort is stable.
     */
    private static int compareByDate(File f1, File f2) {
        long diff = f1.lastModified() - f2.lastModified();
        if (diff > 0) {
            return 1;
        } else if (diff == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Writes one PDF from the given image paths in order. Page size comes from the PAPER_SIZE
     * preference: 0 is A4, 1 is Letter, and any other value is Legal. IOExceptions reach the
     * caller; createPdfFile turns them into a null result.
     */
    private void buildPdf(File file, ArrayList imagePaths) throws IOException {
        // gap shrinks a drawn image by 20 points when it fills a whole page dimension. Each loop
        // pass draws one image. A page is opened for every image, or in two-per-page mode only at
        // even indices, so images 0 and 1 share page 1, images 2 and 3 share page 2, and so on.
        final int gap = 20;
        PDDocument document = new PDDocument();
        PDPage page = null;
        for (int i = 0; i < imagePaths.size(); i++) {
            // The page size and quality preferences are read inside the loop, once per image.
            int pageSize = PreferenceHelper.getPrefs(getActivity()).getInt(AppConstants.PAPER_SIZE, 0);
            if (multiPage) {
                // two images share one page: a new page starts at every even index
                if (i == 0) {
                    if (pageSize == 0) {
                        page = new PDPage(PDRectangle.A4);
                    } else if (pageSize == 1) {
                        page = new PDPage(PDRectangle.LETTER);
                    } else {
                        page = new PDPage(PDRectangle.LEGAL);
                    }
                    document.addPage(page);
                } else if (i % 2 == 0) {
                    if (pageSize == 0) {
                        page = new PDPage(PDRectangle.A4);
                    } else if (pageSize == 1) {
                        page = new PDPage(PDRectangle.LETTER);
                    } else {
                        page = new PDPage(PDRectangle.LEGAL);
                    }
                    document.addPage(page);
                }
            } else {
                if (pageSize == 0) {
                    page = new PDPage(PDRectangle.A4);
                } else if (pageSize == 1) {
                    page = new PDPage(PDRectangle.LETTER);
                } else {
                    page = new PDPage(PDRectangle.LEGAL);
                }
                document.addPage(page);
            }
            PDPageContentStream contentStream;
            if (multiPage) {
                // In two-per-page mode the stream opens in append mode, so the second image on a
                // page is added to the first instead of replacing the page content; the final
                // false turns off stream compression.
                contentStream = new PDPageContentStream(document, page, true, false);
            } else {
                contentStream = new PDPageContentStream(document, page);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // inJustDecodeBounds is false, so the whole bitmap is decoded into memory; it is
            // recycled after drawing.
            bounds.inJustDecodeBounds = false;
            Bitmap imagePage = BitmapFactory.decodeFile((String) imagePaths.get(i), bounds);
            int freeWidth;
            int imageHeight;
            int pageContentWidth;
            int pageContentHeight;
            // The content size is the full page size truncated to whole points; for example, A4
            // gives 595 by 841.
            if (pageSize == 0) {
                pageContentWidth = (int) PDRectangle.A4.getWidth();
                pageContentHeight = (int) PDRectangle.A4.getHeight();
            } else if (pageSize == 1) {
                pageContentWidth = (int) PDRectangle.LETTER.getWidth();
                pageContentHeight = (int) PDRectangle.LETTER.getHeight();
            } else {
                pageContentWidth = (int) PDRectangle.LEGAL.getWidth();
                pageContentHeight = (int) PDRectangle.LEGAL.getHeight();
            }
            // A pdf_output value of 40 or 50 encodes the JPEG at quality 0.4 or 0.5 and 72 dpi;
            // any other value uses JPEGFactory's default quality.
            int quality = PreferenceHelper.getPrefs(getActivity()).getInt("pdf_output", 50);
            PDImageXObject image;
            if (quality == 40) {
                image = JPEGFactory.createFromImage(document, imagePage, 0.4f, 72);
            } else if (quality == 50) {
                image = JPEGFactory.createFromImage(document, imagePage, 0.5f, 72);
            } else {
                image = JPEGFactory.createFromImage(document, imagePage);
            }
            // Two-per-page images are drawn at a fixed 251 by 144 points without keeping their
            // aspect ratio, centred horizontally. On A4, freeWidth is 595 - 251 = 344, so x = 172.
            // Even-index images have their bottom edge 200 points below the page top and odd-index
            // ones 380 points below it, since PDF y runs upward from the bottom edge.
            if (multiPage) {
                freeWidth = pageContentWidth - 251;
                pageContentWidth = 251;
                imageHeight = 144;
                if (i % 2 == 0) {
                    contentStream.drawImage(image, freeWidth / 2, pageContentHeight - 200, pageContentWidth, imageHeight);
                } else {
                    contentStream.drawImage(image, freeWidth / 2, pageContentHeight - 380, pageContentWidth, imageHeight);
                }
            } else {
                // In single mode the bitmap is fitted into the page with fitSize and centred
                // horizontally when room is left. Example on A4: a 1200x1600 image fits to
                // 595x793, so x = 595 - 595 = 0, which is not positive. x therefore becomes 10 and
                // the width drops by the 20-point gap to 575.
                Size fitSize = fitSize(new Size(imagePage.getWidth(), imagePage.getHeight()), new Size((int) page.getMediaBox().createRetranslatedRectangle().getWidth(), (int) page.getMediaBox().createRetranslatedRectangle().getHeight()));
                int x = (int) page.getMediaBox().getWidth() - fitSize.width;
                if (x > 0) {
                    x /= 2;
                } else {
                    x += gap / 2;
                    fitSize.width -= gap;
                }
                int y = (int) page.getMediaBox().getHeight() - fitSize.height;
                if (y > 0) {
                    fitSize.height -= gap;
                } else {
                    y += gap / 2;
                    fitSize.height -= gap;
                }
                contentStream.drawImage(image, x, y, fitSize.width, fitSize.height);
            }
            // The bitmap is recycled once it has been drawn, freeing its memory before the next
            // image is decoded.
            imagePage.recycle();
            contentStream.close();
        }
        // Encryption applies only when it is enabled and the password is not blank after trimming.
        // The same string becomes both the owner and the user password, with a 128-bit key and the
        // default permissions.
        if (PreferenceHelper.getPrefs(getActivity()).getBoolean(AppConstants.PDF_PASSWORD_ENABLED, false)) {
            String password = PreferenceHelper.getPrefs(getActivity()).getString(AppConstants.PDF_PASSWORD, "");
            if (!password.trim().isEmpty()) {
                AccessPermission ap = new AccessPermission();
                ProtectionPolicy spp = new StandardProtectionPolicy(password, password, ap);
                spp.setEncryptionKeyLength(128);
                document.protect(spp);
            }
        }
        // save writes the protected form when protect was called; close then releases the
        // document.
        document.save(file);
        document.close();
    }

    private class PdfTask extends AsyncTask {

        /**
         * The paths are captured when the task is created, so later changes to the lists or the
         * selection do not affect this run.
         */
        ArrayList imagePaths;

        public PdfTask(ArrayList imagePaths) {
            this.imagePaths = imagePaths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isPdfRunning is set on the main thread before the work starts, so an onPdfAction
            // arriving in the meantime is ignored.
            isPdfRunning = true;
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }
        }

        protected String createPdfFile(Void... params) {
            // Output goes to a Documents subfolder, created on demand. The time-based file name
            // gives each run its own file unless two runs start in the same millisecond.
            String directoryPath = scanDir + "/Documents";
            File directory = new File(directoryPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String pdfFileName = ("Doc_" + System.currentTimeMillis()) + ".pdf";
            File filePath = new File(directoryPath, pdfFileName);
            try {
                buildPdf(filePath, imagePaths);
                return filePath.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }

        protected void onPdfFinished(String path) {
            // The flag is reset before the activity check, so it is cleared even when the fragment
            // has lost its activity.
            isPdfRunning = false;
            if (getActivity() == null) return;
            if (!getActivity().isFinishing() && progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            if (path != null) {
                // With ASK_RENAME on, which is its default, the rename dialog handles the toast
                // and the opening; otherwise the PDF is announced and opened at once.
                if (PreferenceHelper.getPrefs(getActivity()).getBoolean(AppConstants.ASK_RENAME, true)) {
                    if (!getActivity().isFinishing()) {
                        showRenamePdfDialog(path);
                    } else {
                        if (!getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), getString(R.string.pdf_saved) + path, Toast.LENGTH_SHORT).show();
                        }
                        openPdf(path);
                    }
                } else {
                    if (!getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), getString(R.string.pdf_saved) + path, Toast.LENGTH_SHORT).show();
                    }
                    openPdf(path);
                }
            } else {
                if (!getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return createPdfFile((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPdfFinished((String) o);
        }

        // onPause cancels the task and a cancelled task never reaches onPostExecute, so the PDF
        // state is released here
        @Override
        protected void onCancelled(Object o) {
            isPdfRunning = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The images go out as one ACTION_SEND_MULTIPLE intent without a chooser. From Android 7 (API
     * level N), content URIs from the app's FileProvider are used, because passing file URIs to
     * other apps fails there; older releases use plain file URIs.
     */
    private void shareImages(ArrayList imagePaths) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/jpeg");
        ArrayList<Uri> uris = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (String path : (ArrayList<String>) imagePaths) {
                File newImage = new File(path);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.cam.scanner.fileProvider", newImage);
                uris.add(uri);
            }
        } else {
            for (String path : (ArrayList<String>) imagePaths) {
                uris.add(Uri.fromFile(new File(path)));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    /**
     * The try block covers the whole send, so any exception, including the case where no app can
     * receive the file, is shown as no_app_share.
     */
    private void sharePdf(String path) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            Uri pdfUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfUri = FileProvider.getUriForFile(getActivity(), "com.cam.scanner.fileProvider", new File(path));
            } else {
                pdfUri = Uri.fromFile(new File(path));
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
        } catch (Exception e) {
            if (!getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.no_app_share, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends a single image through a chooser titled share_image; the URI follows the same Android
     * 7 rule as shareImages.
     */
    private void shareImage(String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(getActivity(), "com.cam.scanner.fileProvider", new File(path));
        } else {
            imageUri = Uri.fromFile(new File(path));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    /**
     * A mutable width and height pair used by fitSize and buildPdf; buildPdf shrinks the returned
     * fields in place.
     */
    private class Size {

        public int width;
        public int height;

        Size(int w, int h) {
            width = w;
            height = h;
        }
    }

    /**
     * Deletes the given files off the main thread while a progress dialog counts them;
     * doInBackground and onPostExecute forward to deleteFiles and onDeleteFinished.
     */
    private class DeleteTask extends AsyncTask {
        private String paths[];
        private ProgressDialog progressDialog;
        /**
         * Number of the file reached so far; written on the background thread and read by the
         * runnable posted to the UI thread.
         */
        private int progress = 0;

        DeleteTask(String[] paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            // The dialog opens with the first file already counted.
            progressDialog.setMessage("Deleting 1/" + paths.length);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Each file is handled in its own try block, so a failure on one does not stop the rest.
         * After each delete, a media scan of the path and a progress update are posted to the main
         * thread. Files that no longer exist are skipped without a progress update.
         */
        protected Void deleteFiles(Void... params) {
            for (int i = 0; i < paths.length; i++) {
                progress = i + 1;
                try {
                    final File file = new File(paths[i]);
                    if (file.exists()) {
                        file.delete();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppConstants.scanFile(getActivity(), file);
                                onDeleteProgress(progress);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
            return null;
        }

        /**
         * Only paths whose files are really gone are removed. In filtered mode they leave both
         * lists, so clearing the search does not bring them back. The empty-state check then looks
         * at whichever list the grid shows.
         */
        protected void onDeleteFinished(Void result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            super.onPostExecute(result);
            for (int i = 0; i < paths.length; i++) {
                // A file that could not be deleted stays listed.
                if (new File(paths[i]).exists()) continue;
                if (!isFiltered) {
                    allPaths.remove(paths[i]);
                } else {
                    filteredPaths.remove(paths[i]);
                    allPaths.remove(paths[i]);
                }
            }
            adapter.notifyDataSetChanged();
            if (!isFiltered) {
                if (allPaths.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                if (filteredPaths.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return deleteFiles((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteFinished((Void) o);
        }

        // onStop cancels the task; onResume reloads the lists from the folder
        @Override
        protected void onCancelled(Object o) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Posts the message change to the main thread, so it can be called from the background
         * loop as well as from onProgressUpdate.
         */
        protected void onDeleteProgress(final Integer... values) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.deleting) + String.valueOf(values[0]) + "/" + paths.length);
                    }
                }
            });
            super.onProgressUpdate(values);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDeleteProgress((Integer[]) values);
        }
    }

    /**
     * The message is the delete_mul text plus the count plus a singular or plural suffix; for 3
     * paths, for example, it is the count 3 followed by scans_ques. Only Yes starts a DeleteTask;
     * No does nothing.
     */
    private void confirmDelete(final String[] paths) {
        AlertDialog.Builder builder;
        if (PreferenceHelper.getPrefs(getActivity()).getBoolean("dark_theme", false)) {
            builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDarkTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        String modified = getString(R.string.delete_mul) + paths.length;
        if (paths.length > 1) {
            modified = modified + getString(R.string.scans_ques);
        } else {
            modified = modified + getString(R.string.scan_ques);
        }
        builder.setMessage(modified);

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The task is kept in deleteTask so that onStop can cancel it.
                deleteTask = new DeleteTask(paths);
                deleteTask.execute(new Void[0]);
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.show();
    }

    /**
     * An empty name shows enter_name and leaves the dialog open. The name gets .pdf appended
     * unless it already ends with it, and the target lives in the Documents folder, so "Invoice"
     * becomes Documents/Invoice.pdf. A missing source file just closes the dialog, and any
     * exception is shown as its message before the dialog closes.
     */
    private void renamePdf(EditText nameInput, String filePath, Dialog dialog, View v) {
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            Toast.makeText(getActivity(), R.string.enter_name, Toast.LENGTH_SHORT).show();
        } else {
            try {
                File pdfFile = new File(filePath);
                if (pdfFile.exists()) {
                    String folderPath = scanDir + "/Documents";
                    String newName = nameInput.getText().toString();
                    if (!newName.endsWith(".pdf")) {
                        newName = newName + ".pdf";
                    }
                    File newPDF = new File(folderPath + "/" + newName);
                    // An existing name is rejected and the dialog stays open, so no PDF is
                    // replaced. renameTo returning false is shown as rename_error. Only a
                    // successful rename opens the PDF.
                    if (newPDF.exists()) {
                        Toast.makeText(getActivity(), getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (pdfFile.renameTo(newPDF)) {
                        // The media scan makes the renamed file visible to other apps.
                        AppConstants.scanFile(getActivity(), newPDF);
                        Toast.makeText(getActivity(), getString(R.string.pdf_saved) + newPDF.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        openPdf(newPDF.getAbsolutePath());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }
    }

    /**
     * Keeps the generated name, announces the saved path and opens the PDF, as the no-rename
     * branch of onPdfFinished does.
     */
    private void skipPdfRename(File pdfFile, Dialog dialog, View v) {
        Toast.makeText(getActivity(), getString(R.string.pdf_saved) + pdfFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        openPdf(String.valueOf(pdfFile.getAbsolutePath()));
        dialog.dismiss();
    }

    /**
     * Clears the field; the TextWatcher then hides the clear icon.
     */
    private static void clearPdfNameInput(EditText nameInput, View v) {
        nameInput.setText("");
    }

    /**
     * Back and outside touches do not close this dialog, so the user leaves through rename or
     * cancel. Cancel still opens the PDF under its generated name.
     */
    private void showRenamePdfDialog(String path) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View view = null;
        if (PreferenceHelper.getPrefs(getActivity()).getBoolean("dark_theme", false)) {
            view = View.inflate(getActivity(), R.layout.common_popup_dark_theme, null);
        } else {
            view = View.inflate(getActivity(), R.layout.common_popup, null);
        }
        dialog.setContentView(view);
        final EditText nameInput = view.findViewById(R.id.commonInput);
        final ImageView closeIcon = view.findViewById(R.id.renameCloseIcon);
        final File pdfFile = new File(path);
        if (pdfFile.exists()) {
            String defaultName = pdfFile.getName();
            // The field is prefilled with the name up to its first dot, so Doc_123.pdf shows as
            // Doc_123, and the cursor is placed at the end.
            nameInput.setText(defaultName.substring(0, defaultName.indexOf(".")));
            nameInput.setSelection(nameInput.getText().length());
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible only while the field holds text.
                if (TextUtils.isEmpty(s.toString())) {
                    closeIcon.setVisibility(View.GONE);
                } else {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        view.findViewById(R.id.renameTextView).setOnClickListener(v -> renamePdf(nameInput, path, dialog, v));
        view.findViewById(R.id.cancelTextView).setOnClickListener(v -> skipPdfRename(pdfFile, dialog, v));
        closeIcon.setOnClickListener(v -> clearPdfNameInput(nameInput, v));
        dialog.show();
    }

    /**
     * From Android 7 on, the PDF is passed as a FileProvider content URI and the viewer is granted
     * read permission; older releases use a file URI. When no app handles application/pdf, a toast
     * is shown and the user is sent to a PDF viewer's store listing.
     */
    private void openPdf(String path) {
        Intent pdfIntent;
        try {
            pdfIntent = new Intent();
            pdfIntent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri pdfUri;
                pdfUri = FileProvider.getUriForFile(getActivity(), "com.cam.scanner.fileProvider", new File(path));
                pdfIntent.setDataAndType(pdfUri, "application/pdf");
            } else {
                pdfIntent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
            }
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.no_app_found),
                    Toast.LENGTH_LONG).show();
            promptPdfViewerInstall();
        }
    }

    private void promptPdfViewerInstall() {
        // Tries the store app's market URI first and falls back to the store's web page when no
        // app handles that URI.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.adobe.reader")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * Follows the same name rules as renamePdf, but appends .jpg and puts the target in scanDir.
     * On success both lists are updated: in filtered mode the old path is located in allPaths by
     * value, so the entry is replaced in both lists rather than removed. An existing target name
     * shows already_exists and keeps the dialog open.
     */
    private void renameImage(EditText nameInput, int pos, Dialog dialog, View v) {
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
        } else {
            try {
                File imageFile = null;
                if (isFiltered) {
                    imageFile = new File((String) filteredPaths.get(pos));
                } else {
                    imageFile = new File((String) allPaths.get(pos));
                }
                if (imageFile.exists()) {
                    String folderPath = scanDir;
                    String newName = nameInput.getText().toString();
                    if (!newName.endsWith(".jpg")) {
                        newName = newName + ".jpg";
                    }
                    final File renamedFile = new File(folderPath + "/" + newName);
                    if (renamedFile.exists()) {
                        Toast.makeText(getActivity(), getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                    } else {
                        if (imageFile.renameTo(renamedFile)) {
                            AppConstants.scanFile(getActivity(), renamedFile);
                            if (isFiltered) {
                                // indexOf locates the same path string in allPaths, so the full
                                // list stays in step with the filtered one.
                                int posInAllPaths = allPaths.indexOf(filteredPaths.get(pos));
                                allPaths.set(posInAllPaths, renamedFile.getAbsolutePath().toString());
                                filteredPaths.set(pos, renamedFile.getAbsolutePath().toString());
                            } else {
                                allPaths.set(pos, renamedFile.getAbsolutePath().toString());
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void clearImageNameInput(EditText nameInput, View v) {
        nameInput.setText("");
    }

    /**
     * Mirrors showRenamePdfDialog for the image at grid index pos, resolved against filteredPaths
     * or allPaths; cancel here only closes the dialog.
     */
    private void showRenameImageDialog(final int pos, boolean currentScan) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View view = null;
        if (PreferenceHelper.getPrefs(getActivity()).getBoolean("dark_theme", false)) {
            view = View.inflate(getActivity(), R.layout.common_popup_dark_theme, null);
        } else {
            view = View.inflate(getActivity(), R.layout.common_popup, null);
        }
        dialog.setContentView(view);
        final EditText nameInput = view.findViewById(R.id.commonInput);
        final ImageView closeIcon = view.findViewById(R.id.renameCloseIcon);
        final File imageFile;
        if (isFiltered) {
            imageFile = new File((String) filteredPaths.get(pos));
        } else {
            imageFile = new File((String) allPaths.get(pos));
        }
        if (imageFile.exists()) {
            String defaultName = imageFile.getName();
            // The field is prefilled with the file name up to its first dot.
            nameInput.setText(defaultName.substring(0, defaultName.indexOf(".")));
            nameInput.setSelection(nameInput.getText().length());
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    closeIcon.setVisibility(View.GONE);
                } else {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        view.findViewById(R.id.renameTextView).setOnClickListener(v -> renameImage(nameInput, pos, dialog, v));
        view.findViewById(R.id.cancelTextView).setOnClickListener(v -> dismissDialog(dialog, v));
        closeIcon.setOnClickListener(v -> clearImageNameInput(nameInput, v));
        dialog.show();
    }

    /**
     * The in-layout sheet is collapsed before the dialog opens, and a new BottomSheetDialog is
     * built on every call. The title shows the file name between the last slash and the last dot.
     * A name without a dot makes substring throw, which is caught and leaves the title as
     * inflated.
     */
    private void showItemSheet(final int pos) {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = View.inflate(getActivity(), R.layout.sheet, null);
        TextView labelForPdf = sheetView.findViewById(R.id.titleTV);
        try {
            String path = isFiltered ? (String) filteredPaths.get(pos) : (String) allPaths.get(pos);
            labelForPdf.setText(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
        } catch (Exception e) {

        }
        ListView listView = sheetView.findViewById(R.id.mListViewItems);
        BaseAdapter sheetAdapter = new SheetAdapter();
        listView.setAdapter(sheetAdapter);
        sheetAdapter.notifyDataSetChanged();
        sheetDialog.setContentView(sheetView);
        // Row taps are passed on together with the grid index captured here.
        listView.setOnItemClickListener((parent, view, position, id) -> onSheetItemClick(pos, parent, view, position, id));
        sheetDialog.show();
        // Once the sheet closes, the listener clears sheetDialog.
        sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sheetDialog = null;
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////
    // SHEET ADAPTER
    ///////////////////////////////////////////////////////////////////////

    final Integer openIcons[] = {R.drawable.ic_open, R.drawable.ic_edit,
            R.drawable.ic_share, R.drawable.ic_delete};

    /**
     * Icons for the sheet rows, index-aligned with sheetTitles; the dark set is used when
     * dark_theme is on. Both arrays must keep four entries in the same order as the labels, or
     * getView shows the wrong icon or indexes out of range.
     */
    final Integer darkOpenIcons[] = {R.drawable.ic_open_white, R.drawable.ic_edit_white_dm,
            R.drawable.ic_share_dm, R.drawable.ic_delete_dm};

    /**
     * Feeds sheetTitles into the sheet's ListView. getItem and getItemId return null and 0 because
     * clicks are handled by row position alone.
     */
    private class SheetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sheetTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on each call instead of reusing convertView, and the icon
            // and text colour are chosen from the current theme preference.
            View videoSheet = View.inflate(getActivity(), R.layout.bottom_sheet, null);
            ImageView cvThumbnail = videoSheet.findViewById(R.id.currentImage);
            TextView tvTitle = videoSheet.findViewById(R.id.mVideoTitle);
            tvTitle.setText(sheetTitles.get(position));
            if (PreferenceHelper.getPrefs(getActivity()).getBoolean("dark_theme", false)) {
                cvThumbnail.setImageResource(darkOpenIcons[position]);
                tvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkThemeWhiteColor));
            } else {
                cvThumbnail.setImageResource(openIcons[position]);
                tvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.bottomSheetRowColor));
            }
            return videoSheet;
        }
    }
}
