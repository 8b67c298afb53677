package listeners;

/**
 * What an item of a selectable list reports to its screen.
 */
public interface SelectionActionListener {
    /** A long press: starts the selection at this item. */
    void onItemLongClicked(int position);

    /** The item's "more" button. */
    void onMoreClicked(int position);
}
