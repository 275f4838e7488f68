package listener;

import value.ValueListener;

/**
 * Joins result and value callbacks and adds one Object accessor.
 */
public interface ValueCallback extends ResultCallback, ValueListener {
	Object get();

}
