/*
 * A text view that may load a font asset named by a styled attribute. It shows its text in upper
 * case, with each run of formerly lower-case letters drawn at 80% size. The constructor applies
 * the font only when the shared config exists, and setText recomputes the upper-case text and its
 * size spans on every call.
 */
package com.bradeno.kotor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import java.util.LinkedList;

public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With no config the styleables can't be resolved, so the default typeface is kept. Errors
        // while loading the font are ignored as well.
        if (KotorApplication.config != null) {
            try {
                TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, KotorApplication.config.getStyleables(), 0, 0);
                try {
                    String font = ta.getString(KotorApplication.config.getResourceId("styleable", "Typefaced_font"));
                    if (null != font) {
                        Typeface tf = Typeface.createFromAsset(context.getAssets(), font);
                        setTypeface(tf);
                    }
                } finally {
                    // Recycled even when the font asset fails to load.
                    ta.recycle();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    @Override
    public final void setText(CharSequence text, BufferType type) {
      StringBuffer sb = new StringBuffer();
      LinkedList smallerLetters = new LinkedList();
      boolean makeSpanLetter = false;
      // startRange and endRange bound the current lower-case run, and both ends are inclusive
      // indexes.
      int startRange = 0;
      int endRange = 0;
      // Null clears the text, as it does in TextView.
      if(text == null) {
        text = "";
      }
      for(int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if(Character.isLetter(c) && Character.isLowerCase(c)) {
          c = Character.toUpperCase(c);
          if(!makeSpanLetter) {
            startRange = i;
            makeSpanLetter = true;
          }
          endRange = i;
        }
        else {
          // Any character that is not a lower-case letter closes the open run, so "abC d" records
          // run 0 to 1 at "C".
          if(makeSpanLetter) {
            smallerLetters.addLast(new Pair(startRange, endRange));
            makeSpanLetter = false;
          }          
        }
        sb.append(c);
      }
      // The passed buffer type is ignored; SPANNABLE is forced so the cast of getText below holds.
      super.setText(sb.toString(), BufferType.SPANNABLE);
      Spannable str = (Spannable)getText();
      for(Object o : smallerLetters) {
        Pair<Integer, Integer> p = (Pair<Integer, Integer>)o;
        // The end is exclusive in setSpan, so one is added to the inclusive endRange.
        str.setSpan(new RelativeSizeSpan(0.8f), p.first, p.second + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      }
      // A run still open after the loop, such as "d" at index 4 of "abC d", gets its span here.
      if(makeSpanLetter) {
        str.setSpan(new RelativeSizeSpan(0.8f), startRange, endRange + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      }
    }    
}
