package ui.view;

import contract.ViewContract;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class ConstraintBaseView extends ConstraintLayout implements ViewContract {

    public static boolean enabled;

    /**
     * The Context and the AttributeSet are handed on to ConstraintLayout.
     */
    protected ConstraintBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
