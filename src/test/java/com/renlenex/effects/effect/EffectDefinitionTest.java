/*
 * Robolectric test of the parameters of the Polygonize effect that an EffectsContext builds, and
 * of how each one accepts or refuses values. It covers a bounded int, a fade and a blend-mode
 * enum. It then checks Parameter.parameterJsonObject, which turns a map definition into a
 * parameter, throws for one out of bounds, or returns null for type None. setUp builds a fresh
 * context and effect before each test, so no values carry over between runs.
 */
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

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules an effect's definition rests on: parameters built from the catalogue and base types,
 * and their limits.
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
        // 101 is one past maxValue and 2.5f is not an int, so both calls return false and leave
        // the default 50; 100, the bound itself, is accepted.
        assertFalse(density.setValue(101));
        assertFalse(density.setValue(2.5f));
        assertEquals(50, density.getValue());
        assertTrue(density.setValue(100));

        Parameter<?> fade = effect.getParameter("fade");
        assertEquals(Parameter.FADE, fade.getParameterType());
        assertEquals(50, fade.getValue());

        EnumParameter<?> blendmode = (EnumParameter<?>) effect.getParameter("blendmode");
        assertEquals(Parameter.BLEND_MODE, blendmode.getParameterType());
        // The effect's mode list must equal the one Parameter.parameterBlendmode builds, so both
        // use the same list.
        assertEquals(((EnumParameter<?>) Parameter.parameterBlendmode(0)).getValues(), blendmode.getValues());
        assertTrue(blendmode.setValue("Overlay"));
        // Overlay sits at index 3. An unknown name and index 24 are both refused, and the index
        // stays at 3.
        assertEquals(3, blendmode.getIndex());
        assertFalse(blendmode.setValue("Nothing"));
        assertFalse(blendmode.setIndex(24));
        assertEquals(3, blendmode.getIndex());

        // A definition whose value lies outside its bounds is refused.
        Map<String, Object> outside = new HashMap<String, Object>();
        // The map has the shape of a catalogue entry: type name, value and bounds. A value of 120
        // above maxValue 100 must throw.
        outside.put("type", "Int");
        outside.put("value", 120);
        outside.put("minValue", 0);
        outside.put("maxValue", 100);
        try {
            Parameter.parameterJsonObject(outside);
            fail();
        } catch (RuntimeException expected) {
        }
        // Switching the same map to Bool with a true value makes it valid, even though the int
        // bounds are still in the map.
        outside.put("type", "Bool");
        outside.put("value", true);
        assertEquals(Parameter.ParameterType.BOOLEAN, Parameter.parameterJsonObject(outside).getValueType());
        // Each value type is written under its own type name; a definition of type None is left
        // out (null) instead of failing.
        assertEquals("Bool", Parameter.parameterJsonObject(outside).getTypeOfValue().getValue());
        assertEquals("Enum", blendmode.getTypeOfValue().getValue());
        outside.put("type", "None");
        assertNull(Parameter.parameterJsonObject(outside));
    }
}
