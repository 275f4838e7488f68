/*
 * Resolves data-binding classes for three layouts. getDataBinder first maps a layout resource id
 * to a small local index through viewIdToLayoutId. It then checks the root view's tag against the
 * expected "layout/<name>_0" string before building the matching binding class. tagToLayoutId
 * serves the reverse lookup from tag to resource id. Other layouts are handled by the
 * base-adapters mapper that collectDependencies returns.
 */
package com.telvitor.ble_datatrans;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.databinding.ActivityOadBinding;
import app.databinding.DialogPhySettingsBinding;
import app.databinding.LogBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Indexes start at 1 because SparseIntArray.get returns 0 for a missing key, and getDataBinder
   * reads 0 as an unknown layout.
   */
  private static final SparseIntArray viewIdToLayoutId = new SparseIntArray(3);

  static {
    viewIdToLayoutId.put(R.layout.oad_activity, 1);
    viewIdToLayoutId.put(R.layout.dialog_phy_picker, 2);
    viewIdToLayoutId.put(R.layout.fragment_at, 3);
  }

  private static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(3);

  static {
    tagToLayoutId.put("layout/oad_activity_0", R.layout.oad_activity);
    tagToLayoutId.put("layout/dialog_phy_picker_0", R.layout.dialog_phy_picker);
    tagToLayoutId.put("layout/fragment_at_0", R.layout.fragment_at);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the base-adapters mapper so that layouts this mapper does not know can still be
    // resolved.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, R.layout.dialog_phy_picker yields 2, while any unregistered layout yields 0 and
    // goes straight to the null return.
    int localizedLayoutId = viewIdToLayoutId.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // Binding class names differ from layout names here: oad_activity builds
          // ActivityOadBinding and fragment_at builds LogBindingImpl.
          if ("layout/oad_activity_0".equals(tag)) {
            return new ActivityOadBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for oad_activity is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/dialog_phy_picker_0".equals(tag)) {
            return new DialogPhySettingsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_phy_picker is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/fragment_at_0".equals(tag)) {
            return new LogBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_at is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // A registered layout whose first view has no tag throws; every other case, including a tagged
    // view, returns null.
    int localizedLayoutId = viewIdToLayoutId.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Tags are the root tags of the bound layouts, e.g. "layout/fragment_at_0"; 0 means unknown.
    Integer layoutId = tag == null ? null : tagToLayoutId.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The bound layouts declare no variables, so only BR._all (0) exists.
    return localId == 0 ? "_all" : null;
  }
}
