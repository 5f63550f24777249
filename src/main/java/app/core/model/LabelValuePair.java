/*
 * A display label paired with its value, both plain strings.
 */
package app.core.model;

public class LabelValuePair {
    public String label;
    public String value;
}
