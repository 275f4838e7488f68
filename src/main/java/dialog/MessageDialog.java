/*
 * Shows a title-less dialog with a message and OK and cancel buttons, and calls a MessageListener
 * on OK. The message must be set before the dialog is first shown, because onCreate copies it into
 * the view only once.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ble.IdRes;
import ble.LayoutRes;

public class MessageDialog extends Dialog implements View.OnClickListener {
    private MessageListener listener;
    private String message;

    public MessageDialog(Context context) {
        super(context);
    }

    public MessageDialog setMessageRes(int messageRes) {
        this.message = this.getContext().getString(messageRes);
        return this;
    }

    public MessageDialog setListener(MessageListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // OK leaves the dialog open; the listener must dismiss it. Without a listener, OK does
        // nothing.
        if (v.getId() == IdRes.btn_ok && listener != null) {
            listener.onOk(this);
        }
        if (v.getId() == IdRes.btn_cancel) {
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_message);

        ((TextView) findViewById(IdRes.tv_message)).setText(message);
        findViewById(IdRes.btn_ok).setOnClickListener(this);
        findViewById(IdRes.btn_cancel).setOnClickListener(this);
    }

    public interface MessageListener {
        void onOk(MessageDialog dialog);
    }
}
