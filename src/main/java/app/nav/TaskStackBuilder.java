/*
 * Collects intents in back-stack order, root first, and launches them together as a fresh task.
 * addFromActivity finds an activity's parent intent, inserts that parent's declared ancestors
 * through addParentStack, and then appends the intent itself. startActivitiesWithOptions launches
 * the whole list and throws if it is empty.
 */
package app.nav;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

public final class TaskStackBuilder implements Iterable {
  private final Context context;
  private final ArrayList intents = new ArrayList();

  private TaskStackBuilder(Context context) {
    this.context = context;
  }

  public static TaskStackBuilder create(Context context) {
    return new TaskStackBuilder(context);
  }

  public TaskStackBuilder addIntent(Intent intent) {
    intents.add(intent);
    return this;
  }

  /**
   * Prefers the activity's own IntentSupplier parent and falls back to NavUtils. When both give
   * null, nothing is added.
   */
  public TaskStackBuilder addFromActivity(Activity activity) {
    Intent intent;
    if (activity instanceof IntentSupplier) {
      intent = ((IntentSupplier) activity).getParentIntent();
    } else {
      intent = null;
    }
    if (intent == null) {
      intent = NavUtils.getParentActivityIntent(activity);
    }
    if (intent != null) {
      ComponentName component = intent.getComponent();
      if (component == null) {
        // An intent without an explicit component is resolved through the package manager, so
        // addParentStack has a component whose parent metadata it can look up.
        component = intent.resolveActivity(context.getPackageManager());
      }
      addParentStack(component);
      addIntent(intent);
    }
    return this;
  }

  public TaskStackBuilder addParentStack(ComponentName componentName) {
    int size = intents.size();
    try {
      Intent parentIntent = NavUtils.getParentActivityIntent(context, componentName);
      while (parentIntent != null) {
        // Inserting every ancestor at the same index puts each one ahead of those already added.
        // For C with parent B and grandparent A, the list gains A and then B in that order, and C
        // is appended afterwards.
        intents.add(size, parentIntent);
        parentIntent = NavUtils.getParentActivityIntent(context, parentIntent.getComponent());
      }
      return this;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
      // Lookup failures surface to the caller as IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }

  public void startActivities() {
    startActivitiesWithOptions(null);
  }

  public void startActivitiesWithOptions(Bundle bundle) {
    if (intents.isEmpty()) {
      throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
    }
    Object[] toArray = intents.toArray(new Intent[0]);
    // Only a copy of the root intent is flagged to start a new task that clears any existing one,
    // so the stored intent is left unchanged.
    toArray[0] = new Intent((Intent) toArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
    // When the batch launch is not possible, only the top intent is started, in a new task.
    if (!ContextCompat.startActivities(context, (Intent[]) toArray, bundle)) {
      Intent intent = new Intent((Intent) toArray[toArray.length - 1]);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  @Override
  public Iterator iterator() {
    return intents.iterator();
  }

  public interface IntentSupplier {
    Intent getParentIntent();
  }
}
