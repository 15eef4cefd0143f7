package com.renlenex.effects.effect;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules an effect's definition rests on: parameters built from the catalogue and base types,
 * their limits, key paths with device and platform keys, and memory formulas.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectDefinitionTest {

    private EffectsContext context;
    private Effect effect;

    @Before
    public void setUp() {
        context = new EffectsContext(RuntimeEnvironment.getApplication(), null);
        effect = context.createEffect("Polygonize");
    }

    @Test
    public void catalogueParametersAndTheirLimits() {
        NumberParameter<?> density = (NumberParameter<?>) effect.getParameter("density");
        assertEquals(Parameter.ParameterType.INT, density.getValueType());
        assertEquals(50, density.getValue());
        assertEquals(0, density.getMinValue());
        assertEquals(100, density.getMaxValue());
        assertFalse(density.setValue(101));
        assertFalse(density.setValue(2.5f));
        assertEquals(50, density.getValue());
        assertTrue(density.setValue(100));

        Parameter<?> fade = effect.getParameter("fade");
        assertEquals(Parameter.FADE, fade.getParameterType());
        assertEquals(50, fade.getValue());

        EnumParameter<?> blendmode = (EnumParameter<?>) effect.getParameter("blendmode");
        assertEquals(Parameter.BLEND_MODE, blendmode.getParameterType());
        assertEquals(((EnumParameter<?>) Parameter.parameterBlendmode(0)).getValues(), blendmode.getValues());
        assertTrue(blendmode.setValue("Overlay"));
        assertEquals(3, blendmode.getIndex());
        assertFalse(blendmode.setValue("Nothing"));
        assertFalse(blendmode.setIndex(24));
        assertEquals(3, blendmode.getIndex());

        // A definition whose value lies outside its bounds is refused.
        Map<String, Object> outside = new HashMap<String, Object>();
        outside.put("type", "Int");
        outside.put("value", 120);
        outside.put("minValue", 0);
        outside.put("maxValue", 100);
        try {
            Parameter.parameterJsonObject(outside);
            fail();
        } catch (RuntimeException expected) {
        }
        outside.put("type", "Bool");
        outside.put("value", true);
        assertEquals(Parameter.ParameterType.BOOLEAN, Parameter.parameterJsonObject(outside).getValueType());
    }

    @Test
    public void keyPathPrefersDeviceThenPlatformKeys() {
        String device = context.getDeviceType().toString();
        Map<String, Object> memory = new HashMap<String, Object>();
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("memory", memory);
        memory.put("c", "1");
        memory.put("android-c", "2");
        memory.put(device + "c", "3");
        memory.put(device + "-android-c", "4");
        String[] expected = {"4", "3", "2", "1"};
        String[] keys = {device + "-android-c", device + "c", "android-c", "c"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(expected[i], effect.getValueForKeyPath(Arrays.asList("memory", "c"), root));
            memory.remove(keys[i]);
        }
        assertNull(effect.getValueForKeyPath(Arrays.asList("memory", "c"), root));
        memory.put("c", "1");
        try {
            effect.getValueForKeyPath(Arrays.asList("memory", "c", "more"), root);
            fail();
        } catch (RuntimeException expected2) {
        }

        // A formula under "memory"/"c" gives the C estimate, with s, w and h replaced.
        Map<String, Object> definition = new HashMap<String, Object>(effect.getDefaultJsonObject());
        definition.put("memory", root.get("memory"));
        memory.put("c", "s*4+w");
        effect.init(definition);
        assertEquals(810, effect.getEffectMaxMemory(10, 20, Effect.ImplementationType.C));
        assertEquals(0, effect.getEffectMaxMemory(10, 20, Effect.ImplementationType.GL));
    }
}
