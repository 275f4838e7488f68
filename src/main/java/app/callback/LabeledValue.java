/*
 * Pairs an integer key with a label; only the label has a getter.
 */
package app.callback;

public class LabeledValue {
    private int key;
    private String label;

    public LabeledValue(int key, String value) {
        this.key = key;
        this.label = value;
    }

    public String getLabel() {
        return label;
    }
}
