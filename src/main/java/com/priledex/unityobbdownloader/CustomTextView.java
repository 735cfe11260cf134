/*
 * A TextView that takes its font from a typefaceAsset layout attribute, looking that font up in
 * the shared FontCache while it is being constructed.
 */
package com.priledex.unityobbdownloader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.unity3d.plugin.downloader.R;

public class CustomTextView extends TextView {
    /**
     * Both shorter constructors chain down to the three-argument one, so the font is applied
     * whichever constructor is used.
     */
    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Applies the font named by the typefaceAsset attribute from FontCache, keeping the current
     * typeface's style (normal when none is set).
     */
    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // the layout editor does not run the app's font cache setup
        if (isInEditMode() && FontCache.getInstance() == null) {
            FontCache.initialize(context.getAssets());
        }
        // With null attrs no typefaceAsset value is found, so the view keeps its default font.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        if (attributeArray != null) {
            String typefaceAssetPath = attributeArray.getString(R.styleable.CustomFont_typefaceAsset);
            if (!TextUtils.isEmpty(typefaceAssetPath)) {
                Typeface font = FontCache.getInstance().getFont(typefaceAssetPath);
                // The style is read before setTypeface replaces the typeface, so a bold or italic
                // style from the layout carries over to the asset font.
                int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
                if (font != null) {
                    setTypeface(font, style);
                } else {
                    Log.e("CustomTextView", String.format("Could not create a font from asset: %s", typefaceAssetPath));
                }
            }
            // The TypedArray is released here whether or not a font was found or applied.
            attributeArray.recycle();
        }
    }
}
