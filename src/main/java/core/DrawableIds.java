/*
 * Gathers the result screen's filter icon drawables so code can pick one by filter and state. Each
 * filter has a plain icon and a selected one, and most have a dark-theme one.
 */
package core;

import com.cam.scanner.R;

/**
 * The result screen's filter icons: normal, for the dark theme, and selected.
 */
public class DrawableIds {
    /**
     * The unfiltered image's icons: plain, dark theme, and selected.
     */
    public static final int icOriginal = R.drawable.ic_original;
    public static final int icOriginalDark = R.drawable.ic_original_dark;
    public static final int icOriginalSelected = R.drawable.ic_original_selected;
    /**
     * Filter 1 lists only a plain and a selected icon.
     */
    public static final int icFilter1 = R.drawable.ic_filter1;
    public static final int icFilter1Selected = R.drawable.ic_filter1_selected;
    /**
     * From filter 2 on, each filter has a plain icon, a dark-theme icon and a selected icon, in
     * that order.
     */
    public static final int icFilter2 = R.drawable.ic_filter2;
    public static final int icFilter2Dark = R.drawable.ic_filter2_dark;
    public static final int icFilter2Selected = R.drawable.ic_filter2_selected;
    public static final int icFilter3 = R.drawable.ic_filter3;
    public static final int icFilter3Dark = R.drawable.ic_filter3_dark;
    public static final int icFilter3Selected = R.drawable.ic_filter3_selected;
    public static final int icFilter4 = R.drawable.ic_filter4;
    public static final int icFilter4Dark = R.drawable.ic_filter4_dark;
    public static final int icFilter4Selected = R.drawable.ic_filter4_selected;
    public static final int icFilter6 = R.drawable.ic_filter6;
    public static final int icFilter6Dark = R.drawable.ic_filter6_dark;
    public static final int icFilter6Selected = R.drawable.ic_filter6_selected;
    public static final int icFilter7 = R.drawable.ic_filter7;
    public static final int icFilter7Dark = R.drawable.ic_filter7_dark;
    public static final int icFilter7Selected = R.drawable.ic_filter7_selected;
    public static final int icFilter8 = R.drawable.ic_filter8;
    public static final int icFilter8Dark = R.drawable.ic_filter8_dark;
    public static final int icFilter8Selected = R.drawable.ic_filter8_selected;
    public static final int icFilter9 = R.drawable.ic_filter9;
    public static final int icFilter9Dark = R.drawable.ic_filter9_dark;
    public static final int icFilter9Selected = R.drawable.ic_filter9_selected;
}
