/*
 * Describes one input field as a Type plus optional display text and limits. The three
 * constructors chain, each adding a layer: type; then label and default; then min and max length.
 * Anything not set stays at the Java default of null, 0 or false unless a caller in the same
 * package uses a protected setter. Minimum and maximum values are typed by T. toString prints
 * every field in declaration order.
 */
package com.belrelia.dtefmobile.sdk;

import java.io.Serializable;

/**
 * Serializing an instance only succeeds if minValue and maxValue hold serializable objects, or
 * null.
 */
public final class InputModel<T> implements Serializable {
    private Type type;
    private String label;
    private String defaultValue;
    private int minLength;
    private int maxLength;
    private boolean secret;
    private boolean clearLabel;
    private int exact;
    private T minValue;
    private T maxValue;

    public InputModel(Type type) {
        this.type = type;
    }

    public InputModel(Type type, String label, String defaultValue) {
        // Delegates to the one-argument constructor, so type is assigned before label and default.
        this(type);
        this.label = label;
        this.defaultValue = defaultValue;
    }

    public InputModel(Type type, String label, String defaultValue, int minLength, int maxLength) {
        // Builds on the three-argument constructor; secret, clearLabel, exact and the value bounds
        // stay at their defaults.
        this(type, label, defaultValue);
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The class is final, so these protected setters are reachable only from
     * com.belrelia.dtefmobile.sdk. Outside that package an instance is fixed after construction.
     */
    protected void setLabel(String label) {
        this.label = label;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    protected void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getMinLength() {
        return minLength;
    }

    protected void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    protected void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isSecret() {
        return secret;
    }

    protected void setSecret(boolean secret) {
        this.secret = secret;
    }

    public boolean isClearLabel() {
        return clearLabel;
    }

    protected void setClearLabel(boolean clearLabel) {
        this.clearLabel = clearLabel;
    }

    public T getMinValue() {
        return minValue;
    }

    protected void setMinValue(T minValue) {
        this.minValue = minValue;
    }

    public T getMaxValue() {
        return maxValue;
    }

    protected void setMaxValue(T maxValue) {
        this.maxValue = maxValue;
    }

    public int getExact() {
        return exact;
    }

    protected void setExact(int exact) {
        this.exact = exact;
    }

    @Override
    public String toString() {
        // Label and default value are wrapped in single quotes, so a null prints as 'null' and an
        // empty value as ''. The other fields print bare.
        return "InputModel{" +
                "type=" + type +
                ", label='" + label + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", minLength=" + minLength +
                ", maxLength=" + maxLength +
                ", secret=" + secret +
                ", clearLabel=" + clearLabel +
                ", exact=" + exact +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                '}';
    }

    public enum Type {
        AMOUNT, TEXT, NUMBER, CARD_NUMBER, CARD_DATE, CARD_SECURITY_CODE, DATE
    }
}
