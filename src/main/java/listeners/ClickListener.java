/*
 * Reports a tap on a list row's option button by the row's position.
 */
package listeners;

/**
 * A list row's option button.
 */
public interface ClickListener {
    void onOptionClicked(int position);
}
