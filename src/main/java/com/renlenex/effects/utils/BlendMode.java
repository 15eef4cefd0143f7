package com.renlenex.effects.utils;

/**
 * Blend modes in the order of the blend mode parameter's names ("Normal", "Multiply", ...); the
 * ordinal is the BLEND_MODE number of GLBlendInstruction's shader and the mode number of
 * EffectsWrapper.blending.
 */
public enum BlendMode {
    NORMAL,
    MULTIPLY,
    SCREEN,
    OVERLAY,
    DARKEN,
    LIGHTEN,
    COLOR_DODGE,
    COLOR_BURN,
    SOFT_LIGHT,
    HARD_LIGHT,
    DIFFERENCE,
    EXCLUSION,
    CLEAR,
    COPY,
    SOURCE_IN,
    SOURCE_OUT,
    SOURCE_ATOP,
    DESTINATION_OVER,
    DESTINATION_IN,
    DESTINATION_OUT,
    DESTINATION_ATOP,
    XOR,
    PLUS_DARKER,
    PLUS_LIGHTER
}
