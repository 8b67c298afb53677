// Stand-in for the contextual action bar library (not served by the registry): a Toolbar at the
// attach point shows the title, a close button and the menu while a selection is active.
package cab;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class ContextualBar {
    public interface Callback {
        boolean onPrepareActionMode(ContextualBar cab, Menu menu);

        boolean onActionItemClicked(MenuItem item);

        boolean onDestroyActionMode(ContextualBar cab);
    }

    private final AppCompatActivity activity;
    private final int attachId;
    private int menuRes, backgroundColorRes, closeDrawableRes;
    private CharSequence title;
    private Toolbar toolbar;
    private Callback callback;
    private boolean active, finishing;

    public ContextualBar(AppCompatActivity activity, int attachId) {
        this.activity = activity;
        this.attachId = attachId;
    }

    public ContextualBar setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public ContextualBar setBackgroundColorRes(int colorRes) {
        backgroundColorRes = colorRes;
        return this;
    }

    public ContextualBar setCloseDrawableRes(int drawableRes) {
        closeDrawableRes = drawableRes;
        return this;
    }

    public ContextualBar start(Callback callback) {
        this.callback = callback;
        toolbar = activity.findViewById(attachId);
        toolbar.getMenu().clear();
        if (menuRes != 0) toolbar.inflateMenu(menuRes);
        // The colour made opaque, so that the bar covers the toolbar under it.
        if (backgroundColorRes != 0) toolbar.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes) | 0xFF000000);
        if (closeDrawableRes != 0) toolbar.setNavigationIcon(closeDrawableRes);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(callback::onActionItemClicked);
        toolbar.setTitle(title);
        toolbar.setVisibility(View.VISIBLE);
        active = true;
        callback.onPrepareActionMode(this, toolbar.getMenu());
        return this;
    }

    public ContextualBar setTitle(CharSequence title) {
        this.title = title;
        if (toolbar != null) toolbar.setTitle(title);
        return this;
    }

    public ContextualBar setTitleRes(int titleRes, Object... args) {
        return setTitle(activity.getString(titleRes, args));
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Tells the callback, then hides the bar. The bar counts as active during the callback, and a
     * finish from within it does nothing more.
     */
    public void finish() {
        if (!active || finishing) return;
        finishing = true;
        callback.onDestroyActionMode(this);
        toolbar.setVisibility(View.GONE);
        active = finishing = false;
    }

    public void saveState(Bundle out) {
        if (!active) return;
        out.putIntArray("cab_state", new int[]{attachId, menuRes, backgroundColorRes, closeDrawableRes});
        out.putCharSequence("cab_title", title);
    }

    /** The bar saved in the bundle, started again, or null when none was active. */
    public static ContextualBar restoreState(Bundle in, AppCompatActivity activity, Callback callback) {
        if (in == null || !in.containsKey("cab_state")) return null;
        int[] state = in.getIntArray("cab_state");
        return new ContextualBar(activity, state[0]).setMenu(state[1]).setBackgroundColorRes(state[2])
                .setCloseDrawableRes(state[3]).setTitle(in.getCharSequence("cab_title")).start(callback);
    }
}
