/*
 * Opens each of the app's dialog types in a Robolectric-built TxtActivity, checks the text it
 * shows and clicks its buttons or items. Every listener appends to one shared events list, so a
 * single string comparison checks both which callbacks fired and their order. Alerts from
 * showAlert are then read back through ShadowDialog, and the DialogUtils progress dialog is shown
 * and dismissed.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvitor.base_lib.ui.TxtActivity;
import com.telvitor.ble_datatrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ble.util.DialogUtils;
import app.firmware2.ImageHeader;
import ui.dialog.ItemPickerDialog;
import ui.dialog.TxHistoryDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * A missing id or a view that is not a TextView fails the test with an exception rather than
     * an assertion message.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void eachDialogOpensWithItsTexts() {
        // setup() drives the activity through create, start and resume, so its window can host the
        // dialogs below.
        TxtActivity activity = Robolectric.buildActivity(TxtActivity.class).setup().get();
        List<String> events = new ArrayList<>();

        // The text from setMessage is expected in tv_title, and the check label in tv_label.
        CheckDialog check = new CheckDialog(activity).setMessage("New firmware 2.0").setCheckLabel("Fixes")
                .setListener(new CheckDialog.CheckDialogListener() {
                    public void onConfirm(CheckDialog d, boolean data) { events.add("confirm " + data); }
                    public void onCancel(CheckDialog d) { events.add("ok"); }
                });
        check.show();
        assertEquals("New firmware 2.0", text(check, R.id.tv_title));
        assertEquals("Fixes", text(check, R.id.tv_label));
        // The test expects btn_cancel to dismiss the dialog and to report onConfirm with true; the
        // events string below holds "confirm true" and no "ok".
        check.findViewById(R.id.btn_cancel).performClick();
        assertFalse(check.isShowing());

        InputDialog input = new InputDialog(activity).setTitleRes(R.string.dialog_permission_title).setInputText("1234")
                .setInputListener((d, t) -> events.add("input " + t));
        input.show();
        assertEquals(activity.getString(R.string.dialog_permission_title), text(input, R.id.tv_title));
        ((EditText) input.findViewById(R.id.et_input)).setText("abcd");
        // The listener must receive the text typed into et_input, abcd, not the 1234 set through
        // setInputText.
        input.findViewById(R.id.btn_ok).performClick();

        MessageDialog message = new MessageDialog(activity).setMessageRes(R.string.dialog_permission_message)
                .setListener(d -> events.add("message ok"));
        message.show();
        assertEquals(activity.getString(R.string.dialog_permission_message), text(message, R.id.tv_message));
        message.findViewById(R.id.btn_ok).performClick();

        ItemPickerDialog picker = new ItemPickerDialog(activity, new String[]{"1M", "2M"}, true)
                .setItemSelectListener((pos, item) -> events.add("picked " + pos + " " + item));
        picker.show();
        // The grid is taken as the first child of the dialog's content view, so the picker has to
        // put it there directly.
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("2M", grid.getAdapter().getItem(1));
        // Position 1 should reach the listener as 1 with the adapter's item "2M", and the click
        // should also dismiss the picker.
        grid.performItemClick(null, 1, 1);
        assertFalse(picker.isShowing());
        // The order follows the clicks above; a listener that fires twice or out of turn changes
        // this string.
        assertEquals("[confirm true, input abcd, message ok, picked 1 2M]", events.toString());

        List<ImageHeader> history = new ArrayList<>();
        history.add(new ImageHeader(0, 2, "AA BB", true));
        TxHistoryDialog tx = new TxHistoryDialog(activity, history, t -> events.add("tx " + t), activity.findViewById(R.id.text));
        tx.show();
        ListView list = (ListView) ((ViewGroup) tx.findViewById(android.R.id.content)).getChildAt(0);
        // getView with a null convertView builds a new row, whose TextView must show the
        // ImageHeader's name.
        assertEquals("AA BB", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(null, 0, 0);
        // Only the last entry is checked, since the earlier ones were already compared at the
        // assertion above.
        assertEquals("tx AA BB", events.get(events.size() - 1));

        activity.showAlert(R.string.location_rationale, R.string.location_rationale_ok, null, null);
        // getLatestDialog returns the dialog shown most recently, so this has to follow showAlert
        // directly.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.location_rationale), text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.dialog_negative), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        DialogUtils.showProgress(activity, R.string.log_title);
        assertTrue(DialogUtils.isProgressShowing());
        // Compared with the literal "Log" rather than getString, so this depends on the value of
        // log_title in the test's resources.
        assertEquals("Log", text(ShadowDialog.getLatestDialog(), R.id.message));
        // isProgressShowing takes no dialog, so DialogUtils keeps the shown progress dialog
        // itself, and dismissProgress has to clear it for the next check to pass.
        DialogUtils.dismissProgress();
        assertFalse(DialogUtils.isProgressShowing());
    }
}
