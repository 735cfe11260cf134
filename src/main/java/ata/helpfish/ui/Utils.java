/*
 * Static helpers for the soft keyboard and for TextViews styled through custom XML attributes. A
 * typeface is loaded from the assets under fonts/ and cached by its trimmed name. An optional
 * vertical gradient is applied to the text.
 */
package ata.helpfish.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ata.helpfish.R;

import java.util.HashMap;
import java.util.Map;

class Utils {

    static void showKeyboardTo(EditText view) {
        // Focus is requested first so the soft input attaches to this field. SHOW_FORCED asks the
        // IME to show even without an explicit user request.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    static void hideKeyboard(Activity activity) {
        // With no activity or no focused view, there is no window to hide the keyboard from.
        if (activity == null) { return; }
        View focus = activity.getCurrentFocus();
        if (focus == null) { return; }
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    static void setCustomFont(TextView view, Context context, AttributeSet attrs) {
        // nothing to apply in the layout editor preview
        if (view.isInEditMode()) { return; }

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        if (array == null) { return; }

        String typefaceName = array.getString(R.styleable.CustomFontTextView_typefaceAsset);
        Typeface typeface = Utils.getTypeface(context, typefaceName);
        if (typeface != null) {
            Typeface currentFace = view.getTypeface();
            // The view's current style, such as bold or italic, is kept on top of the new
            // typeface. With no current typeface, NORMAL is used.
            int style = (currentFace == null) ? Typeface.NORMAL : currentFace.getStyle();
            view.setTypeface(typeface, style);
        }

        // Integer.MIN_VALUE marks an unset color, and the gradient needs both ends set. It runs
        // top to bottom over one line height and repeats on each following line.
        final int startColor = array.getColor(R.styleable.CustomFontTextView_gradientStartColor, Integer.MIN_VALUE);
        final int endColor = array.getColor(R.styleable.CustomFontTextView_gradientEndColor, Integer.MIN_VALUE);
        if ((startColor != Integer.MIN_VALUE) && (endColor != Integer.MIN_VALUE)) {
            int[] colors = { startColor, endColor };
            float[] offsets = { 0f, 1f };
            Shader textShader = new LinearGradient(0, 0, 0, view.getLineHeight(),
                    colors, offsets, Shader.TileMode.REPEAT);
            view.getPaint().setShader(textShader);
        }

        array.recycle();
    }

    private static Typeface getTypeface(Context context, String fontName) {
        // A missing or blank name falls back to the default_font resource. The name is trimmed
        // before the cache lookup, so " a.ttf" and "a.ttf" share one entry.
        if (fontName == null || fontName.trim().isEmpty()) {
            fontName = context.getString(R.string.default_font);
        }
        fontName = fontName.trim();

        Typeface result = typefaceCache.get(fontName);
        if (result != null) { return result; }

        AssetManager assets = context.getAssets();
        try {
            result = Typeface.createFromAsset(assets, "fonts/" + fontName);
        }
        catch (Exception e) {
            // noop
        }
        // A load failure leaves result null and is not cached, so the next call for that name
        // tries the asset again.
        if (result != null) {
            typefaceCache.put(fontName, result);
        }
        return result;
    }

    /**
     * Shared by every caller for the life of the process and never cleared.
     */
    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    private Utils() {} // not instantiable
}
