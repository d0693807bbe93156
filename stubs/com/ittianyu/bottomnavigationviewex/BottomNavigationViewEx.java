// Replacement of BottomNavigationViewEx: a material BottomNavigationView with switches for its shifting, labels and animation.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;

import androidx.transition.TransitionSet;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.lang.reflect.Field;

/**
 * The label mode comes from two flags: hidden text gives unlabeled, otherwise shifting gives
 * selected-only labels, and otherwise all items are labeled. The first enableAnimation call saves
 * the original transition duration so that enabling it again restores that duration.
 */
public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean shifting = true, textVisible = true;
    private long animationDuration = -1;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Without animation a selection changes the items at once. */
    public void enableAnimation(boolean enable) {
        try {
            Field field = BottomNavigationMenuView.class.getDeclaredField("set");
            field.setAccessible(true);
            TransitionSet set = (TransitionSet) field.get(menuView());
            if (animationDuration < 0) animationDuration = set.getDuration();
            set.setDuration(enable ? animationDuration : 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The menu's transition is not reachable", e);
        }
    }

    /** Whether the selected item moves sideways. */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Whether only the selected item shows its label (shifting) or all do. */
    public void enableShiftingMode(boolean enable) {
        shifting = enable;
        applyLabelMode();
    }

    public void setTextVisibility(boolean visible) {
        textVisible = visible;
        applyLabelMode();
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return (BottomNavigationItemView) menuView().getChildAt(position);
    }

    private void applyLabelMode() {
        setLabelVisibilityMode(!textVisible ? LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
                : shifting ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    private BottomNavigationMenuView menuView() {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof BottomNavigationMenuView) return (BottomNavigationMenuView) getChildAt(i);
        throw new IllegalStateException("No menu view");
    }
}
