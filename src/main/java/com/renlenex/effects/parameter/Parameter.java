/*
 * Defines the base for effect parameters: a value of type T plus a default JSON map of metadata
 * such as group, parameter type, option name, priority, privacy flag and localization key.
 * Subclasses supply the value, its ParameterType and a validating setter. The base builds
 * serialized maps and Gson strings from them and resolves display names through Android string
 * resources. Static factories build preset parameters with fixed bounds and tags, and
 * parameterJsonObject turns a JSON map back into a subclass by looking up its "type" name and
 * calling that class's Map constructor reflectively.
 */
package com.renlenex.effects.parameter;

import android.content.Context;

import com.google.gson.Gson;
import com.renlenex.effects.utils.Debug;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public abstract class Parameter<T> extends Observable {

    /* Parameter json object keys */
    public static final String KEY = "parameterType";
    public static final String GROUP_KEY = "parameterGroupKey";
    public static final String NAME_LOCALIZATION_KEY = "localizedNameKey";
    public static final String OPTION_NAME_KEY = "parameterOptionName";

    /* Parameter types */
    public static final String FADE = "kParameterFade";
    public static final String BLEND_MODE = "kParameterBlendMode";

    /* Parameter group types */
    public static final String POINT_FLOAT_OPTION = "kParameterPointFloatOption";
    public static final String POINT_X = "kParameterPointX";
    public static final String POINT_Y = "kParameterPointY";
    public static final String POINT_RADIUS = "kParameterPointRadius";
    public static final String POINT_ACTIVE = "kParameterActivePoint";

    /**
     * Shared with subclasses. The metadata getters below read it directly and need it to be
     * non-null.
     */
    protected Map<String, Object> mDefaultJsonObject;
    private String mName;

    /**
     * Maps JSON "type" names to classes for parameterJsonObject. "Int", "Float" and "Bool" share
     * NumberParameter, which reads "type" again to choose its mode, and "None" maps to the
     * abstract base, which the factory treats as no parameter. The map is filled in an anonymous
     * HashMap subclass initializer.
     */
    private static final Map<String,Class<?>> SUPPORTED_PARAMETERS = new HashMap<String, Class<?>>() {{
        put("None", Parameter.class);
        put("Int", NumberParameter.class);
        put("Float", NumberParameter.class);
        put("Bool", NumberParameter.class);
        put("Color", ColorParameter.class);
        put("Enum", EnumParameter.class);
        put("Array", ArrayParameter.class);
    }};

    /* ====================================================================== */
    /* ============================= Primal Methods ========================= */
    /* ====================================================================== */

    public abstract boolean setValue(Object object);

    public abstract T getValue();

    public abstract ParameterType getValueType();

    /**
     * Hash is derived from the string form of the value
     *
     * @return {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Changes whenever the value changes, and parameters whose values print the same share a
        // hash.
        return getValue().toString().hashCode();
    }

    /* ====================================================================== */
    /* ============================== Another Methods ======================= */
    /* ====================================================================== */

    public boolean isPrivate() {
        // An absent key counts as false; a non-Boolean value under "private" throws
        // ClassCastException.
        Boolean p = (Boolean) mDefaultJsonObject.get("private");
        return p == null ? false : p.booleanValue();
    }

    public int getPriority() {
        // Any JSON number is truncated, e.g. 2.7 gives 2, and an absent key means 0.
        Number priority = (Number) mDefaultJsonObject.get("priority");
        return priority == null ? 0 : priority.intValue();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Leaves the default map null until a subclass assigns mDefaultJsonObject.
     */
    public Parameter() {}

    /**
     * Creates a parameter with the given default json object
     */
    public Parameter(Map<String,Object> jsonObject) {
        mDefaultJsonObject = jsonObject;
    }

    /* ====================================================================== */
    /* ============================ Defined Methods ========================= */
    /* ====================================================================== */

    public String getGroup() {
        // Null for parameters built without a group key, such as those from parameterActivePoint.
        return (String) mDefaultJsonObject.get(GROUP_KEY);
    }

    public String getParameterType() {
        return (String) mDefaultJsonObject.get(KEY);
    }

    protected boolean isValid(Object object) {
        // Requires the exact runtime class of the current value: an Integer parameter rejects 5L,
        // and null is always rejected.
        return object != null && getValue().getClass().getCanonicalName()
                .equals(object.getClass().getCanonicalName());
    }

    /**
     * Feeds toString. The whole default map is nested under "info", unlike getJsonObject, which
     * flattens it.
     */
    protected Map<String,Object> dictionaryValue() {
        Map<String,Object> result = new HashMap<String, Object>();

        result.put("type", getTypeOfValue().getValue());

        if (getDefaultJsonObject() != null) {
            result.put("info", getDefaultJsonObject());
        }

        result.put("value", getValue());

        return result;
    }

    /**
     * Builds a new EnumParameter on every call from the ParameterType code. The names are listed
     * in the same order as codes 0 to 5, so code 1 (FLOAT) lines up with "Float".
     */
    public final EnumParameter<String> getTypeOfValue() {
        return new EnumParameter<String>(getValueType().getValue(),
                new String[]{
                        "Int",
                        "Float",
                        "Bool",
                        "Color",
                        "Enum",
                        "Array"});
}

    /**
     * "type" is written first and the defaults are copied over it, so a stored "type" key, as
     * JSON-built NumberParameters carry, replaces the computed one. "value" is written last, so
     * the live value wins. A fresh HashMap stays writable even when the default map is
     * unmodifiable, and NumberParameter.getJsonObject relies on that when it adds bounds.
     */
    public Map<String, Object> getJsonObject() {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("type", getTypeOfValue().getValue());
        for(Map.Entry<String, Object> e : mDefaultJsonObject.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }

        if (this.getClass().equals(Parameter.class)) {
            map.put("type", null);
        }

        map.put("value", getValue());

        return map;
    }

    public Map<String, Object> getDefaultJsonObject() {
        return mDefaultJsonObject;
    }

    @Override
    public String toString() {
        // Builds a new Gson on every call; the output includes subclass additions to
        // dictionaryValue such as bounds.
        return new Gson().toJson(dictionaryValue());
    }

    public String getLocalizedNameKey() {
        String nameLoc = (String) mDefaultJsonObject.get(NAME_LOCALIZATION_KEY);
        // Without a stored key, a parameter named "Fade" gives "effect_param_fade", so setName
        // must have been called.
        nameLoc = nameLoc == null ? "effect_param_" + getName().toLowerCase() : nameLoc;
        return nameLoc;
    }

    public String getLocalizedName(Context context) {
        String path = context.getPackageName() + ":string/" + getLocalizedNameKey();
        // getIdentifier accepts a fully qualified "package:string/name" with null type and
        // package, and returns 0 when no such resource exists; the raw key is then shown instead.
        int id = context.getResources().getIdentifier(path, null, null);
        return id > 0 ? context.getString(id) : getLocalizedNameKey();
    }

    public String getOptionName() {
        return (String) mDefaultJsonObject.get(OPTION_NAME_KEY);
    }

    /* ====================================================================== */
    /* ===================== Parameter Type Enumeration ===================== */
    /* ====================================================================== */

    public enum ParameterType {
        /**
         * The codes also serve as positions in getTypeOfValue's name list, so reordering either
         * one breaks the match.
         */
        INT(0),
        FLOAT(1),
        BOOLEAN(2),
        COLOR(3),
        ENUM(4),
        ARRAY(5);

        private final int mValue;

        private ParameterType(int value) {
            mValue = value;
        }

        public final int getValue() {
            return mValue;
        }
    }

    /* ====================================================================== */
    /* ================================ Static Methods ====================== */
    /* ====================================================================== */

    /**
     * Default fade number parameter
     *
     * @param value
     * @return {@link NumberParameter}
     */
    public static Parameter<Integer> parameterFade(int value) {
        // The range 0..100 is not 0..1, so the result is an INT parameter tagged FADE.
        return new NumberParameter<Integer>(value,
                0,
                100,
                new HashMap<String, Object>() {{
                    put(KEY, FADE);
                }});
    }

    /**
     * Default blend mode enumeration parameter
     *
     * @param value
     * @return {@link EnumParameter}
     */
    public static Parameter<?> parameterBlendmode(int value) {
        // Builds an EnumParameter over 24 blend-mode names, tagged BLEND_MODE, with value passed
        // through unchanged.
        return new EnumParameter<String>(
                value,
                new HashMap<String, Object>() {{
                    put(KEY, BLEND_MODE);
                }},
                new ArrayList<String>() {{
                    add("Normal");
                    add("Multiply");
                    add("Screen");
                    add("Overlay");
                    add("Darken");
                    add("Lighten");
                    add("ColorDodge");
                    add("ColorBurn");
                    add("SoftLight");
                    add("HardLight");
                    add("Difference");
                    add("Exclusion");
                    add("Clear");
                    add("Copy");
                    add("SourceIn");
                    add("SourceOut");
                    add("SourceAtop");
                    add("DestinationOver");
                    add("DestinationIn");
                    add("DestinationOut");
                    add("DestinationAtop");
                    add("XOR");
                    add("PlusDarker");
                    add("PlusLighte");
                }}.toArray(new String[0]));
    }

    /**
     * The float arguments autobox to Float, so NumberParameter takes its FLOAT branch.
     */
    private static NumberParameter<Float> createParameter(float value,
                                                          float min,
                                                          float max,
                                                          Map<String,Object> jsonObject) {
        return new NumberParameter<Float>(value, min, max, jsonObject);
    }

    private static<T> EnumParameter<T> createParameter(int value,
                                                       T[] values,
                                                       Map<String,Object> jsonObject) {
        return new EnumParameter<T>(value, jsonObject, values);
    }

    /**
     * The bounds come from the caller. The keys equal GROUP_KEY, KEY and OPTION_NAME_KEY, so
     * getGroup, getParameterType and getOptionName read them back.
     */
    public static NumberParameter<Float> parameterPointFloatOption(String optionName,
                                                                   float value,
                                                                   float min,
                                                                   float max,
                                                                   String group) {
        Map<String,Object> jsonObject = new HashMap<String, Object>(3);

        jsonObject.put("parameterGroupKey", group);
        jsonObject.put("parameterType", POINT_FLOAT_OPTION);
        jsonObject.put("parameterOptionName", optionName);

        return createParameter(value, min, max, jsonObject);
    }

    public static NumberParameter<Float> parameterPointX(float value,
                                                         String group) {
        Map<String,Object> jsonObject = new HashMap<String, Object>(2);

        jsonObject.put("parameterGroupKey", group);
        jsonObject.put("parameterType", POINT_X);
        // The int literals widen to float, giving a FLOAT parameter on 0..100.
        return createParameter(value, 0, 100, jsonObject);
    }

    public static NumberParameter<Float> parameterPointY(float value,
                                                         String group) {
        Map<String,Object> jsonObject = new HashMap<String, Object>(2);

        jsonObject.put("parameterGroupKey", group);
        jsonObject.put("parameterType", POINT_Y);
        return createParameter(value, 0, 100, jsonObject);
    }

    public static NumberParameter<Float> parameterPointRadius(float value,
                                                              String group) {
        Map<String,Object> jsonObject = new HashMap<String, Object>(2);

        jsonObject.put("parameterGroupKey", group);
        jsonObject.put("parameterType", POINT_RADIUS);
        // Unlike X and Y, the radius range starts at -1 rather than 0.
        return createParameter(value, -1f, 100f, jsonObject);
    }

    public static <T> EnumParameter<T> parameterActivePoint(int value,
                                                            T[] values) {
        Map<String,Object> jsonObject = new HashMap<String, Object>(1);

        // No group key is set, so getGroup returns null for this parameter.
        jsonObject.put("parameterType", POINT_ACTIVE);
        return createParameter(value, values, jsonObject);
    }

    /**
     * Returns null for a missing, empty, unregistered or "None" type. Example:
     * {"type":"Int","value":5,"minValue":0,"maxValue":10} yields an INT NumberParameter holding 5,
     * with the whole map, "type" and "value" included, kept as its default JSON.
     */
    public static Parameter<?> parameterJsonObject(Map<String,Object> jsonObject) {
        Parameter<?> parameter = null;

        String parameterType = (String) jsonObject.get("type");

        if (parameterType != null && !parameterType.isEmpty()) {
            Class<?> parameterClass = SUPPORTED_PARAMETERS.get(parameterType);

            // Unregistered type names, and "None", give null as a missing type does.
            if (parameterClass == null || parameterClass == Parameter.class) {
                return null;
            }

            Constructor<?> constructor;
            try {
                // Finds only a public constructor taking exactly Map; a class without one fails
                // here with an unchecked exception rather than returning null.
                constructor = parameterClass.getConstructor(Map.class);
            } catch (NoSuchMethodException exception) {
                Debug.Warning("matching constructor not found");
                throw new RuntimeException("matching constructor not found", exception);
            }

            try {
                // Exceptions thrown inside the constructor arrive wrapped in
                // InvocationTargetException. Catching Throwable rewraps those and reflection
                // errors alike as RuntimeException, so callers see every construction failure as
                // unchecked.
                parameter = (Parameter<?>) constructor.newInstance(jsonObject);
            } catch (Throwable throwable) {
                Debug.Warning("cannot instantiate");
                throw new RuntimeException("cannot instantiate", throwable);
            }
        }

        return parameter;
    }


}
