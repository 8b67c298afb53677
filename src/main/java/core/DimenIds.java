package core;

import com.cam.scanner.R;

/**
 * The scan screens' dimensions.
 */
public class DimenIds {
    /** The corner view's margin around the shown image, so its handles can reach the edges. */
    public static final int scanPadding = R.dimen.scan_padding;
}
