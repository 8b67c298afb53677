/*
 * Names view ids of the crop screen and the result screen in one place. The values are the R.id
 * constants themselves, so a layout id renamed there changes here too.
 */
package core;

import com.cam.scanner.R;

/**
 * The scan screens' view ids.
 */
public class ViewIds {
    // Crop screen.
    public static final int progressBar = R.id.progressBar;
    /**
     * These are the same ids SelectedBitmapFragment looks up through R.id directly.
     */
    public static final int sourceImageView = R.id.sourceImageView;
    public static final int scanButton = R.id.scanButton;
    public static final int sourceFrame = R.id.sourceFrame;
    public static final int polygonView = R.id.polygonView;
    /**
     * The rotate buttons, back button, top bar and fragment container also belong to the crop
     * screen.
     */
    public static final int rotateLeftButton = R.id.rotateLeftButton;
    public static final int rotateRightButton = R.id.rotateRightButton;
    public static final int backButton = R.id.backButton;
    public static final int topBar = R.id.topBar;
    public static final int fragmentContainer = R.id.fragmentContainer;

    // Result screen.
    public static final int originalIcon = R.id.originalIcon;
    /**
     * The result screen has one icon per filter, with the unfiltered icon first.
     */
    public static final int filter1Icon = R.id.filter1Icon;
    public static final int filter2Icon = R.id.filter2Icon;
    public static final int filter3Icon = R.id.filter3Icon;
    public static final int filter4Icon = R.id.filter4Icon;
    public static final int filter5Icon = R.id.filter5Icon;
    public static final int filter6Icon = R.id.filter6Icon;
    public static final int filter7Icon = R.id.filter7Icon;
    public static final int filter8Icon = R.id.filter8Icon;
    public static final int filter9Icon = R.id.filter9Icon;
    /**
     * Each filter has a label, in the same order as its icon.
     */
    public static final int originalLabel = R.id.originalLabel;
    public static final int filter1Label = R.id.filter1Label;
    public static final int filter2Label = R.id.filter2Label;
    public static final int filter3Label = R.id.filter3Label;
    public static final int filter4Label = R.id.filter4Label;
    public static final int filter5Label = R.id.filter5Label;
    public static final int filter6Label = R.id.filter6Label;
    public static final int filter7Label = R.id.filter7Label;
    public static final int filter8Label = R.id.filter8Label;
    public static final int filter9Label = R.id.filter9Label;
    /**
     * The buttons begin with the unfiltered one and then filter 2.
     */
    public static final int originalButton = R.id.originalButton;
    public static final int filter2Button = R.id.filter2Button;
    public static final int filter3Button = R.id.filter3Button;
    public static final int filter4Button = R.id.filter4Button;
    public static final int filter5Button = R.id.filter5Button;
    public static final int filter6Button = R.id.filter6Button;
    public static final int filter7Button = R.id.filter7Button;
    public static final int filter8Button = R.id.filter8Button;
    public static final int filter9Button = R.id.filter9Button;
    /**
     * Other controls of the result screen.
     */
    public static final int invertButton = R.id.invertButton;
    public static final int slideLayout = R.id.slideLayout;
    /**
     * The same id ScannedResultFragment shows its image in.
     */
    public static final int previewView = R.id.previewView;
    public static final int saveButton = R.id.saveButton;
    public static final int topPanel = R.id.topPanel;
    public static final int bottomPanel = R.id.bottomPanel;
    /**
     * The action icons of the result screen's panels.
     */
    public static final int resetIcon = R.id.resetIcon;
    public static final int shareIcon = R.id.shareIcon;
    public static final int retakeIcon = R.id.retakeIcon;
    public static final int doneIcon = R.id.doneIcon;
    public static final int helpIcon = R.id.helpIcon;
}
