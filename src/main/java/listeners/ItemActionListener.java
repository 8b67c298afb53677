/*
 * Callbacks from the home screen's contextual bar: one for each bar item, and one for when the
 * selection is cleared.
 */
package listeners;

/**
 * The home screen's contextual bar actions, handed to the screen that owns the selection.
 */
public interface ItemActionListener {
    void onSelectionCleared();

    void onPdfAction();

    /** The bar's "done" item: deletes the selection. */
    void onDoneAction();

    void onShareAction();
}
