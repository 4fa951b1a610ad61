package jp.branotix.nobapp.soundanalyzer;

/**
 * The attribute arrays that the custom views read, as declared in res/values/attrs.xml.
 */
public final class StyleableAttrs {
    private StyleableAttrs() {
    }

    /** WaterfallView: label strip width, label text size. */
    public static final int[] waterfallViewAttrs = R.styleable.WaterfallView;
    /** A child of ResizeableLinearLayout: its maximum size. */
    public static final int[] ResizeableLinearLayout_Layout = R.styleable.ResizeableLinearLayout_Layout;
    /** ResizerView: thickness of the band that starts a drag. */
    public static final int[] ResizerView = R.styleable.ResizerView;
}
