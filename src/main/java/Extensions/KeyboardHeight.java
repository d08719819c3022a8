/*
 * Detects the on-screen keyboard by watching global layout changes of the activity's root view and
 * comparing the view's height with the visible display frame. The listener is called only when the
 * open or closed state flips, with the covered height on opening and 0 on closing, and not for
 * height changes while the keyboard stays open. A listener set later receives only later
 * transitions.
 */
package Extensions;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHeight {
    private View rootView;
    private boolean isKeyboardOpen = false;
    private OnKeyboardHeightChangedListener listener;

    public KeyboardHeight(Activity activity) {
        rootView = activity.findViewById(android.R.id.content).getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int previousHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getHeight() - r.bottom;

                // More than 15% of the root height counts as open: a 2000 px root with the visible
                // bottom at 1300 gives 700, above the 300 threshold.
                if (heightDiff > rootView.getHeight() * 0.15) {
                    if (!isKeyboardOpen) {
                        isKeyboardOpen = true;
                        if (listener != null) {
                            listener.onKeyboardHeightChanged(heightDiff);
                        }
                    }
                } else {
                    if (isKeyboardOpen) {
                        isKeyboardOpen = false;
                        if (listener != null) {
                            listener.onKeyboardHeightChanged(0);
                        }
                    }
                }
            }
        });
    }

    public void setListener(OnKeyboardHeightChangedListener listener) {
        this.listener = listener;
    }

    public interface OnKeyboardHeightChangedListener {
        void onKeyboardHeightChanged(int height);
    }
}
