package com.renlenex.effects.parameter;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds a fixed list of choices and the index of the selected one. The value is the element at
 * that index.
 */
public class EnumParameter<T> extends Parameter<T> {
    private int mIndex = 0;
    private List<T> mValues = null;

    private EnumParameter() {
    }

    /**
     * Creates EnumParameter instance from jsonObject representation.
     * JsonObject must contain index and enumeration values
     * @param jsonObject json representation
     */
    public EnumParameter( Map<String, Object> jsonObject ) {
        // Json must hold an "enumValues" list and a numeric "value", which is the index.
        List<T> values = (List<T>)jsonObject.get("enumValues");
        Number index = (Number)jsonObject.get("value");
        if( index == null || values == null  )
            throw new RuntimeException("index or enumValues are null. GTFO, byatch!");
        // Constructors take the index without a range check. getValue throws
        // IndexOutOfBoundsException if the index is outside the values.
        init( index.intValue(), jsonObject, (T[]) values.toArray() );
    }

    /**
     * Creates EnumParameter with given index and given values
     * @param index index of enumeration
     * @param values enumerations
     */
    @SafeVarargs
    public EnumParameter(int index, T... values) {
        this(index, null, values);
    }

    /**
     * Creates EnumParameter with given index and given values
     * @param index index of enumeration
     * @param values enumerations
     */
    @SafeVarargs
    public EnumParameter(int index, Map<String, Object> jsonObject, T... values) {
        init( index, jsonObject, values );
    }

    private void init( int index, Map<String, Object> jsonObject, T... values  ) {
        mIndex = index;
        if (jsonObject != null) {
            mDefaultJsonObject = Collections.unmodifiableMap(jsonObject);
        } else {
            mDefaultJsonObject = null;
        }
        // Arrays.asList is fixed-size and backed by the array, so add or remove on getValues()
        // throws UnsupportedOperationException.
        mValues = Arrays.asList( values );
    }

    /**
     * Sets index of enumeration
     * @param index index of enumeration
     * @return true, if given index is valid, false otherwise
     */
    public boolean setIndex( int index ) {
        boolean result = false;
        // An out-of-range index leaves the selection unchanged and returns false.
        if( index >= 0 && index < mValues.size() ) {
            mIndex = index;
            result = true;
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean setValue( final Object value ) {
        boolean result = false;
        if (isValid(value)) {
            if (value != null) {
                // Matching uses equals. A value not in the list gives index -1, which setIndex
                // rejects, and setIndex alone notifies the observers. A null value returns false.
                result = setIndex(mValues.indexOf(value));
            }
        }
        return result;
    }

    /**
     * @return index of enumeration
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * @return enumeration values
     */
    public List<T> getValues() {
        return mValues;
    }

    @Override
    public T getValue() {
        return mValues.get(mIndex);
    }

    @Override
    public ParameterType getValueType() {
        return ParameterType.ENUM;
    }

    @Override
    protected Map<String, Object> dictionaryValue() {
        Map<String, Object> dict = super.dictionaryValue();
        dict.put("enumValues", getValues());
        return dict;
    }

    @Override
    public Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("enumValues", mValues);
        return json;
    }

    public String getLocalizedKeyForIndex(int index) {
        String nameKey = getName().toLowerCase();
        String valueKey = mValues.get(index).toString().toLowerCase();
        // Example: name "Mode" with value "Soft" gives "effect_enum_mode_soft".
        return "effect_enum_" + nameKey + "_" + valueKey;
    }

    public String getLocalizedValueForIndex( Context context, int index ) {
        String key = getLocalizedKeyForIndex(index);
        String resourcePathName = context.getPackageName() + ":string/" + key;
        int resId = context.getResources().getIdentifier(resourcePathName, null, null);
        // getIdentifier returns 0 when no string resource exists; the raw key is then returned as
        // the text.
        if( resId > 0 )
            return context.getString(resId);
        return getLocalizedKeyForIndex(index);
    }

    public String getLocalizedEnumValue( Context context ) {
        return getLocalizedValueForIndex(context, mIndex);
    }
}
