/*
 * Names the layouts of the scan screens, the result screen and the fragment host.
 */
package core;

import com.cam.scanner.R;

/**
 * The scan screens' layouts.
 */
public class LayoutIds {
    public static final int scanLayout = R.layout.scan_layout;
    public static final int activityResult = R.layout.activity_result;
    public static final int fragmentHostLayout = R.layout.fragment_host_layout;
}
