/*
 * Text entry view, set to a single line at start, that fits its text inside its maximum width and
 * height by choosing a text size with binary searches, and that limits input to 100 characters and
 * 20 laid-out lines, with no emoji and no newlines. Setters for style, size, lines and typeface,
 * along with text changes and size changes, all lead to adjustTextSize. That method recomputes the
 * content box and runs either the normal search, which picks one size for the whole text, or the
 * modern search, which picks a scale ratio and then a size for each line. The ISizeTester probes
 * fill mSpanPropertyListTest, and each probe that fits copies it into mSpanPropertyListApply,
 * which the span controller then applies. The searches also leave mLineCount behind, and a text
 * watcher undoes any insertion that pushes it past the line limit.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.ISizeTester;
import com.samsung.android.spacear.camera.interfaces.ITextEditor;
import com.samsung.android.spacear.camera.ui.span.SpanProperty;
import com.samsung.android.spacear.camera.ui.spancontroller.TE_AbsoluteSizeSpanController;
import com.samsung.android.spacear.camera.util.TextEditorUtils;

import java.util.ArrayList;
import java.util.List;

public class TextEditorEditText extends EditText implements ISizeTester {
    public static final int LEFT_ALIGNMENT = 19;
    public static final int MIDDLE_ALIGNMENT = 17;
    public static final float MODERN_MAX_FONT_RATIO = 50.0f;
    public static final float MODERN_MIN_FONT_RATIO = 1.0f;
    public static final float MODERN_MIN_FONT_SIZE = 20.0f;
    public static final int NORMAL_ALPHA = 1;
    public static final float NORMAL_MIN_FONT_SIZE = 1.0f;
    private static final int NO_LINE_LIMIT = -1;
    /**
     * Static, so turning it off in one instance pauses the line-limit watcher of every instance;
     * setText turns it off while it replaces text.
     */
    private static boolean mIsMonitoring = true;
    public static final int RIGHT_ALIGNMENT = 21;
    public static final int STYLE_MODERN = 2;
    public static final int STYLE_NONE = 0;
    public static final int STYLE_NORMAL = 1;
    /**
     * Upper bound on laid-out lines: probes that produce more lines fail, and when mLineCount is
     * above this value the watcher undoes an insertion.
     */
    public static final int TEXT_EDITOR_LINE_COUNT = 20;
    public static final int TEXT_EDITOR_MAX_LENGTH_COUNT = 100;
    /**
     * Maximum text size in dp for each theme, picked as MAX_FONT_SIZE[mTheme % 5]. With the
     * default theme 2 this is 20 dp, and with theme 1 it is 80 dp.
     */
    public static final float[] MAX_FONT_SIZE = {28.0f, 80.0f, 20.0f, 80.0f, 28.0f};
    private static final String TAG = TextEditorEditText.class.getSimpleName();
    public boolean isKeyboardHidden;
    TE_AbsoluteSizeSpanController mAbsoluteSizeSpanController;
    /**
     * Posted from onSizeChanged, so refitting runs from the message queue rather than inside the
     * size-change callback.
     */
    Runnable mAdjustResizeRunnable = new Runnable() {
        public void run() {
            TextEditorEditText.this.adjustTextSize();
        }
    };
    private TextWatcher mAdvanceLimitTextWatcher;
    private RectF mAvailableSpaceRectF;
    private GradientDrawable mBackgroundDrawable;
    public int[] mBraveBackgroundColors;
    private GradientDrawable mBraveBackgroundDrawable;
    private Toast mCharacterFullToast;
    public int[] mColors;
    private int mCornerRadius;
    public int mCursorPosition;
    private InputFilter mEmojiFilter;
    /**
     * Upper end of the modern ratio search (50). A ratio r scales mMinTextSize by r / 50.
     */
    private float mFontSizeRatio;
    private Toast mInvalidCharToast;
    private boolean mInitialized = false;
    private Configuration mLastConfiguration;
    private InputFilter.LengthFilter mLengthFilter;
    private int mLineCount;
    private Toast mLineFullToast;
    private int mMaxHeight;
    private int mMaxLines;
    private int mMaxWidth;
    private float mMinFontSizeRatio;
    private float mMinTextSize;
    /**
     * Result of the last search: a pixel size in normal style, or an integer ratio between the two
     * ratio bounds in modern style.
     */
    private float mRatio;
    /**
     * Spans that adjustTextSize applies; refilled from mSpanPropertyListTest after every probe
     * that fits.
     */
    List<SpanProperty> mSpanPropertyListApply;
    /**
     * Scratch per-line spans that the onTestSize probes overwrite on each call.
     */
    List<SpanProperty> mSpanPropertyListTest;
    private int mStyle;
    private int mTheme = 2;
    private ITextEditor mTextEditor;
    private TextPaint mTextPaint;
    private RectF mTextRectF;
    private float mTextSize;

    public TextEditorEditText(Context context) {
        super(context);
        init();
    }

    public TextEditorEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public TextEditorEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public static void startMonitor() {
        mIsMonitoring = true;
    }

    public static void stopMonitor() {
        mIsMonitoring = false;
    }

    public void clear() {
        Editable editableText = getEditableText();
        editableText.clear();
        this.mAbsoluteSizeSpanController.removeAllSpans(0, editableText.length());
    }

    public int[] getColorArray() {
        return this.mColors;
    }

    /**
     * Copies the given colors, which must be non-null. The arrays are reallocated only when the
     * length changes. mBraveBackgroundColors is resized along with mColors but is not filled here.
     */
    public void setColorArray(int[] colors) {
        int[] currentColors = this.mColors;
        if (currentColors == null || currentColors.length != colors.length) {
            this.mColors = new int[colors.length];
            this.mBraveBackgroundColors = new int[colors.length];
        }
        System.arraycopy(colors, 0, this.mColors, 0, colors.length);
    }

    public int getMaxLines() {
        return this.mMaxLines;
    }

    /**
     * Records the limit for this class and refits; NO_LINE_LIMIT stands for no limit.
     */
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.mMaxLines = maxLines;
        adjustTextSize();
    }

    public List<SpanProperty> getSpanProperties() {
        return this.mSpanPropertyListApply;
    }

    /**
     * On a back key release, the first press hides the keyboard and sets isKeyboardHidden. A later
     * press, or one made while no keyboard is open, goes to the editor's onBackPressed. Every back
     * release is consumed, even when no editor is set; other keys get the default handling.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_UP) {
            return super.onKeyPreIme(keyCode, keyEvent);
        }
        super.onKeyPreIme(keyCode, keyEvent);
        if (this.mTextEditor != null) {
            if (this.isKeyboardHidden || !TextEditorUtils.isKeyboardOpened(getContext())) {
                Log.d(TAG, "onKeyPreIme - onBackPressed");
                this.mTextEditor.onBackPressed();
            } else {
                Log.d(TAG, "onKeyPreIme - hideKeyboard");
                this.mTextEditor.hideKeyboard();
                this.isKeyboardHidden = true;
            }
        }
        return true;
    }

    /**
     * Probe for the modern search. It lays the text out at the base size mMinTextSize × ratio,
     * then for each resulting line finds the largest size up to mTextSize × ratio that keeps the
     * line within mMaxWidth, and adds up the line heights. It returns the line count, or -1 when
     * the layout exceeds 20 lines or the total exceeds mMaxHeight. For example, 60 px × 0.5 gives
     * a 30 px base layout.
     */
    public int onTestSize(float fontSizeRatio) {
        int minSize = Math.round(this.mMinTextSize * fontSizeRatio);
        this.mTextPaint.setTextSize((float) minSize);
        String text = getText().toString();
        int length = length();
        TextPaint textPaint = this.mTextPaint;
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, length, textPaint, this.mMaxWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier()).setIncludePad(true).build();
        if (layout.getLineCount() <= TEXT_EDITOR_LINE_COUNT) {
            int totalHeight = 0;
            this.mSpanPropertyListTest.clear();
            for (int line = 0; line < layout.getLineCount(); line++) {
                this.mSpanPropertyListTest.add(new SpanProperty(minSize, layout.getLineStart(line), layout.getLineEnd(line), Spanned.SPAN_INCLUSIVE_EXCLUSIVE));
            }
            // Sum the fitted heights of all lines; give up once the available height is exceeded
            for (SpanProperty spanProperty : this.mSpanPropertyListTest) {
                totalHeight += binaryTextSizeSearch(minSize, Math.round(this.mTextSize * fontSizeRatio), spanProperty, this);
                if (totalHeight > this.mMaxHeight) {
                    totalHeight = -1;
                    break;
                }
            }
            return totalHeight != -1 ? layout.getLineCount() : -1;
        }
        return -1;
    }

    /**
     * Probe for normal style. The text block at suggestedSize is measured as the layout height by
     * the widest line, anchored at the origin like availableSpace. It fits only if it has at most
     * 20 lines and that rectangle lies inside availableSpace. Every line gets a span of
     * suggestedSize in mSpanPropertyListTest.
     */
    public int onTestSize(int suggestedSize, RectF availableSpace) {
        this.mTextRectF.offsetTo(0.0f, 0.0f);
        this.mTextPaint.setTextSize((float) suggestedSize);
        String text = getText().toString();
        int length = text.length();
        TextPaint textPaint = this.mTextPaint;
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, length, textPaint, this.mMaxWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier()).setIncludePad(true).build();
        if (layout.getLineCount() <= TEXT_EDITOR_LINE_COUNT) {
            int maxLineWidth = -1;
            this.mSpanPropertyListTest.clear();
            RectF textRectF = this.mTextRectF;
            textRectF.bottom = textRectF.top + ((float) layout.getHeight());
            for (int line = 0; line < layout.getLineCount(); line++) {
                this.mSpanPropertyListTest.add(new SpanProperty(suggestedSize, layout.getLineStart(line), layout.getLineEnd(line), Spanned.SPAN_INCLUSIVE_EXCLUSIVE));
                if (maxLineWidth < layout.getLineWidth(line)) {
                    maxLineWidth = (int) layout.getLineWidth(line);
                }
            }
            RectF textRectF2 = this.mTextRectF;
            textRectF2.right = textRectF2.left + ((float) maxLineWidth);
            if (availableSpace.contains(this.mTextRectF)) {
                return layout.getLineCount();
            }
        }
        return -1;
    }

    /**
     * One-line width check. It returns the line height at suggestedSize, or -1 when the text is
     * wider than mMaxWidth. The height is the font's top-to-bottom extent times the spacing
     * multiplier, plus the extra spacing, rounded. For example, an extent of 30.4 px, multiplier
     * 1.0 and extra 2 gives 32.
     */
    public int onTestSize(int suggestedSize, String testText) {
        this.mTextPaint.setTextSize((float) suggestedSize);
        if (Math.ceil((double) this.mTextPaint.measureText(testText)) <= this.mMaxWidth) {
            return Math.round(getLineSpacingMultiplier() * (this.mTextPaint.getFontMetrics().bottom - this.mTextPaint.getFontMetrics().top) + getLineSpacingExtra());
        }
        return -1;
    }

    /**
     * Returns the height of testText[startIndex, endIndex) laid out at suggestedSize if it stays
     * on one line, else -1. An empty range is replaced by a single space so a height is still
     * produced. A trailing newline is left out of the layout so it does not add a line.
     */
    public int onTestSize(int suggestedSize, String testText, int startIndex, int endIndex) {
        this.mTextPaint.setTextSize((float) suggestedSize);
        if (startIndex >= endIndex) {
            testText = " ";
            endIndex = 1;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(testText, startIndex, testText.charAt(endIndex - 1) == '\n' ? endIndex - 1 : endIndex, this.mTextPaint, this.mMaxWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier()).setIncludePad(true).build();
        if (layout.getLineCount() <= 1) {
            return layout.getHeight();
        }
        return -1;
    }

    /**
     * Clears the stroke width and shader on the view's paint, undoing the gradient that
     * updateEffect sets.
     */
    public void resetEffectText() {
        Paint paint = getPaint();
        getPaint().setStrokeWidth(0.0f);
        paint.setShader((Shader) null);
    }

    /**
     * Only the background changes; the drawable keeps the corner radius set in onDensityChanged.
     */
    public void setColorStyle(int backgroundColor, int foregroundColor) {
        this.mBackgroundDrawable.setColor(backgroundColor);
        setBackground(this.mBackgroundDrawable);
    }

    /**
     * Like setMaxLines, records the count so the next fit uses it.
     */
    public void setLines(int lines) {
        super.setLines(lines);
        this.mMaxLines = lines;
        adjustTextSize();
    }

    /**
     * Does not refit; the new width is used by the next adjustTextSize.
     */
    public void setMaxWidth(int maxPixels) {
        super.setMaxWidth(maxPixels);
    }

    public void setSingleLine() {
        super.setSingleLine();
        this.mMaxLines = 1;
        adjustTextSize();
    }

    /**
     * false maps to NO_LINE_LIMIT.
     */
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            this.mMaxLines = 1;
        } else {
            this.mMaxLines = NO_LINE_LIMIT;
        }
        adjustTextSize();
    }

    /**
     * Normal style allows sizes down to 1 dp and modern style down to 20 dp; both take their
     * maximum from MAX_FONT_SIZE by theme. Any other value only stores the style, and
     * adjustTextSize then fits nothing. Refitting runs only when the style value changes, so new
     * bounds for an unchanged style wait for the next adjustTextSize.
     */
    public void setStyle(int newStyle) {
        int oldStyle = this.mStyle;
        this.mStyle = newStyle;
        if (newStyle == STYLE_NORMAL) {
            this.mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NORMAL_MIN_FONT_SIZE, getResources().getDisplayMetrics());
            float[] maxFontSizes = MAX_FONT_SIZE;
            this.mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxFontSizes[this.mTheme % maxFontSizes.length], getResources().getDisplayMetrics());
        } else if (newStyle == STYLE_MODERN) {
            this.mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MODERN_MIN_FONT_SIZE, getResources().getDisplayMetrics());
            float[] maxFontSizes = MAX_FONT_SIZE;
            this.mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxFontSizes[this.mTheme % maxFontSizes.length], getResources().getDisplayMetrics());
        }
        if (oldStyle != newStyle) {
            adjustTextSize();
        }
    }

    /**
     * Text set from code skips the line-limit watcher. Monitoring is turned back on afterwards,
     * whatever its state was before.
     */
    public void setText(CharSequence text, TextView.BufferType bufferType) {
        stopMonitor();
        super.setText(text, bufferType);
        startMonitor();
    }

    public void setTextEditor(ITextEditor textEditor) {
        this.mTextEditor = textEditor;
    }

    /**
     * With a style set, the value is not displayed directly; it is stored unconverted as the pixel
     * upper bound of the search.
     */
    public void setTextSize(float size) {
        if (this.mStyle == STYLE_NONE) {
            super.setTextSize(size);
            return;
        }
        this.mTextSize = size;
        adjustTextSize();
    }

    /**
     * Converts the size to pixels using the view's resources, or the system resources when there
     * is no context, and stores it as the search's upper bound.
     */
    public void setTextSize(int unit, float size) {
        if (this.mStyle == STYLE_NONE) {
            super.setTextSize(unit, size);
            return;
        }
        Context context = getContext();
        Resources system = Resources.getSystem();
        if (context != null) {
            system = context.getResources();
        }
        this.mTextSize = TypedValue.applyDimension(unit, size, system.getDisplayMetrics());
        adjustTextSize();
    }

    /**
     * The theme selects the maximum size (through setStyle) and the background drawable, with
     * theme 1 using the second drawable. The gradient is then rebuilt.
     */
    public void setTheme(int theme) {
        this.mTheme = theme;
        setStyle(STYLE_NORMAL);
        if (theme == 1) {
            setBackground(this.mBraveBackgroundDrawable);
        } else {
            setBackground(this.mBackgroundDrawable);
        }
        updateEffect();
    }

    /**
     * mTextPaint has no initializer, so a paint created here during the superclass constructor
     * survives field initialization. This is the only place it is created, and every probe
     * measures with it. It copies the view's paint and then keeps the typeface in sync.
     */
    public void setTypeface(Typeface typeface) {
        if (this.mTextPaint == null) {
            this.mTextPaint = new TextPaint(getPaint());
        }
        this.mTextPaint.setTypeface(typeface);
        super.setTypeface(typeface);
        adjustTextSize();
    }

    /**
     * Builds a vertical gradient over the content height (measured height minus vertical compound
     * padding), with colors evenly spaced because positions are null. It needs non-empty text and
     * at least two colors; otherwise the paint stays plain after the reset.
     */
    public void updateEffect() {
        Log.d(TAG, "updateEffect");
        resetEffectText();
        if (!getText().toString().equals("") && this.mColors != null && this.mColors.length > 1) {
            getPaint().setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) (getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop()), this.mColors, (float[]) null, Shader.TileMode.CLAMP));
        }
    }

    /**
     * Compares against the saved configuration before overwriting it. The toasts are rebuilt only
     * when the language or country actually differs, and the corner radius is read again on a
     * density change.
     */
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int diff = configuration.diff(this.mLastConfiguration);
        if (TextEditorUtils.isBitMaskEnabled(diff, ActivityInfo.CONFIG_LOCALE) && (!configuration.getLocales().get(0).getLanguage().equals(this.mLastConfiguration.getLocales().get(0).getLanguage()) || !configuration.getLocales().get(0).getCountry().equals(this.mLastConfiguration.getLocales().get(0).getCountry()))) {
            onLanguageChanged();
        }
        if (TextEditorUtils.isBitMaskEnabled(diff, ActivityInfo.CONFIG_DENSITY)) {
            onDensityChanged();
        }
        this.mLastConfiguration.setTo(configuration);
    }

    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Refits only when the size really changes. The gradient is rebuilt every time because its
     * height comes from the measured height.
     */
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!(width == oldWidth && height == oldHeight)) {
            post(this.mAdjustResizeRunnable);
        }
        updateEffect();
    }

    /**
     * The done button is shown when the trimmed text is non-empty, and the extrusion call fires
     * when the trimmed length is exactly 4. Fitting is skipped above 100 characters.
     */
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (this.mTextEditor != null) {
            int length = getText().toString().trim().length();
            this.mTextEditor.setTextDoneVisibility(length > 0);
            if (length == 4) {
                this.mTextEditor.setTextExtrusionVisibility();
            }
        }
        if (length() <= TEXT_EDITOR_MAX_LENGTH_COUNT) {
            adjustTextSize();
        }
    }

    /**
     * Skipped until init finishes. The initializer of mInitialized resets it to false after the
     * superclass constructor, and init's own setSingleLine call would otherwise run before the
     * rectangles and lists exist. The content box is the maximum size minus compound padding: a
     * max width of 500 with 20 px of padding on each side gives 460. Nothing is fitted when that
     * width is not positive.
     */
    private void adjustTextSize() {
        if (this.mInitialized) {
            this.mMaxHeight = getMaxHeight() - getCompoundPaddingTop();
            int availableHeight = this.mMaxHeight - getCompoundPaddingBottom();
            this.mMaxHeight = availableHeight;
            this.mMaxWidth = (getMaxWidth() - getCompoundPaddingLeft()) - getCompoundPaddingRight();
            if (this.mMaxWidth > 0) {
                // The available rectangle starts at the origin so it can be compared directly with
                // the probe's text rectangle.
                this.mAvailableSpaceRectF.offsetTo(0.0f, 0.0f);
                RectF rectF = this.mAvailableSpaceRectF;
                rectF.right = rectF.left + ((float) this.mMaxWidth);
                RectF rectF2 = this.mAvailableSpaceRectF;
                rectF2.bottom = rectF2.top + ((float) availableHeight);
                int style = this.mStyle;
                if (style == STYLE_NORMAL) {
                    applyNormalStyle();
                } else if (style == STYLE_MODERN) {
                    applyModernStyle();
                }
            }
        }
    }

    /**
     * The final size is ratio × mMinTextSize / 50. For example, ratio 25 with mMinTextSize 60 px
     * sets 30 px, the same base size the winning probe used. Old spans over the whole text are
     * removed before the per-line spans are applied.
     */
    private void applyModernStyle() {
        this.mRatio = (float) binaryFontRatioSearch(Math.round(this.mMinFontSizeRatio), Math.round(this.mFontSizeRatio), this);
        this.mAbsoluteSizeSpanController.removeAllSpans(0, length());
        this.mAbsoluteSizeSpanController.applyAllSpans(this.mSpanPropertyListApply);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, (this.mRatio * this.mMinTextSize) / this.mFontSizeRatio);
    }

    /**
     * Here mRatio is the pixel size found between mMinTextSize and mTextSize.
     */
    private void applyNormalStyle() {
        this.mRatio = (float) binaryTextSizeSearch(Math.round(this.mMinTextSize), Math.round(this.mTextSize), this, this.mAvailableSpaceRectF);
        this.mAbsoluteSizeSpanController.removeAllSpans(0, length());
        this.mAbsoluteSizeSpanController.applyAllSpans(this.mSpanPropertyListApply);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mRatio);
    }

    /**
     * Searches integer ratios from start to end for the largest one that fits, probing with mid /
     * end; start 1 and end 50 first try 25, which is 0.5. The apply list is seeded with one
     * whole-text span at the smallest ratio's size, which stays if no ratio fits. mLineCount
     * starts at 21, one above the line limit, so the watcher treats the text as too long in that
     * case.
     */
    private int binaryFontRatioSearch(int start, int end, ISizeTester sizeTester) {
        this.mSpanPropertyListApply.clear();
        this.mSpanPropertyListApply.add(new SpanProperty(Math.round((this.mMinFontSizeRatio * this.mMinTextSize) / this.mFontSizeRatio), 0, length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE));
        this.mLineCount = 21;
        int best = start;
        int high = end;
        while (start <= high) {
            // The unsigned shift halves the sum without a sign problem on overflow.
            int mid = (start + high) >>> 1;
            int lineCount = sizeTester.onTestSize(((float) mid) / ((float) end));
            if (lineCount >= 0) {
                this.mLineCount = lineCount;
                best = mid;
                start = mid + 1;
                this.mSpanPropertyListApply.clear();
                this.mSpanPropertyListApply.addAll(this.mSpanPropertyListTest);
            } else {
                high = mid - 1;
            }
        }
        return best;
    }

    /**
     * Finds the largest pixel size in [start, end] whose layout fits availableSpace. Each fitting
     * probe raises the lower bound and copies its spans into the apply list, so the list matches
     * the returned size. If nothing fits, start is returned, the apply list keeps its previous
     * contents and mLineCount stays 21.
     */
    private int binaryTextSizeSearch(int start, int end, ISizeTester sizeTester, RectF availableSpace) {
        this.mLineCount = 21;
        int best = start;
        while (start <= end) {
            int mid = (start + end) >>> 1;
            int lineCount = sizeTester.onTestSize(mid, availableSpace);
            if (lineCount >= 0) {
                this.mLineCount = lineCount;
                best = mid;
                start = mid + 1;
                this.mSpanPropertyListApply.clear();
                this.mSpanPropertyListApply.addAll(this.mSpanPropertyListTest);
            } else {
                end = mid - 1;
            }
        }
        return best;
    }

    /**
     * Per-line search for the largest size whose text fits mMaxWidth on one line. It writes that
     * size into the span and returns the line height at that size. When no size fits, the span
     * gets start and the returned height is 0, which adds nothing to the caller's total.
     */
    private int binaryTextSizeSearch(int start, int end, SpanProperty spanProperty, ISizeTester sizeTester) {
        String text = getText().subSequence(spanProperty.getStart(), spanProperty.getEnd()).toString();
        int height = 0;
        int best = start;
        while (start <= end) {
            int mid = (start + end) >>> 1;
            int lineHeight = sizeTester.onTestSize(mid, text);
            if (lineHeight >= 0) {
                best = mid;
                height = lineHeight;
                start = mid + 1;
            } else {
                end = mid - 1;
            }
        }
        spanProperty.setSize(best);
        return height;
    }

    /**
     * Sets up input limits, size bounds and helpers. The drawables are created before
     * onDensityChanged, which sets their corner radius. mInitialized is set last so fitting runs
     * only once every field it reads exists.
     */
    private void init() {
        setInputType(524289);
        setImeOptions(268435462);
        setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        setSingleLine(true);
        setPrivateImeOptions("disableEmoticonInput=true;disableVoiceInput=true;disableImage=true;disableLiveMessage=true;disableGifKeyboard=true;disableSticker=true");
        setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        setTextIsSelectable(true);
        this.mFontSizeRatio = MODERN_MAX_FONT_RATIO;
        this.mMinFontSizeRatio = MODERN_MIN_FONT_RATIO;
        // 0 means nothing has set a limit yet, so it becomes NO_LINE_LIMIT.
        if (this.mMaxLines == 0) {
            this.mMaxLines = NO_LINE_LIMIT;
        }
        this.mStyle = STYLE_NORMAL;
        this.mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NORMAL_MIN_FONT_SIZE, getResources().getDisplayMetrics());
        float[] maxFontSizes = MAX_FONT_SIZE;
        this.mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxFontSizes[this.mTheme % maxFontSizes.length], getResources().getDisplayMetrics());
        this.mLastConfiguration = new Configuration(getResources().getConfiguration());
        this.mBackgroundDrawable = new GradientDrawable();
        this.mBraveBackgroundDrawable = new GradientDrawable();
        this.mAvailableSpaceRectF = new RectF();
        this.mTextRectF = new RectF();
        this.mSpanPropertyListTest = new ArrayList<>();
        this.mSpanPropertyListApply = new ArrayList<>();
        onLanguageChanged();
        onDensityChanged();
        setupLengthFilter();
        setupSpanController();
        setupTextWatcher();
        this.mInitialized = true;
    }

    private void onDensityChanged() {
        this.mCornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.edit_text_corner_radius);
        this.mBackgroundDrawable.setCornerRadius((float) this.mCornerRadius);
        this.mBraveBackgroundDrawable.setCornerRadius((float) this.mCornerRadius);
    }

    /**
     * The toasts are built with the current locale's strings, which is why a language change
     * rebuilds them.
     */
    private void onLanguageChanged() {
        this.mCharacterFullToast = Toast.makeText(getContext(), getContext().getString(R.string.maximum_number_of_characters_reached), Toast.LENGTH_SHORT);
        this.mLineFullToast = Toast.makeText(getContext(), getContext().getString(R.string.maximum_number_of_lines_reached), Toast.LENGTH_SHORT);
        this.mInvalidCharToast = Toast.makeText(getContext(), getContext().getString(R.string.toast_invalid_character), Toast.LENGTH_SHORT);
    }

    /**
     * Three filters run in order: a 100-character cap, an emoji rejecter and a newline stripper.
     * setFilters replaces any filters set earlier.
     */
    private void setupLengthFilter() {
        this.mLengthFilter = new InputFilter.LengthFilter(TEXT_EDITOR_MAX_LENGTH_COUNT) {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // LengthFilter returns non-null only when it trims or blocks input, so the toast
                // shows only when the cap is hit. Cancelling first restarts a toast that is
                // already on screen.
                CharSequence filter = super.filter(source, start, end, dest, dstart, dend);
                if (filter != null && TextEditorEditText.this.mCharacterFullToast != null) {
                    TextEditorEditText.this.mCharacterFullToast.cancel();
                    TextEditorEditText.this.mCharacterFullToast.show();
                }
                return filter;
            }
        };
        this.mEmojiFilter = (source, start, end, dest, dstart, dend) -> {
            // Pure deletions pass through unchanged.
            if (source.length() == 0 && dstart == dend) {
                return null;
            }
            // Returning null keeps the input as typed. That happens when only part of source is
            // being inserted, or when source holds no emoji.
            if ((source.length() > end - start) || !TextEditorUtils.hasEmojiString(source)) {
                return null;
            }
            Log.d(TAG, "hasEmojiString");
            if (this.mInvalidCharToast != null) {
                this.mInvalidCharToast.cancel();
                this.mInvalidCharToast.show();
            }
            // Keep the replaced range unchanged so the emoji is rejected
            return dest.subSequence(dstart, dend);
        };
        setFilters(new InputFilter[]{this.mLengthFilter, this.mEmojiFilter, new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Newlines are removed instead of rejecting the whole input, which keeps the text
                // on one line.
                if (source.toString().contains("\n")) {
                    return source.toString().replaceAll("\n", "");
                }
                return null;
            }
        }});
    }

    private void setupSpanController() {
        this.mAbsoluteSizeSpanController = new TE_AbsoluteSizeSpanController(this);
    }

    /**
     * Undoes any growing edit that leaves mLineCount above the line limit. adjustTextSize sets
     * mLineCount from onTextChanged, which runs before afterTextChanged for the same edit.
     */
    private void setupTextWatcher() {
        this.mAdvanceLimitTextWatcher = new TextWatcher() {
            int mAfter;
            int mBefore;
            private String mPrevValidString;
            boolean mReplaced;

            public void afterTextChanged(Editable editable) {
                if (TextEditorEditText.mIsMonitoring) {
                    // Only edits that insert more than they remove are checked, so deletions are
                    // always kept.
                    if (this.mBefore < this.mAfter) {
                        if (TextEditorEditText.this.mLineCount > TEXT_EDITOR_LINE_COUNT) {
                            if (!(TextEditorEditText.this.mLineFullToast == null || TextEditorEditText.this.mLineFullToast.getView().isShown())) {
                                TextEditorEditText.this.mLineFullToast.show();
                            }
                            this.mReplaced = true;
                        }
                        if (this.mReplaced) {
                            // Restores the text saved in beforeTextChanged; this replace passes
                            // through the watcher again.
                            editable.replace(0, TextEditorEditText.this.length(), this.mPrevValidString);
                        }
                    }
                }
            }

            // While monitoring is on, saves the text and the replaced and inserted counts, and
            // resets mReplaced for each edit.
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                if (TextEditorEditText.mIsMonitoring) {
                    this.mReplaced = false;
                    this.mPrevValidString = text.toString();
                    this.mBefore = count;
                    this.mAfter = after;
                }
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        };
        addTextChangedListener(this.mAdvanceLimitTextWatcher);
    }
}
