package androidx.databinding;

/**
 * Written by hand in the form the data-binding compiler leaves: the app declares no binding
 * adapters that need an instance, so the component has no getters.
 */
public interface DataBindingComponent {
}
