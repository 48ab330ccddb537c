package com.dalvefen.companion.settings;

import android.os.Bundle;

public class SliderItem  extends Item {
    private int min, max, value, step;

    SliderItem(Bundle source) {
        super(source);
        min = source.getInt("min");
        max = source.getInt("max");
        step = source.getInt("step", 1);
        // Missing keys read as 0, and a missing step as 1. Value is stored as given, not clamped to min..max or aligned to
        // step.
        setValue(source.getInt("value"));
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getStep() {
        return step;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
