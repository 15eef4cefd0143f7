/*
 * Performs point-based selective adjustment: each control point i has its own center, radius and
 * brightness, contrast, saturation, hue, shadows, highlights and temperature values. applyAsync
 * builds a chain of cache nodes. One node writes a lightly smart-blurred copy of src into dst and
 * converts it to a LAB image; then, for each point with a nonzero radius, a node derives
 * single-channel distance data from that LAB image. A final useNodes block passes all of these
 * buffers, together with the per-point arrays, to either the adjustment routine or, when
 * radiusPreview is set, a mask routine. Each step runs on RenderScript or on native byte buffers,
 * depending on the image size.
 */
package com.renlenex.effects.effect;

import android.graphics.Point;
import android.os.Parcel;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.Type;

import bolts.CancellationToken;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.cache.CacheNode;
import com.renlenex.effects.cache.Hash;
import com.renlenex.effects.cache.Node;
import com.renlenex.effects.cache.NodesUseBlock;
import com.renlenex.effects.image.Image;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectiveAdjustEffect extends MipmapEffect {
    SelectiveAdjustEffect(EffectsContext context) {
        super(context);
    }

    protected SelectiveAdjustEffect(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }


    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> parameters,
                         CancellationToken ct, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // The synchronous entry point is unsupported; this effect only works through applyAsync
        // below.
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<ImageData> applyAsync(final ImageData src, final ImageData dst,
                                      final Map<String, Parameter<?>> parameters, final CancellationToken ct) {
        final boolean renderScriptEnabled = isRenderScriptEnabled(src.getWidth(), src.getHeight());

        // The number of control points equals the number of values in the activePoint enum, and
        // its selected index chooses which point the radius preview masks.
        int pCount = ((EnumParameter) parameters.get("activePoint")).getValues().size();
        int activePointIndex = ((EnumParameter) parameters.get("activePoint")).getIndex();
        // The tolerance value is passed unchanged to both the adjustment routine and the mask
        // routine.
        int _tollerance = ((NumberParameter)parameters.get("tollerance")).getValue().intValue();
        final boolean radiusPreview = ((NumberParameter) parameters.get("radiusPreview")).getBooleanValue();

        final int[] centersX = new int[pCount];
        final int[] centersY = new int[pCount];
        final int[] pointRadius = new int[pCount];
        final int[] pinpointRadius = new int[pCount];
        float[] brightness = new float[pCount];
        float[] contrast = new float[pCount];
        float[] saturation = new float[pCount];
        float[] hue = new float[pCount];
        float[] shadows = new float[pCount];
        float[] highlights = new float[pCount];
        float[] temp = new float[pCount];
        final float[] L = new float[pCount];
        final float[] A = new float[pCount];
        final float[] B = new float[pCount];

        for (int i = 0; i < pCount; ++i) {
            // Each slider is read from the effect's own parameter, keyed by name plus point index
            // (e.g. "contrast0"), and remapped into the range the adjustment code receives; for
            // example, brightness maps into 0.6 to 2.6 with 1.0 passed as the zero value.
            brightness[i] = valueForParameter("brightnes" + i, 0.6f, 2.6f, 1.0f, 0.0f);
            contrast[i] = valueForParameter("contrast" + i, 0.5f, 1.5f, 1.0f, 0.0f);
            saturation[i] = valueForParameter("saturation" + i, 0.0f, 2.0f, 1.0f, 0.0f);
            hue[i] = valueForParameter("hue" + i, -180.0f, 180.0f, 0.0f, 0.0f);
            shadows[i] = valueForParameter("shadows" + i, -100.0f, 62.5f, 0.0f, 0.0f);
            highlights[i] = valueForParameter("highlights" + i, -75.0f, 125.0f, 0.0f, 0.0f);
            temp[i] = valueForParameter("temp" + i, -25.0f, 25.0f, 0.0f, 0.0f);

            // Centers are stored as percentages of the image size and converted to pixels; for
            // example, centerX 25 on an 800-pixel-wide image gives (25*800)/100 = 200. These
            // values come from getParameter, not from the parameters map passed in.
            centersX[i] = (int) ((((NumberParameter) getParameter("centerX" + i)).getValue().intValue() * src.getWidth()) / 100.0f);
            centersY[i] = (int) ((((NumberParameter) getParameter("centerY" + i)).getValue().intValue() * src.getHeight()) / 100.0f);

            // The radius is truncated to an int and then scaled by one percent of the diagonal,
            // rounded to whole pixels: for a 3000×4000 image the diagonal is 5000, the unit is
            // (int)(50+0.5) = 50, so radius 10 gives 500 pixels and a pinpoint radius of 250.
            pointRadius[i] = (int) ((NumberParameter) getParameter("radius" + i)).getValue().floatValue();
            pointRadius[i] = pointRadius[i] * (int) (Math.hypot(src.getWidth(), src.getHeight()) / 100.0 + 0.5);
            pinpointRadius[i] = pointRadius[i] / 2;
        }

        // The LAB buffer needs three floats per pixel; this count and the ImageData class form the
        // key nodes of the inner allocating node.
        final int labDataSize = src.getWidth() * src.getHeight() * 3;
        // The outer node's base is an inner node with no dependencies that only allocates the
        // empty LAB buffer, while src is listed as its dependency; the creator below fills that
        // buffer.
        final CacheNode labDataNode = CacheNode.from(getContext().getObjectCache(), new ArrayList<Node<?>>() {{
            add(CacheNode.from(getContext().getObjectCache(), new ArrayList<Node<?>>() {{
                add(Node.nodeFor(Hash.with(labDataSize)));
                add(Node.nodeFor(ImageData.class));
            }}, null, new Node.Creator<ImageData>() {
                @Override
                public Task<ImageData> create(List baseObjects, List dependObjects, CancellationToken cancellationToken) {
                    ImageData img;
                    // The buffer type follows the processing path, an F32_3 allocation or a
                    // 3-channel native buffer, so that the LAB conversion below can write into it
                    // either way.
                    if (renderScriptEnabled) {
                        img = new ImageData(
                                new Type.Builder(getRenderScript(), Element.F32_3(getRenderScript())) //RGB-LAB
                                        .setX(src.getWidth())
                                        .setY(src.getHeight())
                                        .create());
                    } else {
                        img = new ImageData(src.getWidth(), src.getHeight(), 3, Image.DataType.BUF);
                    }
                    return Task.forResult(img);
                }
            }));
        }}, new ArrayList<Node<?>>() {{
            add(Node.nodeFor(src));
        }}, new Node.Creator<ImageData>() {
            @Override
            public Task<ImageData> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken cancellationToken) {
                // baseObjects.get(0) is the LAB buffer produced by the allocating node above.
                ImageData LAB = (ImageData) baseObjects.get(0);
                //SmartBlur
                int maxBlurRadius = 2;
                // A new SmartBlur effect is created on every run. Its parameters are detached from
                // their observers and set to maxBlur 2, hardness 0 and fade 0 before the effect is
                // applied synchronously.
                SmartBlurEffect eSmartBlur = (SmartBlurEffect) getContext().createEffect("SmartBlur");

                EffectsWrapper.NativeTaskIDProvider provider = new EffectsWrapper.NativeTaskIDProvider(cancellationToken);
                Map<String, Parameter<?>> smartBlurParams = eSmartBlur.getParameters();
                for (Map.Entry<String, Parameter<?>> e : smartBlurParams.entrySet()) {
                    String key = e.getKey();
                    Parameter<?> p = e.getValue();
                    p.deleteObservers();

                    if ("maxBlur".equals(key)) {
                        Parameter<Integer> numberP = (Parameter<Integer>) p;
                        numberP.setValue(maxBlurRadius);
                    } else if ("hardness".equals(key)) {
                        Parameter<Integer> numberP = (Parameter<Integer>) p;
                        numberP.setValue(0);
                    } else if ("fade".equals(key)) {
                        Parameter<Integer> numberP = (Parameter<Integer>) p;
                        numberP.setValue(0);
                    }
                }
                // dst serves as scratch space here: it receives the blurred source, which is
                // converted into LAB and later overwritten by the final adjustment or mask in the
                // useNodes block.
                eSmartBlur.apply(src, dst, smartBlurParams, cancellationToken, provider);
                // The provider is stopped after the blur so that it can be started again for the
                // native LAB conversion below.
                provider.stop();

                if (renderScriptEnabled) {
                    getRsFactory().applySelectiveAdjustmentUtilsRGBAtoLAB(dst.getAllocation(getRenderScript()),
                            LAB.getAllocation(getRenderScript()), cancellationToken);
                } else {
                    ByteBuffer dstByteBuffer = dst.getByteBuffer();
                    ByteBuffer LABByteBuffer = LAB.getByteBuffer();
                    EffectsWrapper.convertRGBtoLAB(dstByteBuffer, LABByteBuffer,
                            dst.getWidth(), dst.getHeight(), true, provider.start());
                    provider.stop();
                }

                // The filled LAB buffer becomes the value of labDataNode, which every per-point
                // node below lists as its first dependency.
                return Task.forResult(LAB);
            }
        });

        List<Node<?>> lDatas = new ArrayList<Node<?>>(pCount);
        for (int i = 0; i < pCount; ++i) {
            // A point with zero radius gets a node whose value is null instead of distance data,
            // which keeps lDatas aligned with the point indices; the final block turns that null
            // into a null allocation or buffer.
            if (pointRadius[i] != 0) {
                final int finalI = i;
                CacheNode lData = CacheNode.from(getContext().getObjectCache(), new ArrayList<Node<?>>() {{
                    add(CacheNode.from(getContext().getObjectCache(), new ArrayList<Node<?>>() {{
                        // The single-channel buffer holds one float per pixel and is keyed by
                        // pixel count and the ImageData class.
                        add(Node.nodeFor(Hash.with(src.getWidth() * src.getHeight())));
                        add(Node.nodeFor(ImageData.class));
                    }}, null, new Node.Creator<ImageData>() {
                        @Override
                        public Task<ImageData> create(List baseObjects, List dependObjects, CancellationToken cancellationToken) {
                            ImageData img;
                            if (renderScriptEnabled) {
                                Type srcType = new Type.Builder(getRenderScript(), Element.F32(getRenderScript()))
                                        .setX(src.getWidth())
                                        .setY(src.getHeight())
                                        .create();
                                img = new ImageData(srcType);
                            } else {
                                img = new ImageData(src.getWidth(), src.getHeight(), 1, Image.DataType.BUF);
                            }
                            return Task.forResult(img);
                        }
                    }));
                }}, new ArrayList<Node<?>>() {{
                    add(labDataNode);
                    // The point's pixel center is a dependency alongside the LAB node, so this
                    // node is built from both the LAB image and the center.
                    add(Node.nodeFor(new Point(centersX[finalI], centersY[finalI])));
                }}, new Node.Creator<ImageData>() {
                    @Override
                    public Task<ImageData> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken cancellationToken) {
                        // The creator gets the base objects first: baseObjects.get(0) is this node's
                        // empty single-channel buffer, which it fills and returns, and
                        // dependObjects.get(0) is the LAB image.
                        ImageData LAB = (ImageData) dependObjects.get(0);
                        ImageData lData = (ImageData) baseObjects.get(0);
                        // On RenderScript the script receives the pixel center directly. On the
                        // native path, the LAB values at every center are first written into the
                        // shared L, A and B arrays, and only this point's triple is then used for
                        // the distances.
                        if (renderScriptEnabled) {
                            int pixelX = centersX[finalI];
                            int pixelY = centersY[finalI];
                            getRsFactory().applySelectiveAdjustmentCalcAdjustDiff(LAB.getAllocation(getRenderScript()),
                                    lData.getAllocation(getRenderScript()), pixelX, pixelY, cancellationToken);
                        } else {
                            EffectsWrapper.calculateSelectedLab(LAB.getByteBuffer(), centersX, centersY,
                                    pCount, src.getWidth(), src.getHeight(), 1.0f, L, A, B);
                            float Lab[] = new float[]{L[finalI], A[finalI], B[finalI]};
                            EffectsWrapper.calculateDistancesData(LAB.getByteBuffer(), lData.getByteBuffer(),
                                    Lab, src.getWidth(), src.getHeight());
                        }
                        return Task.forResult(lData);
                    }
                });
                lDatas.add(lData);
            } else {
                lDatas.add(Node.nodeFor(null, new ArrayList<Object>()));
            }
        }

        final int pointsCount = pCount;
        final int tollerance = _tollerance;
        // The block receives the values of lDatas in list order, so position i corresponds to
        // point i, or is null for a point with zero radius.
        return CacheNode.useNodes(new ArrayList(lDatas), new NodesUseBlock<ImageData, ImageData>() {
            @Override
            public Task<ImageData> useBlock(List<ImageData> lDatas, CancellationToken cancellationToken) {
                if (renderScriptEnabled) {
                    ArrayList<Allocation> lDatAllocs = new ArrayList<Allocation>(pointsCount);
                    for (ImageData lData : lDatas) {
                        if (lData != null) {
                            lDatAllocs.add(lData.getAllocation(getRenderScript()));
                        } else {
                            lDatAllocs.add(null);
                        }
                    }
                    // Normal mode writes the adjusted image into dst. The radius preview instead
                    // writes a mask for activePointIndex, using only the geometry, distance data
                    // and tolerance, not the adjustment values.
                    if (!radiusPreview) {
                        getRsFactory().applySelectiveAdjustment(
                                src.getAllocation(getRenderScript()),
                                dst.getAllocation(getRenderScript()),
                                src.getWidth(),
                                src.getHeight(),
                                lDatAllocs, centersX, centersY,
                                pointRadius, pinpointRadius,
                                brightness, contrast, saturation,
                                hue, shadows, highlights,
                                temp, pointsCount, tollerance,
                                cancellationToken);
                    } else {
                        getRsFactory().applySelectiveAdjustmentMask(
                                src.getAllocation(getRenderScript()),
                                dst.getAllocation(getRenderScript()),
                                src.getWidth(),
                                src.getHeight(),
                                activePointIndex, centersX, centersY,
                                pointRadius, pinpointRadius, lDatAllocs,
                                pointsCount, tollerance,
                                cancellationToken);
                        // Waits for the queued mask script to complete before dst is returned.
                        getRenderScript().finish();
                    }
                } else {
                    EffectsWrapper.NativeTaskIDProvider provider = new EffectsWrapper.NativeTaskIDProvider(cancellationToken);
                    // k advances once per value and lDatas has exactly pointsCount entries, so
                    // lDatBuffs[i] belongs to point i, with null where the radius was zero.
                    ByteBuffer[] lDatBuffs = new ByteBuffer[pointsCount];
                    int k = 0;
                    for (ImageData lData : lDatas) {
                        if (lData != null) {
                            lDatBuffs[k++] = lData.getByteBuffer();
                        } else {
                            lDatBuffs[k++] = null;
                        }
                    }
                    if (!radiusPreview) {
                        EffectsWrapper.selectiveAdjustment(
                                src.getByteBuffer(), dst.getByteBuffer(),
                                src.getWidth(), src.getHeight(), lDatBuffs, centersX, centersY,
                                pointRadius, brightness, contrast,
                                saturation, hue, shadows,
                                highlights, temp, pointsCount, tollerance, provider.start());
                    } else {
                        EffectsWrapper.calculateSelectiveAdjustmentMask(
                                src.getByteBuffer(), dst.getByteBuffer(),
                                src.getWidth(), src.getHeight(), activePointIndex, centersX, centersY, pointRadius, lDatBuffs, pointsCount,
                                tollerance, provider.start());
                    }
                    // A single start covers whichever native routine ran, and the provider is
                    // stopped after it.
                    provider.stop();
                }
                return Task.forResult(dst);
            }
        }, ct);
    }

    /**
     * Reads the effect's own NumberParameter and maps its value from that parameter's min/max into
     * [min, max] through valueInNewRange, passing zero and inverse through; every caller in this
     * class passes 0 for inverse.
     */
    private float valueForParameter(String paramKey, float min, float max, float zero, float inverse) {
        NumberParameter<? extends Number> p = (NumberParameter<? extends Number>) getParameter(paramKey);
        return valueInNewRange(p.getValue().floatValue(),
                p.getMinValue().floatValue(),
                p.getMaxValue().floatValue(),
                inverse, min, max, zero);
    }
}
