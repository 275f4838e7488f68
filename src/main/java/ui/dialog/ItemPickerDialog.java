/*
 * Shows a dialog with no title that lists the given strings in a one-column grid. Tapping a row
 * dismisses the dialog, then reports the row's position and text to the listener set through
 * setItemSelectListener.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.telvitor.base_lib.widgets.NoScrollGridView;

/**
 * Simple dialog to choose an item from items array
 */
public final class ItemPickerDialog extends Dialog {
   private ItemPickerDialog.ItemSelectListener itemSelectListener;
   private String[] items;

   /**
    * Returns this so it can be chained after the constructor; the listener field is read only when
    * a row is tapped, so setting it after the dialog is shown still takes effect.
    */
   public final ItemPickerDialog setItemSelectListener(ItemPickerDialog.ItemSelectListener l) {
      this.itemSelectListener = l;
      return this;
   }

   protected void onCreate(Bundle savedInstanceState) {
      // Window features must be requested before content is set, so this comes ahead of
      // setContentView below.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      // The array passed to the constructor backs the adapter, so items must not be null by the
      // time the dialog is created.
      final ArrayAdapter adapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_list_item_1, this.items);
      NoScrollGridView container = new NoScrollGridView(this.getContext());
      container.setNumColumns(1);
      container.setAdapter(adapter);
      container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public final void onItemClick(AdapterView parent, View view, int position, long id) {
            ItemPickerDialog.this.dismiss();
            ItemPickerDialog.ItemSelectListener listener = ItemPickerDialog.this.itemSelectListener;
            if(listener != null) {
               listener.onItemSelected(position, (String)adapter.getItem(position));
            }

         }
      });
      this.setContentView(container);
   }

   public ItemPickerDialog(Context context, String[] items, boolean cancelable) {
      super(context);
      this.items = items;
      this.setCancelable(cancelable);
   }

   public interface ItemSelectListener {
      void onItemSelected(int position, String itemSelected);
   }
}
