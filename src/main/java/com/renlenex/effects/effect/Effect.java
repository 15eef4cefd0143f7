/*
 * Defines the abstract base for image effects, each driven by a JSON-style map that holds its
 * name, parameter definitions, shared parameter types and memory formulas. init, or the Parcel
 * constructor, stores that map and builds the parameter map through getDefaultParameters, which
 * expands type references with unoptimizedDictionary; the effect then observes every parameter.
 * Key-path lookups prefer device-specific and android-specific keys. The bitmap applyAsync
 * reserves memory estimated by getEffectMaxMemory, copies the source into ImageData, runs the
 * subclass's ImageData applyAsync and copies the result back. writeToParcel and CREATOR round-trip
 * the concrete class, the default map and each parameter's JSON.
 */
package com.renlenex.effects.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.RenderScript;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.Image;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.memory.RCObject;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLRenderer;
import com.renlenex.effects.utils.Debug;
import com.renlenex.effects.utils.MathExpression;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "unused"})
public abstract class Effect extends RCObject implements Parcelable, Observer {

    // Reads the concrete class that writeToParcel writes first and calls its declared (Parcel)
    // constructor by reflection, so every subclass must declare one; any failure is logged and
    // yields null instead of an exception.
    public static final Creator<Effect> CREATOR = new Creator<Effect>() {

        @Override
        public Effect createFromParcel(Parcel in) {
            Effect effect = null;
            Class<? extends Effect> effectClass = (Class<? extends Effect>) in.readSerializable();
            try {
                Constructor<? extends Effect> constructor = effectClass.getDeclaredConstructor(Parcel.class);
                effect = constructor.newInstance(in);
            } catch (Exception ex) {
                Debug.Warning(String.format("problems while instantiating %s", effectClass.toString()));
                ex.printStackTrace();
            }
            return effect;
        }

        @Override
        public Effect[] newArray(int size) {
            return new Effect[size];
        }
    };

    static final String PATH = "2048";

    // May be replaced later through setContext; every accessor reads it through getContext.
    private EffectsContext mContext;
    // The effect's source map, supplied by init or restored from a parcel; getName,
    // getValueForKeyPath and getDefaultParameters all read it.
    private Map<String, Object> mDefaultJsonObject;
    // Parameter objects keyed by parameter name, built from mDefaultJsonObject and observed by
    // this effect.
    private Map<String, Parameter<?>> mParameters;

    // Leaves the default map and parameters null, so init must run before any method that reads
    // them.
    Effect(EffectsContext aContext) {
        mContext = aContext;
    }

    // Reads in the same order writeToParcel writes after the class: the default JSON, the
    // parameter count, then key and JSON pairs. Parameters are rebuilt from the defaults first,
    // and only the saved "value" of each is then applied on top.
    protected Effect(Parcel in) {
        Gson gson = new Gson();

        String defaultJsonObjectJsonString = in.readString();
        Type defaultJsonObjectType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        mDefaultJsonObject = (Map<String, Object>) gson.fromJson(defaultJsonObjectJsonString, defaultJsonObjectType);

        mParameters = getDefaultParameters();
        int parameterCount = in.readInt();
        for (int i = 0; i < parameterCount; i++) {
            String parameterKey = in.readString();
            String parameterJsonString = in.readString();
            Map jsonParams = gson.fromJson(parameterJsonString, defaultJsonObjectType);
            Object parameterValue = jsonParams.get("value");

            Parameter<?> parameter = mParameters.get(parameterKey);
            // Gson turns JSON numbers into Double when the target is Object, so INT, BOOLEAN and
            // COLOR values are narrowed back to int, e.g. 3.0 becomes 3.
            switch (parameter.getValueType()) {
                case INT:
                case BOOLEAN:
                case COLOR:
                    parameter.setValue(((Number) parameterValue).intValue());
                    break;
                default:
                    parameter.setValue(parameterValue);
            }
            // writeToParcel writes every parameter, so each one ends up observed, as in init.
            parameter.addObserver(this);
        }
    }

    /**
     * Sets the effect's default json object and builds its parameters from it.
     * Has to be called after the constructor has executed.
     *
     * @param aDefaultJsonObject default effect json object
     */
    public void init(Map<String, Object> aDefaultJsonObject){
        mDefaultJsonObject = aDefaultJsonObject;
        mParameters = getDefaultParameters();
        for (Parameter<?> parameter : mParameters.values()) {
            parameter.addObserver(this);
        }
    }

    // Throws once the context is disposed, so every accessor below fails instead of handing out a
    // disposed context.
    EffectsContext getContext() {
        if (mContext.isDisposed())
            throw new RuntimeException("context is disposed");
        return mContext;
    }

    GLRenderer getRenderer() {
        return getContext() != null ? getContext().getRenderer() : null;
    }

    public void setContext(EffectsContext aContext) {
        mContext = aContext;
    }

    RSEffectFactory getRsFactory() {
        return (getContext() == null) ? null : getContext().getRSEffectFactory();
    }

    RenderScript getRenderScript() {
        return (getRsFactory() != null) ? getRsFactory().getRenderScript() : null;
    }

    // Sorts the public keys by ascending priority; Collections.sort is stable, so keys with equal
    // priority keep the HashMap's unspecified iteration order.
    public List<String> getPublicKeys() {
        List<String> list = new ArrayList<String>(getPublicParameters().keySet());
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return getParameters().get(lhs).getPriority() < getParameters().get(rhs).getPriority() ? -1 :
                        getParameters().get(lhs).getPriority() > getParameters().get(rhs).getPriority() ? 1 : 0;
            }
        });
        return list;
    }

    /**
     * creates parameters key to parameter map from input parameters map
     * by removing private parameters
     *
     * @return map of public parameters
     */
    public Map<String, Parameter<?>> getPublicParameters() {
        Map<String, Parameter<?>> publicParameters = new HashMap<String, Parameter<?>>();
        if (getParameters() != null) {
            for (Map.Entry<String, Parameter<?>> entry : getParameters().entrySet()) {
                String key = entry.getKey();
                Parameter<?> parameter = entry.getValue();
                if (!parameter.isPrivate()) {
                    publicParameters.put(key, parameter);
                }
            }
        }
        return publicParameters;
    }

    /**
     * Returns default json object that was parsed from effects json file.
     *
     * @return json object
     */
    protected Map<String, Object> getDefaultJsonObject() {
        return mDefaultJsonObject;
    }

    /**
     * Returns effect json object that can be stored in a file.
     *
     * @return effect json object
     */
    public Map<String, Object> getJsonObject() {
        // Each parameter contributes its own getJsonObject; when there are no parameters the
        // "params" key is left out and the result holds only "name".
        Map<String, Object> parameters = new HashMap<String, Object>(getParameters().size());
        for(Map.Entry<String, Parameter<?>> entry : getParameters().entrySet()) {
            parameters.put(entry.getKey(), entry.getValue().getJsonObject());
        }
        Map<String, Object> jsonObject = new HashMap<String, Object>();
        jsonObject.put("name", getName());
        if (parameters.size() > 0) {
            jsonObject.put("params", parameters);
        }
        return jsonObject;
    }

    /**
     * Returns effect parameter by name.
     *
     * @param name the parameter name
     * @return parameter
     */
    public final Parameter<?> getParameter(String name) {
        return mParameters.get(name);
    }

    /**
     * Returns the map with cached parameters.
     *
     * @return parameters map.
     */
    public final Map<String, Parameter<?>> getParameters() {
        return mParameters;
    }

    /**
     * Expands aDictionary: entries that reference a "base" in aJsonObjectAllRoot get a copy of that base
     * with their own keys (except "base") put over it; other values are looked up in the root or expanded recursively.
     * @param aDictionary dictionary to expand
     * @param aJsonObjectAllRoot root with the base definitions
     * @return expanded dictionary
     */
    private Map<String, Object> unoptimizedDictionary(Map<String, Object> aDictionary, @NonNull Map<String, Object> aJsonObjectAllRoot) {
        // Example: params {"fade": {"base": "percent", "default": 50}} with types {"percent":
        // {"type": "int", "default": 100}} gives {"fade": {"type": "int", "default": 50}}.
        Map<String, Object> destinationMap = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : aDictionary.entrySet()) {
            String entryKey = entry.getKey();
            Object entryValue = entry.getValue();

            // we are trying to resolve value as a modification of base here
            boolean entryHandled = false;

            if (entryValue instanceof Map) {
                String baseKeyString = (String) ((Map<?, ?>) entryValue).get("base");

                if (baseKeyString != null) {
                    Object dictionaryFromBaseKey = aJsonObjectAllRoot.get(baseKeyString);

                    if (dictionaryFromBaseKey instanceof Map) {
                        Gson gson = new Gson();
                        // Round-trips the base through Gson to get a deep copy, so overriding keys
                        // never changes the shared types entry; numbers in the copy come back as
                        // Double.
                        Map<String, Object> dictionary = (HashMap<String, Object>)gson.fromJson(gson.toJson(dictionaryFromBaseKey), new TypeToken<HashMap<String, Object>>() {}.getType());

                        for (Object replaceParamKey : ((Map<?, ?>) entryValue).keySet()) {
                            String replaceParamKeyString = (String) replaceParamKey;
                            Object replaceParamValue = ((Map<?, ?>) entryValue).get(replaceParamKey);
                            // The "base" key is dropped, so the expanded entry carries no
                            // reference to its type.
                            if (!"base".equals(replaceParamKeyString))
                                dictionary.put(replaceParamKeyString, replaceParamValue);
                        }

                        destinationMap.put(entryKey, dictionary);

                        entryHandled = true;
                    } else {
                        Debug.Warning("Failed resolve baseKey:" + baseKeyString + "\n" + entryValue + "\nin\n + " + aJsonObjectAllRoot);
                    }
                }
            }

            // otherwise resolve the value from the root or expand it recursively
            if (!entryHandled) {
                // The value itself is used as a key into the root, so a plain string such as
                // "percent" is replaced by the whole types entry of that name; a map whose base
                // could not be resolved also passes through here.
                Object valueFromBaseKey = aJsonObjectAllRoot.get(entryValue);
                if (valueFromBaseKey != null) {
                    entryValue = valueFromBaseKey;
                } else if (entryValue instanceof Map) {
                    Map<String, Object> dictionary = (Map<String, Object>)entryValue;
                    destinationMap.put(entryKey, unoptimizedDictionary(dictionary, aJsonObjectAllRoot));
                    continue;
                }
                destinationMap.put(entryKey, entryValue);
            }
        }

        return destinationMap;
    }

    // Picks RS only when the context enables RenderScript and the subclass has it; every other
    // case gives C, and GL is never chosen here.
    public ImplementationType activeImplementation() {
        return (getContext().isRSEnabled() && hasRenderScript()) ? ImplementationType.RS : ImplementationType.C;
    }

    /**
     * Follows the specified key path through the json object, preferring device/platform specific keys.
     *
     * @param keys key path to follow.
     * @param aJsonObject json object to search in.
     * @param <T> key value type
     * @return value or null
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueForKeyPath(Collection<String> keys, Object aJsonObject) {
        return getValueForKeyPath(keys.iterator(), aJsonObject);
    }

    // Consumes one key per level of recursion; once the keys run out, the current object is
    // returned with an unchecked cast, so a wrong type only fails at the caller. A key with no
    // match at any level gives null.
    @SuppressWarnings("unchecked")
    public <T> T getValueForKeyPath(Iterator<String> keyIterator, Object aJsonObject) {
        T retVal = null;

        if (keyIterator.hasNext()) {
            // More keys remain but the current value is not a map, so the path cannot be followed.
            if (!(aJsonObject instanceof Map<?, ?>)) {
                throw new RuntimeException(String.format("invalid key(%s) or object(%s)", keyIterator.next(), aJsonObject));
            }

            Map<String, Object> jsonObjectMap = (Map<String, Object>) aJsonObject;
            String nextKey = keyIterator.next();

            if (nextKey == null) {
                throw new RuntimeException("getValueForKeyPath key is null");
            }
            // For key "memory" and a device type whose string is D, the lookup order is
            // "D-android-memory", "Dmemory", "android-memory", then "memory".
            EffectsContext.DeviceType deviceType = getContext().getDeviceType();
            Object nextJsonObject = jsonObjectMap.get(deviceType.toString() + "-android-" + nextKey);
            if (nextJsonObject == null) {
                nextJsonObject = jsonObjectMap.get(deviceType.toString() + nextKey);
            }
            if (nextJsonObject == null) {
                nextJsonObject = jsonObjectMap.get("android-" + nextKey);
            }
            if (nextJsonObject == null) {
                nextJsonObject = jsonObjectMap.get(nextKey);
            }
            if (nextJsonObject == null) {
                retVal = null;
            } else {
                retVal = getValueForKeyPath(keyIterator, nextJsonObject);
            }

        } else {
            retVal = (T) aJsonObject;
        }

        return retVal;
    }

    /**
     * Follows the specified key path in effect default json object
     * and returns the found value.
     *
     * @param keys key path to follow
     * @param <T>  value type
     * @return value or null
     */
    public <T> T getValueForKeyPath(String[] keys) {
        // Searches mDefaultJsonObject, so it needs init or the Parcel constructor to have run
        // first.
        return getValueForKeyPath(Arrays.asList(keys), mDefaultJsonObject);
    }

    public int getEffectMaxMemory(int width, int height) {
        return getEffectMaxMemory(width, height, activeImplementation());
    }

    // Reads the formula at "memory" then "c", "gl" or "rs". Without one, C assumes 8 bytes per
    // pixel (100x50 gives 40000) and GL and RS assume 0.
    public int getEffectMaxMemory(int width, int height, ImplementationType implementationType) {
        String value = getValueForKeyPath(new String[]{"memory", implementationType.toString()});
        if (value == null) {
            switch (implementationType) {
                case C:
                    return width * 8 * height;
                case GL:
                case RS:
                default:
                    return 0;
            }
        }
        // Replaces every "s" with the pixel count and every "w" and "h" with the sides, then
        // evaluates the result. With a 10x20 image, "s*4+w" becomes "200*4+10", which gives 810;
        // any fraction is truncated by the int cast.
        value = value.replace("s", String.format(Locale.US, "%d", width * height));
        value = value.replace("w", String.format(Locale.US, "%d", width));
        value = value.replace("h", String.format(Locale.US, "%d", height));

        return (int) MathExpression.eval(value);
    }

    /**
     * Returns default parameters from effect json object.
     *
     * @return parameters
     */
    protected Map<String, Parameter<?>> getDefaultParameters() {
        Map<String, Parameter<?>> parameters;
        // A missing or empty "params" gives an empty map; "types" is used only when present and
        // non-empty.
        Map<?, ?> parametersRawDict = (Map<?, ?>) mDefaultJsonObject.get("params");
        Map<?, ?> typesRawDict = (Map<?, ?>) mDefaultJsonObject.get("types");

        if (parametersRawDict == null || parametersRawDict.size() == 0) {
            parameters = new HashMap<String, Parameter<?>>();
        } else {
            Map<?, ?> actualParametersRawDict;
            if (typesRawDict == null || typesRawDict.size() <= 0) actualParametersRawDict = parametersRawDict;
            else actualParametersRawDict = unoptimizedDictionary(
                    (Map<String, Object>) parametersRawDict, (Map<String, Object>) typesRawDict);

            // Expansion must yield exactly one entry per parameter, otherwise this throws.
            if (actualParametersRawDict.size() != parametersRawDict.size()) {
                throw new RuntimeException("wrong sizes byatch, wrong sizes");
            }

            parameters = new HashMap<String, Parameter<?>>();

            for (Object object : actualParametersRawDict.keySet()) {
                String entryKey = (String) object;
                Object entryValue = actualParametersRawDict.get(entryKey);
                // A definition that fails to parse is logged and left out of the map, so later
                // lookups of that name return null.
                Parameter<?> parameter = Parameter.parameterJsonObject((Map<String, Object>) entryValue);
                if (parameter == null) {
                    Debug.Warning("Failed load " + toString() + " parameter with name " + entryKey + " (raw object: " + entryValue + ")");
                    unoptimizedDictionary((Map<String, Object>) parametersRawDict, (Map<String, Object>) typesRawDict);

                } else {
                    // The parameter's name always comes from its key in "params".
                    parameter.setName(entryKey);
                    parameters.put(entryKey, parameter);
                }
            }

        }

        return parameters;
    }

    public Task<Bitmap> applyAsync(Bitmap sourceBitmap, Bitmap destinationBitmap, final CancellationToken cancellationToken) {
        return applyAsync(sourceBitmap, destinationBitmap, getParameters(), cancellationToken);
    }


    protected Task<Bitmap> applyAsync(final Bitmap sourceBitmap, final Bitmap destinationBitmap, final Map<String, Parameter<?>> parameters, final CancellationToken cancellationToken) {
        // A missing or recycled bitmap ends the call here, before any memory is reserved.
        if (sourceBitmap == null || sourceBitmap.isRecycled() || destinationBitmap == null || destinationBitmap.isRecycled()) {
            return Task.forResult((Bitmap)null);
        }
        // The amount reserved here is released in the continuation, which every finished pass
        // reaches, or at once when the token is already cancelled.
        int localMemSize = this.getEffectMaxMemory(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        addSelfMemorySize(localMemSize);

        final Task<Bitmap>.TaskCompletionSource taskCompletionSource = Task.create();

        final int memSize = localMemSize;
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            freeSelfMemorySize(localMemSize);
            return Task.cancelled();
        }
        // Bitmap.copy with a mutable flag gives the effect its own pixels, so later changes to
        // sourceBitmap do not reach a running pass.
        final ImageData sourceImageData = new ImageData(sourceBitmap.copy(sourceBitmap.getConfig(), true));
        int maxWidth = sourceBitmap.getWidth();
        int maxHeight = sourceBitmap.getHeight();
        // The output buffer takes the source's size and channel count, not the size of
        // destinationBitmap.
        final ImageData destinationImageData = new ImageData(maxWidth, maxHeight, sourceImageData.getChannels(), Image.DataType.BUF);


        // Runs the ImageData pass; its continuation releases the memory, copies the output into
        // destinationBitmap unless that bitmap was recycled meanwhile, completes
        // taskCompletionSource (with the pass's error when it failed), and then disposes both
        // buffers.
        Task.call(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                applyAsync(sourceImageData, destinationImageData, parameters, cancellationToken).continueWith(new Continuation<ImageData, Void>() {
                    @Override
                    public Void then(Task<ImageData> task) throws Exception {
                        freeSelfMemorySize(memSize);
                        if (!destinationBitmap.isRecycled() && !task.isCancelled()) {
                            if (task.isFaulted()) {
                                taskCompletionSource.trySetError(task.getError());
                            } else {
                                destinationImageData.copyTo(destinationBitmap);
                                destinationImageData.dispose();
                                taskCompletionSource.trySetResult(destinationBitmap);
                            }
                        } else {
                            taskCompletionSource.trySetCancelled();
                        }
                        sourceImageData.dispose();
                        destinationImageData.dispose();
                        return null;
                    }
                });
                return null;
            }
        });

        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }
        // The caller gets the completion source's task, which only the continuation above
        // finishes.
        return taskCompletionSource.getTask();
    }



    protected Task<Bitmap> applyAsync(final Bitmap sourceBitmap, final Bitmap destinationBitmap, final Map<String, Parameter<?>> parameters) {
        return applyAsync(sourceBitmap, destinationBitmap, parameters, null);
    }

    protected Task<ImageData> applyAsync(final ImageData inData, final ImageData outData, final Map<String, Parameter<?>> aParams) {
        return applyAsync(inData, outData, aParams, null);
    }

    /**
     * Applies this effect to input data and sets the output data asynchronously.
     *
     * @param inData   input data for effect.
     * @param outData  the result data of effect.
     * @param aParams effect parameters map.
     * @param cancellationToken cancellation token
     * @return task
     */
    protected abstract Task<ImageData> applyAsync(final ImageData inData, final ImageData outData, final Map<String, Parameter<?>> aParams, CancellationToken cancellationToken);

    /**
     * Updates the render instruction for the input data, reserving the effect's memory while it runs.
     *
     * @param inData        input image data
     * @param ct            cancellation token
     * @return task
     */
    public Task<Number> prepareInstruction(final ImageData inData, CancellationToken ct) {
        // Reserves the estimated memory for this size while the instruction is updated; the
        // continuation frees it whatever the outcome and passes the inner task through unchanged.
        int localMemSize = getEffectMaxMemory(inData.getWidth(), inData.getHeight());
        addSelfMemorySize(localMemSize);
        final int memSize = localMemSize;
        return updateRenderInstruction(inData, ct).continueWithTask(new Continuation<Number, Task<Number>>() {
            @Override
            public Task<Number> then(Task<Number> task) throws Exception {
                freeSelfMemorySize(memSize);
                return task;
            }
        });
    }

    /**
     * Tells whether this effect has a RenderScript implementation.
     *
     * @return true if this effect has renderscript
     */
    public abstract boolean hasRenderScript();

    protected abstract Task<Number> updateRenderInstruction(final ImageData inData, CancellationToken ct);

    // RenderScript needs the subclass to have it and the context to enable it; on a LOW device it
    // is chosen only if the C estimate is smaller than the RS one. With no formulas, C is 8*w*h
    // and RS is 0, so a LOW device stays on C.
    public boolean isRenderScriptEnabled(final int w, final int h) {
       return hasRenderScript() && getContext().isRSEnabled() && (getContext().getDeviceType() != EffectsContext.DeviceType.LOW || (getEffectMaxMemory(w, h, ImplementationType.C) < getEffectMaxMemory(w, h, ImplementationType.RS)));
    }

    @SuppressWarnings({"EmptyMethod"})
    public void resetState() {

    }

    /**
     * Returns effect name.
     *
     * @return effect name
     */
    public String getName() {
        return (String) mDefaultJsonObject.get("name");
    }

    // Falls back to "effect_" plus the lowercased name, e.g. "Sepia" gives "effect_sepia".
    public String getLocalizedNameKey() {
        String key = (String) mDefaultJsonObject.get("localizedNameKey");
        if (key == null) {
            key = "effect_" + getName().toLowerCase();
        }
        return key;
    }

    // Looks the key up as a string resource in the app's own package; an id of 0 means none
    // exists, and the raw key is returned.
    public String getLocalizedName() {
        Context context = getContext().getApplicationContext();
        String key = context.getPackageName() + ":string/" + getLocalizedNameKey();
        int id = context.getResources().getIdentifier(key, null, null);
        return (id > 0) ? context.getString(id) : getLocalizedNameKey();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Maps value piecewise linearly: [minIn, middleIn] -> [minOut, middleOut] and [middleIn, maxIn] -> [middleOut, maxOut]
    protected float valueInNewRange(float value, float minInRange, float maxInRange, float middleSourceRange,
                                    float minOutRange, float maxOutRange, float middleDestinationRange) {
        // Example: 75 in [0, 100] with middle 50, mapped to [0, 1] with middle 0.2, gives
        // (75-50)/(100-50)*(1-0.2)+0.2 = 0.6. A value equal to the middle takes the lower branch
        // and maps exactly to the output middle.
        float resultValue;
        if (value > middleSourceRange) {
            resultValue = (value - middleSourceRange) / (maxInRange - middleSourceRange)
                    * (maxOutRange - middleDestinationRange) + middleDestinationRange;
        } else {
            resultValue = (value - minInRange) / (middleSourceRange - minInRange)
                    * (middleDestinationRange - minOutRange) + minOutRange;
        }
        return resultValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match CREATOR and the Parcel constructor: the class first, then the
        // default JSON, the count, and key and JSON pairs.
        Gson gson = new Gson();

        dest.writeSerializable(getClass());
        dest.writeString(gson.toJson(getDefaultJsonObject()));

        Map<String, Parameter<?>> parameterMap = getParameters();
        dest.writeInt(parameterMap.size());
        for (Map.Entry<String, Parameter<?>> entry : parameterMap.entrySet()) {
            String parameterKey = entry.getKey();
            String parameterJsonString = gson.toJson(entry.getValue().getJsonObject());
            dest.writeString(parameterKey);
            dest.writeString(parameterJsonString);
        }
    }

    // Lowercase names from toString are the keys used under "memory" by getEffectMaxMemory.
    public enum ImplementationType {
        C, GL, RS;

        @Override
        public final String toString() {
            String retVal;

            switch (this) {
                case C:
                    retVal = "c";
                    break;
                case GL:
                    retVal = "gl";
                    break;
                case RS:
                    retVal = "rs";
                    break;
                default:
                    retVal = "";
            }
            return retVal;
        }
    }

}
