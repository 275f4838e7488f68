/*
 * Holds typed references to the four views of one inflated layout (a button, an edit text, an
 * image view and a LogView). Its static factories inflate that layout through the data binding
 * runtime, and LogBindingImpl supplies the concrete view lookup and binding state.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.base_lib.widgets.LogView;

public abstract class LogBinding extends ViewDataBinding {
    public final Button button;
    public final EditText editText;
    public final ImageView imageView;
    public final LogView logView;

    protected LogBinding(Object obj, View view, int i, Button button, EditText editText, ImageView imageView, LogView logView) {
        super(obj, view, i);
        this.button = button;
        this.editText = editText;
        this.imageView = imageView;
        this.logView = logView;
    }

    public static LogBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // The default component is fetched, but its result is not used; the overload below is then
        // called with a null component.
        DataBindingUtil.getDefaultComponent();
        return inflate(layoutInflater, viewGroup, z, null);
    }

    public static LogBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z, Object obj) {
        // The cast depends on the runtime building the binding class registered for this layout
        // id; the attach flag z is passed straight through.
        return (LogBinding) ViewDataBinding.inflateInternal(layoutInflater, 2131492946, viewGroup, z, obj);
    }
}
