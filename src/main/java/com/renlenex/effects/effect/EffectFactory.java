package com.renlenex.effects.effect;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.utils.Debug;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds effects from the catalogue that ships with the application, the asset smart_effects.json.
 * It maps each effect id to the effect's definition: "name", "class" (the effect's class in this
 * package, e.g. "PolygonizeEffect"), "params" and the optional keys the effects read ("memory",
 * "mipmap", "premultiplySource", ...). A definition without its own "types" gets the shared base
 * types (EffectsContext.getBaseTypes), which parameters name with "base", e.g.
 * {"fade": {"base": "fade"}}. The catalogue is read once, on the first createEffect.
 */
public class EffectFactory {

    private static final String CATALOGUE = "smart_effects";

    private final EffectsContext mContext;
    private Map<String, Object> mCatalogue;

    public EffectFactory(EffectsContext context) {
        mContext = context;
    }

    /**
     * Returns a new effect for the id, with its own copy of the definition, or null (with a
     * warning) when the catalogue has no such effect or its class cannot be built.
     */
    @SuppressWarnings("unchecked")
    public Effect createEffect(String effectID) {
        Object definition = getCatalogue().get(effectID);
        if (!(definition instanceof Map)) {
            Debug.Warning("no effect " + effectID + " in " + CATALOGUE);
            return null;
        }
        Gson gson = new Gson();
        Type mapType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        Map<String, Object> effectJsonObject = gson.fromJson(gson.toJson(definition), mapType);
        if (!effectJsonObject.containsKey("types")) {
            effectJsonObject.put("types", mContext.getBaseTypes());
        }
        Effect effect;
        try {
            Class<?> effectClass = Class.forName(Effect.class.getPackage().getName() + "." + effectJsonObject.get("class"));
            Constructor<?> constructor = effectClass.getDeclaredConstructor(EffectsContext.class);
            effect = (Effect) constructor.newInstance(mContext);
        } catch (Exception e) {
            Debug.Warning("cannot create effect " + effectID + ": " + e);
            mContext.reportException(e);
            return null;
        }
        effect.init(effectJsonObject);
        return effect;
    }

    private synchronized Map<String, Object> getCatalogue() {
        if (mCatalogue == null) {
            Type mapType = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            Map<String, Object> catalogue = new Gson().fromJson(mContext.loadJsonFromAsset(CATALOGUE), mapType);
            mCatalogue = catalogue != null ? catalogue : new HashMap<String, Object>();
        }
        return mCatalogue;
    }
}
