/*
 * Hosts the polygonize editor: it loads the chosen image, renders the "Polygonize" effect on it
 * through an EffectView, and lets the user tune blend mode, density and fade or paint a
 * half-resolution alpha mask that is passed to the effect view. Two modes share the screen: in
 * effect mode one-finger drags pan and two-finger pinches zoom the content, while in brush mode
 * single-pointer events skip the gesture detector and only multi-pointer events move the content.
 * Each control writes an effect parameter and calls setEffectAsync to re-render. onPause stores
 * the blend mode in default preferences, and onResume restores it, clears the preferences and
 * reloads the image. The OK button requests the rendered result and hands it to
 * SaveAndShareContinuation.
 */
package com.telnevia.polygon.activities;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnevia.polygon.R;
import com.telnevia.polygon.Utils;
import com.telnevia.polygon.analitics.EventsFactory;
import com.telnevia.polygon.brush.DoublePointerGesture;
import com.telnevia.polygon.brush.EffectShape;
import com.telnevia.polygon.brush.EffectShapeDrawerNew;
import com.telnevia.polygon.brush.Geom;
import com.telnevia.polygon.brush.GestureDetector;
import com.telnevia.polygon.brush.MaskBrushOverlay;
import com.telnevia.polygon.brush.MaskDrawController;
import com.telnevia.polygon.brush.SinglePointerGesture;
import com.telnevia.polygon.objects.TwoDirectionSeekbar;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.utils.Transform2D;
import com.renlenex.effects.utils.listeners.ProgressListener;
import com.renlenex.effects.view.EffectView;

import java.util.ArrayList;
import java.util.List;

public class PolygonEffectActivity extends AppCompatActivity
{

    /**
     * Package-private because AttachMaskContinuation reads it to attach the mask again after the
     * image loads.
     */
    Bitmap maskBitmap;
    private ImageButton eraseButton;
    private ImageButton brushButton;
    private Button effectModeButton;
    private Button brushModeButton;
    private View effectSelectedIndicator;
    private View brushSelectedIndicator;
    private MaskDrawController maskController;
    private MaskBrushOverlay brushOverlay;
    private enum Mode
    {
        effect,
        brush
    }
    private Mode currentMode = Mode.effect;
    /**
     * True while the erase icon is shown active; setBrushOpacity swaps the two tool icons only
     * when this flag disagrees with the new value, so repeated calls on the same side change
     * nothing.
     */
    private boolean eraseActive = true;
    /**
     * Scratch rect returned by dataProvider.getContentRect, so every caller gets this same object
     * and its contents change on the next call.
     */
    private RectF tmpRect = new RectF();
    private View effectContainer;
    private View brushSettingsContainer;
    /**
     * These two flags mirror the visibility of the bottom panels; the tab buttons and the tap
     * listener read and flip them instead of querying the views.
     */
    private boolean effectPanelVisible = true;
    private boolean brushPanelVisible = false;
    /**
     * Filled from the effect view in onCreate; the pan and pinch listeners post translations and
     * scales onto it and then pass it back with setContentTransform.
     */
    private Transform2D contentTransform;
    /**
     * Holds edge fractions from updateContentRect, not coordinates: left, top, right and bottom
     * each lie in [0, 1].
     */
    private RectF contentRect = new RectF();
    /**
     * Content rect captured once in onCreate, the reference that updateContentRect measures
     * movement against.
     */
    private RectF baseContentRect = new RectF();
    private GestureDetector gestureDetector;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;
    private SeekBar sizeSeekBar;
    private TextView sizeText;
    private SeekBar hardnessSeekBar;
    private TextView hardnessText;
    private TwoDirectionSeekbar opacitySeekBar;

    /**
     * Display names in on-screen order; each button shows one in uppercase, and findBlendMode maps
     * that text back to the mixed-case name written into the effect's blendmode parameter.
     */
    private List<String> blendModeNames =  new ArrayList<String>()
    {
        {
            add("Normal");
            add("Multiply");
            add("ColorBurn");
            add("Darken");
            add("Lighten");
            add("Screen");
            add("Overlay");
            add("SoftLight");
            add("HardLight");
            add("Difference");

        }
    };
    private EffectsContext effectsContext;
    /**
     * Package-private because AttachMaskContinuation reads it.
     */
    EffectView effectView = null;
    private SeekBar densitySeekBar;
    private SeekBar fadeSeekBar;
    private LinearLayout blendModeContainer;
    private TextView selectedBlendModeView;
    private TextView densityText;
    private TextView fadeText;
    private ProgressBar progressBar;
    private Effect effect;
    private String selectedImagePath;
    /**
     * Mixed-case blend mode name last applied; onPause stores it, while onStart and onResume write
     * it back into the effect.
     */
    private String currentBlendMode;
    private HorizontalScrollView blendModeScroll;
    private List<String> blendModeValues;
    /**
     * Display width in pixels, used to centre a selected blend mode button in the scroll view.
     */
    private int screenWidth;
    /**
     * Decoded once in onCreate; its size fixes the mask size, and onResume hands it to the effect
     * view again on each resume.
     */
    private Bitmap sourceBitmap;
    /**
     * Wires the whole screen in one pass; the mask is sized from sourceBitmap, so the image has to
     * be loaded before that step runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_activity);

        densitySeekBar = (SeekBar) findViewById(R.id.seekBarDensity);
        fadeSeekBar = (SeekBar) findViewById(R.id.seekBarFade);
        blendModeContainer = (LinearLayout) findViewById(R.id.scrollBlendmode);
        densityText = (TextView) findViewById(R.id.textViewDensity);
        fadeText = (TextView) findViewById(R.id.textViewFade);
        progressBar = (ProgressBar) findViewById(R.id.progressBarEffect);
        effectContainer=findViewById(R.id.effectContainer);
        brushSettingsContainer=findViewById(R.id.brushSettingsContainer);
        sizeSeekBar = (SeekBar) findViewById(R.id.seekBarSize);
        sizeText = (TextView) findViewById(R.id.textViewSize);
        hardnessSeekBar = (SeekBar) findViewById(R.id.seekBarHardness);
        hardnessText = (TextView) findViewById(R.id.textViewHardness);
        opacitySeekBar = (TwoDirectionSeekbar) findViewById(R.id.seekBarOpacity);
        eraseButton = (ImageButton) findViewById(R.id.eraseButton);
        brushButton = (ImageButton) findViewById(R.id.brushButton);
        blendModeScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollBlendmode);

        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_down);


        // The image path comes from the "SelectedImage" extra; sourceBitmap is dereferenced when
        // the mask is sized below, so the load must yield a bitmap.
        selectedImagePath = getIntent().getStringExtra("SelectedImage");
        sourceBitmap = Utils.loadBitmap(selectedImagePath);
        effectsContext = new EffectsContext(getApplicationContext(),null);
        effectView = (EffectView) findViewById(R.id.imageViewEffect);




        // Starting values are blendmode Normal, density 50 and fade 50; currentBlendMode is kept
        // in step with the parameter so onPause saves the right name.
        effect   = effectsContext.createEffect("Polygonize");
        effectView.setEffectContext(effectsContext);
        effect.getParameter("blendmode").setValue("Normal");
        currentBlendMode = "Normal";
        effect.getParameter("density").setValue(50);
        effect.getParameter("fade").setValue(50);
        // A report of 100 hides the bar; any other value shows it with that progress, so the bar
        // stays visible until 100 is reported.
        effectView.progressListener = new ProgressListener() {
            @Override
            public void onChanged(int progress)
            {
                if (progress == 100)
                {
                    progressBar.setVisibility(View.INVISIBLE);
                } else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }
        };
        // First render request; every slider move and blend mode tap later calls setEffectAsync
        // again with the same effect object.
        effectView.setEffectAsync(effect);

       List<String> values = ((EnumParameter)effect.getParameter("blendmode")).getValues();
       blendModeValues = new ArrayList<String>();
        blendModeValues.add(values.get(0));
        blendModeValues.add(values.get(2));
        blendModeValues.add(values.get(5));
        blendModeValues.add(values.get(3));
        blendModeValues.add(values.get(4));
        blendModeValues.add(values.get(1));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // Builds one clickable TextView per entry of blendModeNames, in list order, inside the
        // horizontal strip.
        for(int i=0;i<blendModeNames.size();i++) {
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams layoutParams
                    = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Every item gets a right margin of text_view_padding; the first also gets the same
            // left margin, so the strip is padded at both ends.
            layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.text_view_padding), 0);
            if (i == 0) {
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.text_view_padding), 0, (int) getResources().getDimension(R.dimen.text_view_padding), 0);
            }
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding((int) getResources().getDimension(R.dimen.text_view_padding),
                    (int) getResources().getDimension(R.dimen.text_view_padding),
                    (int) getResources().getDimension(R.dimen.text_view_padding),
                    (int) getResources().getDimension(R.dimen.text_view_padding));
            textView.setClickable(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.effectviewtextsize));
            // Labels are uppercase, so the click handler and onResume compare in uppercase and use
            // findBlendMode to recover the mixed-case name.
            textView.setText(blendModeNames.get(i).toUpperCase());
            Typeface mFont = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
            textView.setTextColor(getResources().getColor(R.color.text_color));
            textView.setTypeface(mFont);
            blendModeContainer.addView(textView);
            // Item 0, Normal, starts highlighted, matching the effect's initial blendmode.
            if (i == 0)

            {
                textView.setBackgroundResource(R.drawable.rounded_corner);
                textView.setTextColor(getResources().getColor(R.color.colorItems));
            }


                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {

                            // The label text is mapped back through findBlendMode, so "SOFTLIGHT"
                            // becomes "SoftLight", and that name is both set on the effect and
                            // remembered in currentBlendMode.
                            effect.getParameter("blendmode").setValue(findBlendMode(((TextView) view).getText().toString()));
                            currentBlendMode = findBlendMode(((TextView) view).getText().toString());
                            // Clears every item's highlight before marking the tapped one, so only
                            // one item looks selected.
                            for (int i = 0; i < blendModeContainer.getChildCount(); i++)
                            {
                                blendModeContainer.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                                ((TextView) blendModeContainer.getChildAt(i)).setTextColor(getResources().getColor(R.color.text_color));
                            }
                            // Scroll offset that puts the item's centre at the screen's centre:
                            // left 600, width 200 and screen 1080 give 600 - 540 + 100 = 160.
                            int scrollTo = view.getLeft() - screenWidth / 2 + view.getWidth() / 2;
                            blendModeScroll.smoothScrollTo(scrollTo, 0);
                            ((TextView) view).setTextColor(getResources().getColor(R.color.colorItems));
                            view.setBackgroundResource(R.drawable.rounded_corner);
                            effectView.setEffectAsync(effect);
                            // onResume keeps this view as the selection when the saved name
                            // matches no item.
                            selectedBlendModeView = (TextView) view;
                        }
                    });
            // Until a tap or onResume changes it, the first item is the selected view used for
            // scrolling and highlighting.
            if(i==0){
                selectedBlendModeView = textView;
            }

        }

        // Runs for user drags and for programmatic setProgress alike; each step updates the label,
        // writes density and queues a re-render.
        densitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                densityText.setText(String.valueOf(progress));
                effect.getParameter("density").setValue(progress);
                effectView.setEffectAsync(effect);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // Same pattern as the density slider, writing the fade parameter.
        fadeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                fadeText.setText(String.valueOf(progress));
                effect.getParameter("fade").setValue(progress);
                effectView.setEffectAsync(effect);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // The overlay starts disabled and is only enabled and shown when the brush tab is chosen.
        brushOverlay = (MaskBrushOverlay) findViewById(R.id.mask_brush_overlay);
        brushOverlay.setEnabled(false);
        brushOverlay.setTouchListener(effectView);
        maskController = new MaskDrawController(this);

        // When the controller reports a mask change, the same maskBitmap object is handed to the
        // effect view again.
        maskController.maskChangeListener = new MaskDrawController.MaskChangeListener()
        {
            @Override
            public final void onMaskChanged()
            {
                effectView.setMaskBitmap(maskBitmap);

            }
        };
        // Lets the controller ask for the effect view's current content rect and for the overlay
        // view it redraws.
        maskController.dataProvider = new MaskDrawController.DataProvider()
        {
            @Override
            public final RectF getContentRect()
            {
                effectView.getContentRectF(tmpRect);
                return tmpRect;
            }

            @Override
            public final View getOverlayView()
            {
                return brushOverlay;
            }
        };
        // The mask has half the image's size in each dimension by integer division: a 2001 x 1500
        // image gives a 1000 x 750 mask.
        maskBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() / 2,sourceBitmap.getHeight() / 2, Bitmap.Config.ALPHA_8);
        // ALPHA_8 keeps only alpha, so filling with white sets every mask pixel to 255.
        maskBitmap.eraseColor(Color.WHITE);
        brushOverlay.setMaskDrawController(maskController);
        brushOverlay.setEnabled(false);
        // The controller and the effect view receive the same Bitmap reference.
        maskController.setMaskBitmap(maskBitmap);


        effectView.setMaskBitmap(maskBitmap);
        // setBrushOpacity(1000) further down sets the same 255 again through its own mapping.
        maskController.brush.setOpacity(255);


        effectModeButton = (Button) findViewById(R.id.effectMode);
        brushModeButton = (Button) findViewById(R.id.brushMode);
        effectSelectedIndicator = findViewById(R.id.effectSelected);
        brushSelectedIndicator = findViewById(R.id.brushSelected);

        // From brush mode the first tap switches to effect mode at once: overlay disabled and
        // hidden, brush panel gone, effect panel shown without animation. Already in effect mode,
        // a tap toggles the effect panel with a slide animation and keeps the brush panel hidden.
        effectModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentMode == Mode.brush) {
                    effectModeButton.setTextColor(getResources().getColor(R.color.tab_selected));
                    effectSelectedIndicator.setVisibility(View.VISIBLE);
                    brushModeButton.setTextColor(getResources().getColor(R.color.tab_not_selected));
                    brushSelectedIndicator.setVisibility(View.INVISIBLE);
                    brushOverlay.setEnabled(false);
                    brushOverlay.setVisibility(View.GONE);

                    currentMode = Mode.effect;

                    // show effect panel and hide brush
                    //hide brush panel
                    brushSettingsContainer.setVisibility(View.GONE);
                    brushPanelVisible = false;

                    // show effect panel
                    effectContainer.setVisibility( View.VISIBLE );
                    effectPanelVisible = true;
                } else {
                    if( effectPanelVisible ) {
                        // hide
                        if( true )
                            effectContainer.startAnimation(slideDownAnimation);
                        effectContainer.setVisibility(View.GONE);
                        effectPanelVisible = false;
                    } else {
                        // show
                        if( true)
                            effectContainer.startAnimation(slideUpAnimation);
                        effectContainer.setVisibility(View.VISIBLE);
                        effectPanelVisible = true;
                    }
                    //hide brush panel
                    if( brushPanelVisible ) {
                        // hide
                        brushSettingsContainer.setVisibility(View.GONE);
                        brushPanelVisible = false;
                    }
                }
            }
        });

        // Mirror of the effect tab: the first tap enters brush mode and enables and shows the
        // overlay; later taps toggle the brush panel with a slide and keep the effect panel
        // hidden.
        brushModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentMode == Mode.effect) {
                    // switch to brush mode
                    brushModeButton.setTextColor(getResources().getColor(R.color.tab_selected));
                    brushSelectedIndicator.setVisibility(View.VISIBLE);
                    effectModeButton.setTextColor(getResources().getColor(R.color.tab_not_selected));
                    effectSelectedIndicator.setVisibility(View.INVISIBLE);
                    brushOverlay.setEnabled(true);
                    brushOverlay.setVisibility(View.VISIBLE);

                    currentMode = Mode.brush;

                    // hide effect panel and show brush
                    // hide effect panel
                    effectContainer.setVisibility( View.GONE );
                    effectPanelVisible = false;

                    // show brush panel
                    brushSettingsContainer.setVisibility(View.VISIBLE);
                    brushPanelVisible = true;
                } else {
                    if( brushPanelVisible ) {
                        // hide
                        if( true )
                            brushSettingsContainer.startAnimation(slideDownAnimation);
                        brushSettingsContainer.setVisibility(View.GONE);
                        brushPanelVisible = false;
                    } else {
                        // show
                        if( true )
                            brushSettingsContainer.startAnimation(slideUpAnimation);
                        brushSettingsContainer.setVisibility(View.VISIBLE);
                        brushPanelVisible = true;
                    }
                    //hide effect panel
                    if( effectPanelVisible ) {
                        // hide
                        effectContainer.setVisibility(View.GONE);
                        effectPanelVisible = false;
                    }
                }
            }
        });

        // Initial brush: size index 249 / 10 = 24 with label 25, opacity 1000 which maps to 255 on
        // the erase side, and hardness label 100 with brush.hardness 0.
        setBrushSize(249);
        setBrushOpacity(1000);
        setBrushHardness(1000);

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setBrushSize(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        hardnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setBrushHardness(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The opacity slider runs inverted: progress 0 becomes setBrushOpacity(1000), the erase
        // side, and higher progress moves toward the brush side.
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setBrushOpacity(1000 - progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Brush tool: opacity 0, then the slider is pushed to its maximum; setProgress fires the
        // listener above when the value changes, which calls setBrushOpacity(1000 - max).
        brushButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setBrushOpacity(0);
                opacitySeekBar.setProgress(opacitySeekBar.getMax());
            }
        });

        // Erase tool: opacity 1000 and slider at 0, which the inverted listener also maps to 1000.
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setBrushOpacity(1000);
                opacitySeekBar.setProgress(0);
            }
        });

        // Both gestures are fed from the same event stream; the pinch listener receives
        // two-pointer callbacks and the pan listener single-pointer ones.
        gestureDetector = new GestureDetector();

        PanTranslateGestureListener panTranslateGestureListener = new PanTranslateGestureListener();
        SinglePointerGesture panTranslateGesture = new SinglePointerGesture(panTranslateGestureListener);
        panTranslateGesture.touchSlop = 0;

        PinchZoomGestureListener pinchZoomGestureListener = new PinchZoomGestureListener();
        DoublePointerGesture zoomGesture = new DoublePointerGesture(pinchZoomGestureListener);

        gestureDetector.addGesture(zoomGesture);
        gestureDetector.addGesture(panTranslateGesture);

        // activity transformations
        effectView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if( currentMode != Mode.brush || event.getPointerCount() > 1 ) {
                    gestureDetector.handleEvent(event);
                }
                return true;
            }
        });


        // Captured so the anonymous listener can reach the activity's private fields.
        final PolygonEffectActivity activity = this;
        // A single tap toggles the panel of the current mode with a slide animation; every event,
        // tap or not, is then offered to the gesture detector under the mode rule below.
        effectView.setOnTouchListener(new View.OnTouchListener() {
            // SingleTapUpListener returns true from onSingleTapUp, so onTouchEvent reports true on
            // the release of a single tap.
            private android.view.GestureDetector tapDetector = new android.view.GestureDetector(PolygonEffectActivity.this, new SingleTapUpListener());
            @Override public boolean onTouch(View v, MotionEvent event) {
                if( tapDetector.onTouchEvent(event) ) {
                    if( activity.currentMode != Mode.brush ) {
                        if( activity.effectPanelVisible ) {
                            // hide
                            if( true )
                                activity.effectContainer.startAnimation(slideDownAnimation);
                            activity.effectContainer.setVisibility( View.GONE );
                            activity.effectPanelVisible = false;
                        } else {
                            // show
                            if( true )
                                activity.effectContainer.startAnimation(slideUpAnimation);
                            activity.effectContainer.setVisibility(View.VISIBLE);
                            activity.effectPanelVisible = true;
                        }
                    } else {
                        if( activity.brushPanelVisible ) {
                            // hide
                            if( true )
                                activity.brushSettingsContainer.startAnimation(slideDownAnimation);
                            activity.brushSettingsContainer.setVisibility(View.GONE);
                            activity.brushPanelVisible = false;
                        } else {
                            // show
                            if( true)
                                activity.brushSettingsContainer.startAnimation(slideUpAnimation);
                            activity.brushSettingsContainer.setVisibility(View.VISIBLE);
                            activity.brushPanelVisible = true;
                        }
                    }
                }
                // In brush mode only events with two or more pointers move the content, so
                // one-finger strokes never pan it.
                if( activity.currentMode != Mode.brush || event.getPointerCount() > 1 ) {
                    activity.gestureDetector.handleEvent(event);
                }
                // Returning true claims the touch sequence, so this listener keeps receiving its
                // later events.
                return true;
            }
        });

        // contentTransform is taken from the view here; the gesture listeners post changes onto it
        // and set it back.
        if( contentTransform != null )
            effectView.setContentTransform(contentTransform);
        else
            contentTransform = effectView.getContentTransform();

        // Content rect before any pan or zoom; updateContentRect measures how far the edges have
        // moved in from it.
        effectView.getContentRectF(baseContentRect);

        // The panels consume touches, so taps on their background are not passed to the views
        // beneath.
        brushSettingsContainer.setOnTouchListener(new BrushPanelTouchBlocker());
        effectContainer.setOnTouchListener(new EffectPanelTouchBlocker());



    }

    /**
     * Integer division: the slider's 0..999 maps to size index 0..99, and the label shows size + 1.
     */
    private void setBrushSize(int val) {
        maskController.brush.setSizeIndex(val / 10);
        sizeText.setText("" + (val / 10 + 1));
    }

    /**
     * Maps val from 0..1000 to a brush opacity of 0..255 and switches the tool icons: values above
     * 500 show erase active, the rest show the brush active.
     */
    private void setBrushOpacity(int val ) {
        // Integer arithmetic: 1000 gives (256000 / 100 - 1) / 10 = 2559 / 10 = 255, 500 gives 1279
        // / 10 = 127, and 0 gives -1 / 10 = 0 because Java division truncates toward zero.
        int strengthVal = ((val*256/100) - 1)/10;
        maskController.brush.setOpacity(strengthVal);

        if( val > 1000 / 2 ) {
            if( !eraseActive ) {
                brushButton.setImageResource(R.drawable.ic_tab_brush_normal);
                eraseButton.setImageResource(R.drawable.ic_tab_erease_active);
                eraseActive = true;
            }
        } else {
            if( eraseActive ) {
                brushButton.setImageResource(R.drawable.ic_tab_brush_active);
                eraseButton.setImageResource(R.drawable.ic_tab_erease_normal);
                eraseActive = false;
            }
        }
    }

    /**
     * The label shows val / 10 while brush.hardness gets its complement: val 735 gives label 73
     * and hardness 27.0, and val 1000 gives label 100 and hardness 0.
     */
    private void setBrushHardness(int val) {
        maskController.brush.hardness = 100.f - val / 10;
        hardnessText.setText("" + val / 10);
    }

    /**
     * Returns the blendModeNames entry whose uppercase form equals blendModeText exactly, so the
     * input must already be uppercase; with no match it returns the empty string.
     */
    private String findBlendMode(String blendModeText)
    {
        for(String s: blendModeNames)
        {
            if(s.toUpperCase().equals(blendModeText))
            {
                return s;
            }
        }
        return "";
    }


    /**
     * Runs on first start and again whenever the activity comes back to the foreground; it
     * re-enables the OK and back buttons that are disabled on tap and re-applies blend mode,
     * density and fade from the current state before queuing a render.
     */
    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.imageButtonOKEffect).setEnabled(true);
        findViewById(R.id.imageButtonBackEffect).setEnabled(true);
        blendModeContainer.getChildCount();
        // Uppercasing and then mapping through findBlendMode normalizes the stored name, so both
        // "softlight" and "SoftLight" become "SoftLight".
        effect.getParameter("blendmode").setValue(findBlendMode(currentBlendMode.toUpperCase()));
        effect.getParameter("density").setValue(densitySeekBar.getProgress());
        effect.getParameter("fade").setValue(fadeSeekBar.getProgress());
        effectView.setEffectAsync(effect);
    }

    /**
     * Resumes the effect view, reloads the source image and restores the blend mode saved by
     * onPause, then re-highlights its button and scrolls to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        effectView.onResume();

        // The continuation in AttachMaskContinuation re-attaches maskBitmap once the image is
        // set.
        effectView.setImageBitmapAsync(sourceBitmap).continueWith(new AttachMaskContinuation(this));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the blend mode saved in onPause; with none saved the current one stays.
        String savedBlendMode = settings.getString("blendMode",currentBlendMode);
        currentBlendMode = savedBlendMode;
        // clear() removes every key in the default preferences, not only blendMode, so an onResume
        // with no onPause before it falls back to currentBlendMode.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();

        // Applies the restored name to the effect; the setEffectAsync calls below queue the
        // render.
        effect.getParameter("blendmode").setValue(findBlendMode(savedBlendMode.toUpperCase()));

        // Resets every item's colours and remembers the item whose label matches the saved name
        // ignoring case; if none matches, selectedBlendModeView keeps its previous view.
        for(int i=0;i<blendModeContainer.getChildCount();i++) {
            blendModeContainer.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            ((TextView)blendModeContainer.getChildAt(i)).setTextColor(getResources().getColor(R.color.text_color));
            effectView.setEffectAsync(effect);

            if(((TextView)blendModeContainer.getChildAt(i)).getText().toString().toUpperCase().equals(savedBlendMode.toUpperCase())){
                selectedBlendModeView = (TextView) blendModeContainer.getChildAt(i);
            }
        }
        // Same centring formula as the click handler, applied to the restored selection.
        int scrollTo = selectedBlendModeView.getLeft() - screenWidth/2 + selectedBlendModeView.getWidth()/2;
        blendModeScroll.smoothScrollTo(scrollTo,0);


        selectedBlendModeView.setTextColor(getResources().getColor(R.color.colorItems));

        selectedBlendModeView.setBackgroundResource(R.drawable.rounded_corner);
        effectView.setEffectAsync(effect);

    }

    /**
     * Saves currentBlendMode under "blendMode" in the default preferences, the key onResume reads
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        effectView.onPause();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString("blendMode",currentBlendMode).apply();

    }

    /**
     * Releases the effects context created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        effectsContext.dispose();
    }

    /**
     * Plays the slide-back transition when the activity finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.transition.pull_in_left, R.transition.push_out_right);
    }

    /**
     * Goes back with the same slide-back transition and disables the button; onStart enables it
     * again if the activity is shown once more.
     */
    public void imageButtonBackEffect(View view) {
        onBackPressed();
        overridePendingTransition(R.transition.pull_in_left,R.transition.push_out_right);
        view.setEnabled(false);
    }

    /**
     * Rendering and saving run in SaveAndShareContinuation; the button stays disabled until
     * onStart enables it again.
     */
    public void imageButtonOKEffect(View view) {

        // Asks the effect view for the rendered image; onSuccess runs SaveAndShareContinuation
        // only if that request succeeds.
        effectView.requestDestinationImageAsync(null).onSuccess(new SaveAndShareContinuation(this));

        // Logs a save event with the current density, fade and normalized blend mode name.
        PAanalytics.INSTANCE.logEvent(new EventsFactory.EditorSave(densitySeekBar.getProgress(),fadeSeekBar.getProgress(), findBlendMode(currentBlendMode.toUpperCase())));

        view.setEnabled(false);
    }


    // Stores in outRect how far each content edge has moved inside its initial position, clamped to [0, 1].
    private void updateContentRect(RectF outRect) {
        effectView.getContentRectF(outRect);
        float left = 0, right = 0, top = 0, bottom = 0;

        // A quarter of the base size is the full range: base width 1000 with the left edge moved
        // in by 125 gives 125 / 250 = 0.5, and moving in by 250 or more gives 1. Edges that moved
        // outward keep 0.
        if( outRect.left > baseContentRect.left )
            left = Geom.clamp01((outRect.left - baseContentRect.left) / (baseContentRect.width() / 4));

        if( outRect.right < baseContentRect.right )
            right = Geom.clamp01((baseContentRect.right - outRect.right) / (baseContentRect.width() / 4));

        if( outRect.top > baseContentRect.top )
            top = Geom.clamp01((outRect.top - baseContentRect.top) / (baseContentRect.height() / 4));

        if( outRect.bottom < baseContentRect.bottom )
            bottom = Geom.clamp01((baseContentRect.bottom - outRect.bottom) / (baseContentRect.height() / 4));

        // The result is read as four fractions, not a rectangle; the pan and pinch listeners use
        // them to damp motion.
        outRect.set(left, top, right, bottom);
    }

    // Keeps the brush shape aligned with the content after it was moved or scaled.
    private void refreshBrushOverlay() {
        // Converts the active brush shape's centre and radius using the view's visible rect and
        // scale, then redraws the overlay even when there is no shape.
        EffectShape shape = maskController.effectShape;
        if( shape.maskBitmap != null ) {
            EffectShapeDrawerNew drawer = shape.drawer;
            if( drawer.viewInfo != null ) {
                RectF visibleRect = drawer.viewInfo.getVisibleRect();
                float scale = drawer.viewInfo.getScale();

                if( drawer.activeShape != null && visibleRect != null ) {
                    EffectShapeDrawerNew.Shape expandShape = drawer.activeShape;

                    // With a visible rect at left 100, width 800 and scale 2, the factor is 400,
                    // so a centre x of 0.5 becomes 0.5 * 400 + 100 = 300 and a radius of 0.1
                    // becomes 40.
                    float rect2MaskScale = visibleRect.width() / scale;

                    float x = expandShape.center.x * rect2MaskScale + visibleRect.left;
                    float y = expandShape.center.y * rect2MaskScale + visibleRect.top;
                    float r = expandShape.radius * rect2MaskScale;

                    expandShape.setCenter(x, y);
                    expandShape.setRadius(r);
                }
            }
        }
        // A redraw is requested in every case, so the overlay follows the new content position.
        maskController.dataProvider.getOverlayView().invalidate();
    }

    /**
     * Turns a two-finger move into a pan by the midpoint shift followed by a zoom about the
     * current midpoint, both damped by how far the content has been pushed in from its base rect.
     */
    private class PinchZoomGestureListener implements DoublePointerGesture.GestureListener {
        private PointF currentFirstPoint = new PointF();
        private PointF currentSecondPoint = new PointF();
        private PointF currentMidpoint = new PointF();

        private PointF previousFirstPoint = new PointF();
        private PointF previousSecondPoint = new PointF();
        private PointF previousMidpoint = new PointF();

        /**
         * Seeds the previous pointers, so the first move measures from the touch-down positions.
         */
        @Override public void onDualStart(float x1, float y1, float x2, float y2) {
            previousFirstPoint.set(x1, y1);
            previousSecondPoint.set(x2, y2);
        }

        @Override public void onDualMove(float x1, float y1, float x2, float y2) {
            currentFirstPoint.set(x1, y1);
            currentSecondPoint.set(x2, y2);

            computeMidpoint(currentFirstPoint, currentSecondPoint, currentMidpoint);
            computeMidpoint(previousFirstPoint, previousSecondPoint, previousMidpoint);

            float currentDist = Geom.distancePoints(currentFirstPoint, currentSecondPoint);
            // A floor of 1 pixel keeps the ratio finite when the previous points coincide.
            float previousDist = Math.max(1, Geom.distancePoints(previousFirstPoint, previousSecondPoint));

            // The scale is the ratio of finger spans: fingers going from 200 to 300 pixels apart
            // give 1.5.
            float scale =  currentDist / previousDist;
            float dx = currentMidpoint.x - previousMidpoint.x;
            float dy = currentMidpoint.y - previousMidpoint.y;

            updateContentRect(contentRect);
            // Motion toward an edge that has already moved in is reduced: with left at 0.5 a
            // rightward dx of 10 becomes 5, and at 1 it stops entirely.
            if( dx >= 0 )
                dx *= 1 - contentRect.left;
            else
                dx *= 1 - contentRect.right;
            if( dy >= 0 )
                dy *= 1 - contentRect.top;
            else
                dy *= 1 - contentRect.bottom;

            // Pixel deltas become projective units by dividing by half the view size, with y
            // negated because screen y grows downward: dx 54 on a 1080-pixel-wide view is 0.1.
            contentTransform.postTranslate(dx * 2 / effectView.getWidth(), -dy * 2 / effectView.getHeight());
            effectView.setContentTransform(contentTransform);
            refreshBrushOverlay();

            // Edge fractions are measured again after the pan, so the zoom damping sees the new
            // position.
            updateContentRect(contentRect);

            // Maps a screen point to [-1, 1] with y up: x' = 2x / width - 1 and y' = 1 - 2y /
            // height, so the view centre maps to (0, 0).
            Matrix screenToProjective = new Matrix();
            screenToProjective.postScale(2.f / effectView.getWidth(), -2.f / effectView.getHeight());
            screenToProjective.postTranslate(-1, 1);

            float[] points = { currentMidpoint.x, currentMidpoint.y };
            screenToProjective.mapPoints(points);

            // Moving the midpoint to the origin, scaling, then moving it back centres the zoom on
            // the fingers.
            contentTransform.postTranslate(-points[0], -points[1]);

            // Shrinking is damped by the largest edge fraction t: the factor t + (1 - t) * scale
            // gives the full scale at t = 0, 1 (no shrink) at t = 1, and 0.9 for t = 0.5 with
            // scale 0.8.
            if( scale < 1 ) {
                float t = contentRect.left;
                t = Math.max(t, contentRect.top);
                t = Math.max(t, contentRect.right);
                t = Math.max(t, contentRect.bottom);

                contentTransform.postScale(t + (1 - t) * scale);
            } else {
                // Growing is capped so that getScale() times the factor is at most 20: at scale 15
                // with a ratio of 1.5 the factor is 20 / 15, about 1.33.
                contentTransform.postScale(Math.min(contentTransform.getScale() * scale, 20 ) / contentTransform.getScale());
            }

            contentTransform.postTranslate(points[0], points[1]);
            effectView.setContentTransform(contentTransform);

            refreshBrushOverlay();

            // The current points become the reference for the next move, so each move applies only
            // its own increment.
            previousFirstPoint.set(currentFirstPoint);
            previousSecondPoint.set(currentSecondPoint);
        }

        private void computeMidpoint(PointF a, PointF b, PointF outMidpoint) {
            outMidpoint.set((a.x + b.x) / 2, (a.y + b.y) / 2);
        }
    };

    /**
     * Pans the content by the finger's movement since the last event, damped the same way as the
     * pinch pan.
     */
    private class PanTranslateGestureListener implements SinglePointerGesture.GestureListener {
        private PointF lastPoint = new PointF();

        @Override public void onGestureStart(float x, float y) {
            lastPoint.set(x, y);
        }

        @Override public void onGestureMove( float x, float y) {
            // While lastPoint is (0, 0), a move only records its position; onGestureEnd sets that
            // value so the next gesture does not jump from the old finger position.
            if( !lastPoint.equals(0,0) ) {
                float dx = x - lastPoint.x;
                float dy = y - lastPoint.y;

                updateContentRect(contentRect);
                if( dx >= 0 )
                    dx *= 1 - contentRect.left;
                else
                    dx *= 1 - contentRect.right;
                if( dy >= 0 )
                    dy *= 1 - contentRect.top;
                else
                    dy *= 1 - contentRect.bottom;

                // Same pixel-to-projective conversion as in the pinch listener.
                contentTransform.postTranslate(dx * 2 / effectView.getWidth(), -dy * 2 / effectView.getHeight());
                effectView.setContentTransform(contentTransform);
                refreshBrushOverlay();
            }
            lastPoint.set(x, y);
        }

        @Override public void onGestureEnd() {
            lastPoint.set(0, 0);
        }
    };

    /**
     * Reports only single-tap releases, which the effect view's listener uses to toggle panels.
     */
    static class SingleTapUpListener extends android.view.GestureDetector.SimpleOnGestureListener {
        SingleTapUpListener() {
        }

        @Override public boolean onSingleTapUp(MotionEvent e) { return true; }
    }

    /**
     * Consumes every touch on the brush settings panel.
     */
    static class BrushPanelTouchBlocker implements View.OnTouchListener {
        BrushPanelTouchBlocker() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * Same as BrushPanelTouchBlocker, for the effect panel.
     */
    static class EffectPanelTouchBlocker implements View.OnTouchListener {
        EffectPanelTouchBlocker() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }
}
