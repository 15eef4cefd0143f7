/*
 * Holds a bounded numeric effect parameter that acts as an integer, a float or a 0/1 boolean. The
 * mode is chosen at construction, either from the JSON "type" name or from the runtime class and
 * bounds of the given value. Every constructor leads into a typed init overload, which fixes mType
 * and fills in missing bounds, and then into a shared init that stores the default JSON map and
 * range-checks the starting value. Later writes go through setValue, which converts, range-checks
 * and notifies observers.
 */
package com.renlenex.effects.parameter;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Map;

public class NumberParameter<T extends Number> extends Parameter<T> {

    /**
     * Stored as Integer in INT and BOOLEAN modes and as Float in FLOAT mode, because
     * getValue(Number) converts every accepted write.
     */
    private T mValue;
    private T mMinValue;
    private T mMaxValue;
    private ParameterType mType;

    /**
     * Reads "value", turning a JSON Boolean into 1 or 0, then dispatches on "type". "Int" and
     * "Float" need numeric minValue and maxValue, while "Bool" ignores them and uses 0..1.
     * Example: {"type":"Bool","value":true} gives value 1 in BOOLEAN mode.
     */
    public NumberParameter(Map<String, Object> jsonObject) {
        String typeName = (String) jsonObject.get("type");
        Object tmp = jsonObject.get("value");
        Number value;
        if (tmp instanceof Boolean) {
            value = (Boolean) tmp ? 1 : 0;
        } else if (tmp instanceof Number) {
            value = (Number) tmp;
        } else {
            throw new RuntimeException("don't kinda understand what've you expected here");
        }

        Number minValue = (Number) jsonObject.get("minValue");
        Number maxValue = (Number) jsonObject.get("maxValue");

        if (typeName != null && !typeName.isEmpty()) {
            if ("Int".equals(typeName)) {
                init(value.intValue(), minValue.intValue(), maxValue.intValue(), jsonObject);
            } else if ("Bool".equals(typeName)) {
                init(value.intValue(), 0, 1, jsonObject);
            } else if ("Float".equals(typeName)) {
                init(value.floatValue(), minValue.floatValue(), maxValue.floatValue(), jsonObject);
            }
        } else {
            throw new RuntimeException("wrong values and names and shit, byatch");
        }
    }

    /**
     * Null bounds are replaced by wide defaults in init, and the default JSON map stays null.
     */
    public NumberParameter(T value) {
        this(value, null, null, null);
    }

    public NumberParameter(T value,
                           T min,
                           T max) {
        this(value, min, max, null);
    }

    /**
     * The runtime class of value picks the init overload. Bounds are converted to the same boxed
     * type, so min and max may be any Number subclass.
     */
    public NumberParameter(T value,
                           T min,
                           T max,
                           Map<String, Object> jsonObject) {
        if (value instanceof Integer) {
            init((Integer) value,
                    min == null ? null : min.intValue(),
                    max == null ? null : max.intValue(),
                    jsonObject);
        } else if (value instanceof Float) {
            init((Float) value,
                    min == null ? null : min.floatValue(),
                    max == null ? null : max.floatValue(),
                    jsonObject);
        }
    }

    /**
     * An Integer range of exactly 0..1 makes the parameter BOOLEAN. Any other range, or a missing
     * bound, gives INT with null ends set to Integer.MIN_VALUE or MAX_VALUE; parameterFade's
     * 0..100, for example, becomes INT.
     */
    private void init(Integer value,
                      Integer minInt,
                      Integer maxInt,
                      Map<String, Object> jsonObject) {
        if (minInt != null && maxInt != null
                && minInt == 0
                && maxInt == 1) {
            mType = ParameterType.BOOLEAN;

            minInt = 0;
            maxInt = 1;
        } else {
            mType = ParameterType.INT;

            minInt = minInt == null ? Integer.MIN_VALUE : minInt;
            maxInt = maxInt == null ? Integer.MAX_VALUE : maxInt;
        }

        mMinValue = (T) minInt;
        mMaxValue = (T) maxInt;

        init(value, jsonObject);
    }

    private void init(Float value,
                      Float minFloat,
                      Float maxFloat,
                      Map<String, Object> jsonObject) {
        mType = ParameterType.FLOAT;

        // Missing float bounds get fixed finite defaults, so notInBounds never sees a null bound
        // in FLOAT mode.
        minFloat = minFloat == null ? -2.1474836E09F : minFloat;
        maxFloat = maxFloat == null ? 2.1474836E09F : maxFloat;

        mMinValue = (T) minFloat;
        mMaxValue = (T) maxFloat;

        init(value, jsonObject);
    }

    /**
     * Must run after mType and the bounds are set, since notInBounds reads them. The caller's map
     * is wrapped in an unmodifiable view: writes through getDefaultJsonObject throw, while later
     * changes to the caller's map still show through.
     */
    private void init(Number value, Map<String, Object> jsonObject) {
        if (jsonObject != null) {
            mDefaultJsonObject = Collections.unmodifiableMap(jsonObject);
        } else {
            mDefaultJsonObject = null;
        }

        // A starting value outside the range aborts construction, e.g. parameterFade(150).
        if (notInBounds(value)) {
            throw new IllegalArgumentException("value is out of bounds");
        }

        mValue = (T) value;
    }

    @Override
    protected boolean isValid(Object value) {
        return ((getValueType() == ParameterType.FLOAT && value instanceof Integer) || super.isValid(value));
    }

    private T getValue(Number value) {
        T num;
        if (getValueType() == ParameterType.INT || getValueType() == ParameterType.BOOLEAN) {
            num = (T) (Integer) value.intValue();
        } else if (getValueType() == ParameterType.FLOAT) {
            num = (T) (Float) value.floatValue();
        } else {
            throw new InvalidParameterException("wrong case");
        }
        return num;
    }

    @Override
    public boolean setValue(Object value) {
        boolean valid = false;

        if (value instanceof Boolean || isValid(value)) {
            Number newValue = value instanceof Boolean ?
                    ((Boolean) value ? 1 : 0) : (Number) value;

            if (!notInBounds(newValue)) {
                valid = true;

                mValue = getValue(newValue);

                // Observable notifies only while the changed flag is set, so setChanged must come
                // first; observers run synchronously on the calling thread.
                setChanged();
                notifyObservers();
            }
        }

        return valid;
    }

    @Override
    public T getValue() {
        return mValue;
    }

    public Boolean getBooleanValue() {
        return mValue.intValue() != 0;
    }

    @Override
    public ParameterType getValueType() {
        return mType;
    }

    public T getMinValue() {
        return mMinValue;
    }

    public T getMaxValue() {
        return mMaxValue;
    }

    /**
     * Reports out of bounds when either bound is missing. BOOLEAN checks 0..1 directly, and the
     * other modes compare as int or as float.
     */
    private boolean notInBounds(Number number) {
        boolean notInBounds = true;
        if (getMinValue() != null
                && getMaxValue() != null) {
            if (mType == ParameterType.BOOLEAN) {
                notInBounds = number.intValue() < 0 || number.intValue() > 1;
            } else if (mType == ParameterType.INT) {
                notInBounds = number.intValue() < getMinValue().intValue()
                        || number.intValue() > getMaxValue().intValue();
            } else {
                notInBounds = number.floatValue() < getMinValue().floatValue()
                        || number.floatValue() > getMaxValue().floatValue();
            }
        }
        return notInBounds;
    }

    @Override
    protected Map<String, Object> dictionaryValue() {
        Map<String, Object> result = super.dictionaryValue();
        result.put("minValue", getMinValue());
        result.put("maxValue", getMaxValue());

        return result;
    }

    @Override
    public Map<String, Object> getJsonObject() {
        Number min;
        Number max;
        switch (getValueType()) {
            case BOOLEAN:
                return super.getJsonObject();
            case FLOAT:
                min = getMinValue().floatValue();
                max = getMaxValue().floatValue();
                break;
            default:
                min = getMinValue().intValue();
                max = getMaxValue().intValue();
        }

        Map<String, Object> map = super.getJsonObject();
        map.put("minValue", min);
        map.put("maxValue", max);
        
        return map;
    }
}
