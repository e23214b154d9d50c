package net.rd.android.membercentric.model;

/**
 * A label shown in a spinner and the value it stands for.
 */
public class SpinnerItem {

    private String label = "";
    private String value = "";

    public SpinnerItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The spinner's ArrayAdapter shows this text.
        return label;
    }
}
