package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that is always focused so that it will scroll text automagically.
 * Intercepts focus loss requests and ignores them.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always reporting focus keeps the marquee running even while another view actually holds
        // focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) { // ignore unfocus requests
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus would otherwise stop the scrolling, so only focus gains reach
        // TextView.
        if (hasWindowFocus) { // ignore no-focus notifications
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
