// Replacement of the loading-button library's button: disabled while loading, a colour and picture when done.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import br.com.simplepass.loading_button_lib.interfaces.OnAnimationEndListener;

public class CircularProgressButton extends AppCompatButton {
    private boolean busy;
    private CharSequence idleText;
    private Drawable idleBackground;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loading: the text stays, the button takes no clicks. */
    public void startAnimation() {
        // Unlike the library, which shrinks the button into a spinning circle, this only disables
        // it and the text stays.
        keepIdleState();
        setEnabled(false);
    }

    /** Done: the button is filled with the colour, the picture in its centre. */
    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        keepIdleState();
        setEnabled(false);
        setText(null);
        Drawable fill = new ColorDrawable(fillColor);
        if (bitmap != null) {
            BitmapDrawable picture = new BitmapDrawable(getResources(), bitmap);
            picture.setGravity(Gravity.CENTER);
            fill = new LayerDrawable(new Drawable[]{fill, picture});
        }
        setBackground(fill);
    }

    /** Back to the state before loading, then the listener is told. */
    public void revertAnimation(OnAnimationEndListener listener) {
        if (busy) {
            busy = false;
            setText(idleText);
            setBackground(idleBackground);
        }
        setEnabled(true);
        if (listener != null) listener.onAnimationEnd();
    }

    private void keepIdleState() {
        if (busy) return;
        busy = true;
        idleText = getText();
        idleBackground = getBackground();
    }
}
