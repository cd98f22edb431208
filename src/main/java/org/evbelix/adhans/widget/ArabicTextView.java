/*
 * A TextView that takes its typeface from a font name, either from the fontName XML attribute
 * during inflation or from setFont at runtime, looking each one up with Typefaces.get and the
 * view's context.
 */
package org.evbelix.adhans.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.evbelix.adhans.R;
import org.evbelix.adhans.util.Typefaces;

public class ArabicTextView extends TextView {

    /**
     * This constructor skips init, so a view built in code keeps the default typeface until
     * setFont is called.
     */
    public ArabicTextView(Context context) {
        super(context);
    }

    public ArabicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ArabicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray attributesArray = getContext().obtainStyledAttributes(attrs, R.styleable.ArabicTextView);

            // A null result means no font was given and the default typeface stays.
            final String font = attributesArray.getString(R.styleable.ArabicTextView_fontName);

            if (font != null) {
                final Typeface typeface = Typefaces.get(getContext(), font);

                // Keeps the style already applied, such as bold from textStyle, by deriving a
                // typeface of that style from the looked-up one.
                if (getTypeface() != null) {
                    setTypeface(Typeface.create(typeface, getTypeface().getStyle()));
                } else {
                    setTypeface(typeface);
                }
            }

            // Recycling must come after the last read from the array.
            attributesArray.recycle();
        }
    }

    /**
     * Unlike init, this does not carry over the current style.
     */
    public void setFont(String font) {
        final Typeface typeface = Typefaces.get(getContext(), font);
        setTypeface(typeface);
    }
}
