/*
 * Shows a title-less dialog with a title, one text field and two buttons, and hands the typed text
 * to an InputListener when the OK button is pressed. The setters only store values, and onCreate
 * applies them to the views once, so they must be called before the dialog is first shown. Only
 * the cancel button closes the dialog; the listener decides whether OK does.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import ble.IdRes;
import ble.LayoutRes;

public class InputDialog extends Dialog implements View.OnClickListener {
    private EditText editText;
    private InputListener listener;
    private TextWatcher textWatcher;
    private String text;
    private String title;
    /**
     * Private and never reassigned in this class, so the field always applies TYPE_CLASS_TEXT.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT;

    public InputDialog(Context context) {
        super(context);
    }

    public InputDialog setTitleRes(int titleRes) {
        this.title = this.getContext().getString(titleRes);
        return this;
    }

    public InputDialog setInputText(String text) {
        this.text = text;
        return this;
    }

    public InputDialog setInputListener(InputListener listener) {
        this.listener = listener;
        return this;
    }

    public InputDialog setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
        return this;
    }

    @Override
    public void onClick(View v) {
        // OK does not dismiss: the listener must call dialog.dismiss() itself, which lets it keep
        // the dialog open, for example to reject invalid text.
        if (v.getId() == IdRes.btn_ok && listener != null) {
            // The text is read at click time, so it includes every edit made since the dialog was
            // shown.
            listener.onInput(this, editText.getText().toString());
        }
        if (v.getId() == IdRes.btn_cancel) {
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_input);
        this.editText = (EditText) findViewById(IdRes.et_input);
        // Set before the watcher is attached below, so the preset text does not trigger the
        // watcher's callbacks.
        editText.setText(text);
        editText.setInputType(inputType);
        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
        }
        ((TextView) findViewById(IdRes.tv_title)).setText(title);
        findViewById(IdRes.btn_ok).setOnClickListener(this);
        findViewById(IdRes.btn_cancel).setOnClickListener(this);
    }

    public interface InputListener {
        void onInput(InputDialog dialog, String text);
    }
}
