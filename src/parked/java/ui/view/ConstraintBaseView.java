package ui.view;

import contract.ViewContract;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class ConstraintBaseView extends ConstraintLayout implements ViewContract {

    public static boolean enabled;

    /**
     * Both the Context and the AttributeSet handed to ConstraintLayout are null.
     */
    protected ConstraintBaseView() {
        super(null, null);
    }

}
