/*
 * Recolours pixels on the GPU by hue. Up to three hue slots each pick a band around a selected hue
 * and shift the pixels that match, so that the selected hue lands on a replacement hue and each
 * pixel keeps its offset from it. updateRenderInstruction builds and loads a fragment-shader
 * instruction once, turns twelve number parameters into hue bounds and uniforms, and draws the
 * source texture into a destination texture. After the renderer is prepared, it wires source and
 * result into the active blend instruction. applyAsync takes a separate path that copies the
 * source image into the destination, resetState unloads the cached instruction so the next update
 * rebuilds it, and update relays observer notifications.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.gles2.GLUniform;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLBlendInstruction;
import com.renlenex.effects.renderer.GLEffectInstruction;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

/**
 * Package-private effect that reads its settings by name through the inherited getParameter.
 * colorReplaceInstruction is the only state of its own, shared between updateRenderInstruction,
 * which creates and loads it, and resetState, which unloads it.
 */
class ColorReplaceEffect extends Effect {
    /**
     * Cached shader instruction. It is null until the first updateRenderInstruction and null again
     * after resetState. Keeping it between calls means the shader is built and loaded once instead
     * of on every update.
     */
    private GLEffectInstruction colorReplaceInstruction;

    /**
     * Context-based constructor. The context's effect executor is the one applyAsync later runs
     * its copy on.
     */
    ColorReplaceEffect(EffectsContext context) {
        super(context);
    }

    /**
     * Rebuilds the effect from a Parcel through Effect's Parcel constructor.
     * colorReplaceInstruction still starts null here, so the first update after unparcelling
     * creates and loads the shader.
     */
    protected ColorReplaceEffect(Parcel in) {
        super(in);
    }

    /**
     * The settings map is not consulted. The returned task resolves to the same dest object the
     * caller passed in, after source has been copied into it.
     */
    @Override
    public Task<ImageData> applyAsync(final ImageData source, final ImageData dest, Map<String, Parameter<?>> settings, CancellationToken cancellationToken) {
        // A null token skips this check. A token that is already cancelled yields a cancelled task
        // at once, so copyTo never runs and dest is left untouched.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }
        // Bolts Task.call runs the callable on the given executor. Given a token, it ends
        // cancelled instead of running if cancellation is requested before the callable starts. An
        // exception thrown by copyTo makes the task faulted rather than escaping to the caller.
        return Task.call(new Callable<ImageData>() {
            @Override
            public ImageData call() throws Exception {
                // The copy writes into dest, which the caller supplies; source is only read.
                source.copyTo(dest);
                return dest;
            }
        }, getContext().getEffectExecutor(), cancellationToken);
    }

    /**
     * Returns false because this effect has no RenderScript variant; its GPU work is the GL shader
     * built in updateRenderInstruction.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }

    /**
     * Fixed order of steps: ensure the instruction exists and is loaded, read the parameters,
     * derive bounds, bind the source texture and uniforms, draw into dest, then set up the blend
     * in a continuation. Binding must happen before the draw, or the shader would see the previous
     * call's texture and values.
     */
    @Override
    public Task<Number> updateRenderInstruction(ImageData preview, CancellationToken cancellationToken) {
        // Lazy creation: the anonymous subclass is built only when nothing is cached, which is on
        // the first call and after each resetState.
        if (colorReplaceInstruction == null) {
            // The instruction is tied to the renderer's executor. The shader reads the LCh hue
            // from XYZtoLCH in degrees, in a range above 0 and up to 360. A positive atan result
            // is converted to degrees directly; otherwise the result is 360 minus its size, so -90
            // degrees becomes 270.
            colorReplaceInstruction = new GLEffectInstruction(getRenderer().getExecutor()) {
                // The shader matches on one hue model and rewrites in another. main turns each
                // pixel's RGB into LCh by way of XYZ and Lab, and tests the LCh hue against slot
                // 1, then 2, then 3, keeping only the first match. For a match, it converts the
                // original pixel to HSL, replaces only the HSL hue with newReplaceHue divided by
                // 360, converts back and writes alpha 1.0. Saturation and lightness are kept. A
                // pixel that no slot matches is written out unchanged, alpha included.
                @Override
                protected String getFragmentShader() {

                    // newReplaceHue is replaceHue plus the pixel's distance from selectedHue,
                    // wrapped once into 0 to 360. Example: selected 10, replace 200, pixel hue 15
                    // gives 205. Selected 350, replace 5, pixel hue 2 gives 5 plus -348, which is
                    // -343 and wraps to 17. isColorInSplashRange compares strictly, so a hue
                    // exactly on a bound does not match. When min is above max, the band crosses 0
                    // and matches hues above min or below max. When IOS is not defined, texels are
                    // read and written as rgba.
                    return  "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying lowp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform highp float minHue1;\n" +
                            "uniform highp float maxHue1;\n" +
                            "uniform highp float selectedHue1;\n" +
                            "uniform highp float replaceHue1;\n" +
                            "\n" +
                            "uniform highp float minHue2;\n" +
                            "uniform highp float maxHue2;\n" +
                            "uniform highp float selectedHue2;\n" +
                            "uniform highp float replaceHue2;\n" +
                            "\n" +
                            "uniform highp float minHue3;\n" +
                            "uniform highp float maxHue3;\n" +
                            "uniform highp float selectedHue3;\n" +
                            "uniform highp float replaceHue3;\n" +
                            "\n" +
                            "float changecolor(float color)\n" +
                            "{\n" +
                            "    float resturnColor;\n" +
                            "    if(color>0.0404500)\n" +
                            "    {\n" +
                            "        resturnColor =pow(((color+0.055000)/1.055000),2.400000);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        resturnColor=color/12.920000;\n" +
                            "    }\n" +
                            "    return resturnColor;\n" +
                            "}\n" +
                            "\n" +
                            "float changeXYZElement(float e)\n" +
                            "{\n" +
                            "    if(e > 0.008856)\n" +
                            "    {\n" +
                            "        e = pow( e,( 1.000000/3.000000 ));\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        e = ( 7.787000 * e ) + ( 16.000000 / 116.000000 );\n" +
                            "    }\n" +
                            "    return e;\n" +
                            "}\n" +
                            "vec3 XYZtoLCH(float X,float Y,float Z)\n" +
                            "{\n" +
                            "    float ref_X =  95.047000;\n" +
                            "    float ref_Y = 100.000000;\n" +
                            "    float ref_Z = 108.883000;\n" +
                            "    X/=ref_X;\n" +
                            "    Y/=ref_Y;\n" +
                            "    Z/=ref_Z;\n" +
                            "    X = changeXYZElement(X);\n" +
                            "    Y = changeXYZElement(Y);\n" +
                            "    Z = changeXYZElement(Z);\n" +
                            "    float CIE_L = ( 116.000000 * Y ) - 16.000000;\n" +
                            "    float CIE_A = 500.000000 * ( X - Y );\n" +
                            "    float CIE_B = 200.000000 * ( Y - Z );\n" +
                            "    float H = atan( CIE_B,CIE_A );\n" +
                            "    if(H > 0.000000)\n" +
                            "    {\n" +
                            "        H = degrees(H);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        H=360.000000 - degrees(abs(H));\n" +
                            "    }\n" +
                            "    float C = sqrt(pow(CIE_A,2.000000)+pow(CIE_B,2.000000));\n" +
                            "    //CIE-C* = sqrt( CIE-a* ^ 2 + CIE-b* ^ 2 )\n" +
                            "    vec3 LCH = vec3(CIE_L,C,H);\n" +
                            "    //return H;\n" +
                            "    return LCH;\n" +
                            "}\n" +
                            "vec3 RGBtoLCH(float red,float green,float blue)\n" +
                            "{\n" +
                            "    red=changecolor(red);\n" +
                            "    green=changecolor(green);\n" +
                            "    blue=changecolor(blue);\n" +
                            "    red*=100.000000;\n" +
                            "    green*=100.000000;\n" +
                            "    blue*=100.000000;\n" +
                            "    float X = red * 0.412400 + green * 0.357600 + blue * 0.180500;\n" +
                            "    float Y = red * 0.212600 + green * 0.715200 + blue * 0.072200;\n" +
                            "    float Z = red * 0.019300 + green * 0.119200 + blue * 0.950500;\n" +
                            "    vec3 LCH = XYZtoLCH(X,Y,Z);\n" +
                            "    return LCH;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 LCHtoLAB(vec3 LCH)\n" +
                            "{\n" +
                            "    vec3 LAB;\n" +
                            "    LAB.x = LCH.x;\n" +
                            "    LAB.y = cos(radians(LCH.z))*LCH.y;\n" +
                            "    LAB.z= sin(radians(LCH.z))*LCH.y;\n" +
                            "    return LAB;\n" +
                            "}\n" +
                            "float getLABtoXYZElement(float e)\n" +
                            "{\n" +
                            "    if(pow(e,3.000000)> 0.008856)\n" +
                            "    {\n" +
                            "        e = pow(e,3.000000);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        e = (e-16.000000/116.000000)/7.787000;\n" +
                            "    }\n" +
                            "    return e;\n" +
                            "    \n" +
                            "}\n" +
                            "vec3 LABtoXYZ(vec3 LAB)\n" +
                            "{\n" +
                            "    vec3 XYZ;\n" +
                            "    float var_Y = (LAB.x+16.000000)/116.000000;\n" +
                            "    float var_X = LAB.y/500.000000+var_Y;\n" +
                            "    float var_Z = var_Y-LAB.z/200.000000;\n" +
                            "    \n" +
                            "    var_Y = getLABtoXYZElement(var_Y);\n" +
                            "    var_X = getLABtoXYZElement(var_X);\n" +
                            "    var_Z = getLABtoXYZElement(var_Z);\n" +
                            "    \n" +
                            "    float ref_X =  95.047000;\n" +
                            "    float ref_Y = 100.000000;\n" +
                            "    float ref_Z = 108.883000;\n" +
                            "    \n" +
                            "    XYZ.x = ref_X*var_X;\n" +
                            "    XYZ.y = ref_Y*var_Y;\n" +
                            "    XYZ.z = ref_Z*var_Z;\n" +
                            "    return XYZ;\n" +
                            "    \n" +
                            "}\n" +
                            "float getXYZtoRGBElement(float e)\n" +
                            "{\n" +
                            "    if (e>0.0031308)\n" +
                            "    {\n" +
                            "        e = 1.055000*( pow(e,1.000000/2.400000))-0.055000;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        e = 12.920000*e;\n" +
                            "    }\n" +
                            "    return e;\n" +
                            "}\n" +
                            "vec3 XYZtoRGB(vec3 XYZ)\n" +
                            "{\n" +
                            "    vec3 RGB;\n" +
                            "    \n" +
                            "    float var_X = XYZ.x/100.000000;\n" +
                            "    float var_Y = XYZ.y/100.000000;\n" +
                            "    float var_Z = XYZ.z/100.000000;\n" +
                            "    \n" +
                            "    float var_R = var_X*3.240600+var_Y*(-1.537200)+var_Z*(-0.498600);\n" +
                            "    float var_G = var_X*(-0.968900)+var_Y*1.875800+var_Z*0.041500;\n" +
                            "    float var_B = var_X*0.055700+var_Y*(-0.204000)+var_Z*1.057000;\n" +
                            "    \n" +
                            "    RGB.x = getXYZtoRGBElement(var_R);\n" +
                            "    RGB.y = getXYZtoRGBElement(var_G);\n" +
                            "    RGB.z = getXYZtoRGBElement(var_B);\n" +
                            "    return RGB;\n" +
                            "}\n" +
                            "vec3 LCHtoRGB(vec3 LCH)\n" +
                            "{\n" +
                            "    vec3 LAB = LCHtoLAB(LCH);\n" +
                            "    vec3 XYZ = LABtoXYZ(LAB);\n" +
                            "    vec3 RGB = XYZtoRGB(XYZ);\n" +
                            "    return RGB;\n" +
                            "}\n" +
                            "\n" +
                            "vec2 getMaxMin(float v1,float v2,float v3){\n" +
                            "    vec2 maxMin;\n" +
                            "    float min;\n" +
                            "    float max;\n" +
                            "    \n" +
                            "    if(v1>v2)\n" +
                            "    {\n" +
                            "        max = v1;\n" +
                            "        min = v2;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        max = v2;\n" +
                            "        min = v1;\n" +
                            "    }\n" +
                            "    if(v3>max)\n" +
                            "    {\n" +
                            "        max = v3;\n" +
                            "    }\n" +
                            "    if(v3<min)\n" +
                            "    {\n" +
                            "        min = v3;\n" +
                            "    }\n" +
                            "    \n" +
                            "    maxMin.r = max;\n" +
                            "    maxMin.g = min;\n" +
                            "    \n" +
                            "    return maxMin;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 RGBtoHSL(float red,float green, float blue)\n" +
                            "{\n" +
                            "    vec3 HSL;\n" +
                            "    \n" +
                            "    float var_R = red;\n" +
                            "    float var_G = green;\n" +
                            "    float var_B = blue;\n" +
                            "    \n" +
                            "    vec2 maxMin = getMaxMin(red,green,blue);\n" +
                            "    \n" +
                            "    float del_Max = maxMin.r - maxMin.g;\n" +
                            "    HSL.b = ( maxMin.r + maxMin.g )/2.0;\n" +
                            "    \n" +
                            "    if ( del_Max == 0.0 )\n" +
                            "    {\n" +
                            "        HSL.r = 0.0;\n" +
                            "        HSL.g = 0.0;\n" +
                            "    }else{\n" +
                            "        if ( HSL.b< 0.50 )\n" +
                            "            HSL.g = del_Max/( maxMin.r + maxMin.g );\n" +
                            "        else\n" +
                            "            HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );\n" +
                            "        \n" +
                            "        float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        \n" +
                            "        if( var_R == maxMin.r )\n" +
                            "        {\n" +
                            "            HSL.r = del_B - del_G;\n" +
                            "        }else\n" +
                            "        {\n" +
                            "            if ( var_G == maxMin.r )\n" +
                            "            {\n" +
                            "                HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;\n" +
                            "            }\n" +
                            "            else\n" +
                            "            {\n" +
                            "                if ( var_B == maxMin.r )\n" +
                            "                {\n" +
                            "                    HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;\n" +
                            "                }\n" +
                            "            }\n" +
                            "        }\n" +
                            "        \n" +
                            "        if ( HSL.r < 0.0 ) HSL.r += 1.0;\n" +
                            "        if ( HSL.r > 1.0 ) HSL.r -= 1.0;\n" +
                            "    }\n" +
                            "    \n" +
                            "    \n" +
                            "    \n" +
                            "    return HSL;\n" +
                            "}\n" +
                            "\n" +
                            "float HSL_Hue_2_RGB(float v1,float v2,float vH )             //Function Hue_2_RGB\n" +
                            "{\n" +
                            "    if ( vH < 0.0 ) vH += 1.0;\n" +
                            "    if ( vH > 1.0 ) vH -= 1.0;\n" +
                            "    if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );\n" +
                            "    if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );\n" +
                            "    if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );\n" +
                            "    return v1;\n" +
                            "}\n" +
                            "\n" +
                            "vec3  HSLtoRGB(vec3 HSL)\n" +
                            "{\n" +
                            "    vec3 RGB;\n" +
                            "    float H=HSL.r,S = HSL.g,L = HSL.b;\n" +
                            "    if(HSL.g == 0.0)\n" +
                            "    {\n" +
                            "        RGB.r = L;\n" +
                            "        RGB.g = L;\n" +
                            "        RGB.b = L;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        \n" +
                            "        float var_1,var_2;\n" +
                            "        if ( L < 0.5 )\n" +
                            "        {\n" +
                            "            var_2 = L * ( 1.0 + S );\n" +
                            "        }\n" +
                            "        else\n" +
                            "        {\n" +
                            "            var_2 = ( L + S ) - ( S * L );\n" +
                            "        }\n" +
                            "        \n" +
                            "        var_1 = 2.0 * L - var_2;\n" +
                            "        RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );\n" +
                            "        RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );\n" +
                            "        RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );\n" +
                            "        \n" +
                            "    }\n" +
                            "    \n" +
                            "    return RGB;\n" +
                            "}\n" +
                            "\n" +
                            "bool isColorInSplashRange(float localMinHue,float localMaxHue,float currentHue){\n" +
                            "    \n" +
                            "    bool result = false;\n" +
                            "    \n" +
                            "    if(localMinHue <= localMaxHue)\n" +
                            "    {\n" +
                            "        if(currentHue > localMinHue && currentHue < localMaxHue)\n" +
                            "        {\n" +
                            "            result = true;\n" +
                            "        }\n" +
                            "    }else{\n" +
                            "        if(currentHue > localMinHue || currentHue < localMaxHue){\n" +
                            "            result = true;\n" +
                            "        }\n" +
                            "    }\n" +
                            "    \n" +
                            "    return result;\n" +
                            "}\n" +
                            "\n" +
                            "void main(void) {\n" +
                            "    //gl_FragColor = vec4(1.0,0.0,0.0,1.0);//texture2D(uTextures[0], vTextCoords[0]); // New\n" +
                            "    //gl_FragColor = texture2D(uTextures[0], vTextCoords[0]);\n" +
                            "#ifdef IOS\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                            "#endif\n" +
                            "    vec4 newColor;\n" +
                            "    vec3 LCH = RGBtoLCH(vColor.r,vColor.g,vColor.b);\n" +
                            "    float hue= LCH.z;\n" +
                            "    float deltaHue;\n" +
                            "    float newReplaceHue;\n" +
                            "    if(minHue1>=0.0 && isColorInSplashRange(minHue1,maxHue1,hue)){\n" +
                            "        deltaHue = hue-selectedHue1;\n" +
                            "        newReplaceHue = replaceHue1+deltaHue;\n" +
                            "        if(newReplaceHue>=360.0){\n" +
                            "            newReplaceHue-=360.0;\n" +
                            "        }else{\n" +
                            "            if(newReplaceHue<0.0){\n" +
                            "                newReplaceHue+=360.0;\n" +
                            "            }\n" +
                            "        }\n" +
                            "        } else if(minHue2>=0.0 && isColorInSplashRange(minHue2,maxHue2,hue)){\n" +
                            "        deltaHue = hue-selectedHue2;\n" +
                            "        newReplaceHue = replaceHue2+deltaHue;\n" +
                            "        if(newReplaceHue>=360.0){\n" +
                            "            newReplaceHue-=360.0;\n" +
                            "        }else{\n" +
                            "            if(newReplaceHue<0.0){\n" +
                            "                newReplaceHue+=360.0;\n" +
                            "            }\n" +
                            "        }\n" +
                            "        } else if(minHue3>=0.0 && isColorInSplashRange(minHue3,maxHue3,hue)){\n" +
                            "        deltaHue = hue-selectedHue3;\n" +
                            "        newReplaceHue = replaceHue3+deltaHue;\n" +
                            "        if(newReplaceHue>=360.0){\n" +
                            "            newReplaceHue-=360.0;\n" +
                            "        }else{\n" +
                            "            if(newReplaceHue<0.0){\n" +
                            "                newReplaceHue+=360.0;\n" +
                            "            }\n" +
                            "        }\n" +
                            "    } else {\n" +
                            "        newColor = vColor;\n" +
                            "#ifdef IOS\n" +
                            "        gl_FragColor = newColor.argb;\n" +
                            "#else\n" +
                            "        gl_FragColor = newColor.rgba;\n" +
                            "#endif\n" +
                            "        return;\n" +
                            "    }\n" +
                            "vec3 HSL = RGBtoHSL(vColor.r,vColor.g,vColor.b);\n" +
                            "HSL.x = newReplaceHue/360.0;\n" +
                            "vec3 RGB = HSLtoRGB(HSL);\n" +
                            "newColor = vec4(RGB.r,RGB.g,RGB.b,1.0);\n" +
                            "\n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = newColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = newColor.rgba;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // The load is skipped once the instruction is loaded, so repeated updates reuse the loaded
        // program. After resetState, the new instruction is loaded here again.
        if (!colorReplaceInstruction.isLoaded()) {
            colorReplaceInstruction.load();
        }

        // Each value passes through intValue before widening back to float, so fractions are
        // dropped toward zero: 12.7 becomes 12.0 and -0.5 becomes 0.0. Each name must resolve to a
        // non-null NumberParameter with a value, or this line throws.
        float minHue1 = ((NumberParameter)getParameter("minHue1")).getValue().intValue();
        // maxHue1 is an offset above selectedHue1, just as minHue1 is an offset below it. Neither
        // is an absolute hue.
        float maxHue1 = ((NumberParameter)getParameter("maxHue1")).getValue().intValue();
        // selectedHue1 doubles as the switch for slot 1: any value still negative after truncation
        // disables the slot when the bounds are derived below.
        float selectedHue1 = ((NumberParameter)getParameter("selectedHue1")).getValue().intValue();
        // replaceHue1 goes to the shader unchanged and is not wrapped here. The shader wraps only
        // the final sum of replaceHue and the pixel's offset.
        float replaceHue1 = ((NumberParameter)getParameter("replaceHue1")).getValue().intValue();

        // Slot 2 reads the same four kinds of values. In the shader it is tested only for pixels
        // that slot 1 did not match.
        float minHue2 = ((NumberParameter)getParameter("minHue2")).getValue().intValue();
        float maxHue2 = ((NumberParameter)getParameter("maxHue2")).getValue().intValue();
        float selectedHue2 = ((NumberParameter)getParameter("selectedHue2")).getValue().intValue();
        float replaceHue2 = ((NumberParameter)getParameter("replaceHue2")).getValue().intValue();

        // Slot 3 comes last in the shader's chain, so a hue already covered by slot 1 or 2 never
        // reaches it.
        float minHue3 = ((NumberParameter)getParameter("minHue3")).getValue().intValue();
        float maxHue3 = ((NumberParameter)getParameter("maxHue3")).getValue().intValue();
        float selectedHue3 = ((NumberParameter)getParameter("selectedHue3")).getValue().intValue();
        float replaceHue3 = ((NumberParameter)getParameter("replaceHue3")).getValue().intValue();


        // The min bound is selectedHue - minHue, wrapped into range, so minHue is an offset below
        // the selected hue and not an absolute hue. For example, selected 10 and min 30 give -20,
        // which wraps to 340. A negative selectedHue disables the slot by sending -1, because the
        // shader only tests a slot whose min bound is not negative.
        float minHue1Bound = (selectedHue1 < 0) ? -1 : processSelectedHue(selectedHue1-minHue1);
        // processSelectedHue wraps by a single turn only, so an offset larger than a full turn can
        // still leave a negative bound. Selected 0 and min 400 give -400, which becomes -40, and
        // the shader then skips slot 2 exactly as if it were disabled.
        float minHue2Bound = (selectedHue2 < 0) ? -1 : processSelectedHue(selectedHue2-minHue2);
        float minHue3Bound = (selectedHue3 < 0) ? -1 : processSelectedHue(selectedHue3-minHue3);

        // The max bound is selectedHue plus maxHue, wrapped the same way. Selected 350 and max 20
        // give 370, which becomes 10. With min 30 the min bound is 320, above 10, so the shader
        // matches hues above 320 or below 10.
        float maxHue1Bound = (selectedHue1 < 0) ? -1 : processSelectedHue(selectedHue1+maxHue1);
        float maxHue2Bound = (selectedHue2 < 0) ? -1 : processSelectedHue(selectedHue2+maxHue2);
        float maxHue3Bound = (selectedHue3 < 0) ? -1 : processSelectedHue(selectedHue3+maxHue3);

        // The input is the texture the renderer currently reports as source. dest is requested
        // with the source's width and height.
        final GLTexture source = getRenderer().getSource();
        final GLTexture dest = getRenderer().getDest(source.getWidth(), source.getHeight());
        // Quad texture 0 is the only one the shader samples, through uTextures[0].
        colorReplaceInstruction.quadTextureAtIndex(0).setTexture(source);
        // Uniform names must match the shader's declarations exactly, and each is sent as a single
        // float (f1). The min and max uniforms receive the derived bounds, not the raw offset
        // parameters.
        colorReplaceInstruction.setUniform("minHue1", minHue1Bound, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("minHue2", minHue2Bound, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("minHue3", minHue3Bound, GLUniform.UniformType.f1);

        colorReplaceInstruction.setUniform("maxHue1", maxHue1Bound, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("maxHue2", maxHue2Bound, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("maxHue3", maxHue3Bound, GLUniform.UniformType.f1);

        // The replace hues are sent as read, within the range the parameters allow. The shader
        // adds each pixel's offset to them and then wraps the result.
        colorReplaceInstruction.setUniform("replaceHue1", replaceHue1, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("replaceHue2", replaceHue2, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("replaceHue3", replaceHue3, GLUniform.UniformType.f1);

        // The selected hues are used in the shader only to compute each pixel's offset, never for
        // matching. A disabled slot's negative value is never used there, because the min-bound
        // test comes first and GLSL && short-circuits.
        colorReplaceInstruction.setUniform("selectedHue1", selectedHue1, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("selectedHue2", selectedHue2, GLUniform.UniformType.f1);
        colorReplaceInstruction.setUniform("selectedHue3", selectedHue3, GLUniform.UniformType.f1);

        // Coordinates are reset after the texture and uniforms are bound and right before the
        // draw. The blend instruction below follows the same reset-then-bind pattern.
        colorReplaceInstruction.resetTexCoords();
        // The draw is issued before prepareForEffect is called, so dest has already been targeted
        // by the time the continuation binds it for blending.
        getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(colorReplaceInstruction, dest);

        // Bolts continueWith runs the continuation whether prepareForEffect's task succeeded,
        // failed or was cancelled. The returned task resolves to the percentage the continuation
        // produces.
        return getRenderer().prepareForEffect(this).continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> task) {
                // Reports 100 when the blend instruction was set up, 0 otherwise.
                int effectPercentage = 0;
                // The active render instructions are read after preparation has finished, so
                // whatever prepareForEffect installed is what gets checked and configured.
                if (getRenderer().getActiveRenderInstructions() instanceof GLBlendInstruction) {
                    GLBlendInstruction blendInstruction = (GLBlendInstruction) getRenderer().getActiveRenderInstructions();
                    blendInstruction.resetTexCoords();
                    // Source goes to texture slot 0 and the recoloured dest to slot 1. Both are
                    // final locals captured from the enclosing call, so the continuation uses the
                    // same textures that were drawn with.
                    blendInstruction.quadTextureAtIndex(0).setTexture(source);
                    blendInstruction.quadTextureAtIndex(1).setTexture(dest);
                    // All three flags are set on every call, so the blend ends up configured the
                    // same way whatever state earlier effects left it in.
                    blendInstruction.setCopySourceAlpha(true);
                    blendInstruction.setPremultiplyDest(true);
                    blendInstruction.setPremultiplySource(true);
                    effectPercentage = 100;
                }
                // The Number is an Integer that is either 0 or 100.
                return effectPercentage;
            }
        });

    }


    @Override
    public void resetState() {
        // The parent's reset runs first. The cached instruction is then unloaded if it exists, and
        // the field is cleared so the next updateRenderInstruction builds and loads a new one.
        super.resetState();
        if (colorReplaceInstruction != null) {
            colorReplaceInstruction.unload();
        }
        // The field is cleared even when it was already null, so calling resetState repeatedly is
        // harmless.
        colorReplaceInstruction = null;
    }

    @Override
    protected synchronized boolean free() {
        // Returns true without doing any work; the only place that releases
        // colorReplaceInstruction is resetState.
        return true;
    }

    @Override
    public void update(Observable observable, Object o) {
        // java.util.Observable notifies observers only after being marked changed, so setChanged
        // must come before notifyObservers. The observable that changed is passed on as the
        // notification argument.
        setChanged();
        notifyObservers(observable);

    }
    /**
     * Wraps a hue by at most one turn: a value below 0 gets 360 added (-20 becomes 340), and a
     * value above 360 gets 360 subtracted (370 becomes 10). Exactly 0 and exactly 360 pass through
     * unchanged.
     */
    private float processSelectedHue(float value){

        if(value < 0){
            value+=360;
        }
        else if (value > 360){
            // Only one subtraction happens, so 800 becomes 440 and stays above 360.
            value = value-360;
        }
        return value;
    }

}
