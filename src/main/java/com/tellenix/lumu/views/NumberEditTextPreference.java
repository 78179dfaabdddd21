package com.tellenix.lumu.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * An EditTextPreference for a number. It stores a float when android:inputType allows decimals
 * (numberDecimal) and an int otherwise, so readers use getFloat or getInt on its key.
 */
public class NumberEditTextPreference extends EditTextPreference {

    public NumberEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isDecimal() {
        return (getEditText().getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
    }

    @Override
    protected boolean persistString(String value) {
        // Input that is no number, such as an empty field, is not stored.
        try {
            return isDecimal() ? persistFloat(Float.parseFloat(value)) : persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // A refused entry leaves the stored value in force, so that value is shown again.
        String stored = getPersistedString(text);
        if (!TextUtils.equals(stored, text)) {
            super.setText(stored);
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return isDecimal() ? String.valueOf(getPersistedFloat(0)) : String.valueOf(getPersistedInt(0));
    }
}
