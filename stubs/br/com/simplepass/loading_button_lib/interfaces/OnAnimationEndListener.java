// Replacement of the loading-button library's listener: told when the button is back to normal.
package br.com.simplepass.loading_button_lib.interfaces;

public interface OnAnimationEndListener {
    void onAnimationEnd();
}
