/*
 * Renders one grid button of a page: a colour or shape layer, an icon image view, a text view and
 * an optional animation surface, all inside an inflated container. applyFromJson (or reset) reads
 * the button's settings and, when isPro, lets a stored snapshot override them. It turns the grid
 * column, row and span into pixel margins and size, then pushes each setting through setters that
 * mostly just store fields. updateButtonSizeInfo and recalculateMargins derive iconSize,
 * calculatedTextSize and marginIconVerticalTop from those fields. setText,
 * setCustomBackgroundColor and setImageFile read those derived values to build the views, so they
 * must run after the fields they depend on are set. reDraw repeats that sequence from stored
 * state, and snapshot and applySnapshot copy the visible settings out and back in.
 */
package rils.apps.touchportal.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rils.apps.touchportal.Api;
import rils.apps.touchportal.ButtonSizeInfo;
import rils.apps.touchportal.FontApi;
import rils.apps.touchportal.PageInfo;
import rils.apps.touchportal.R;
import rils.apps.touchportal.ToolUtil;
import rils.apps.touchportal.inapp.InAppManager;
import rils.apps.touchportal.snapshot.ButtonSnapShot;
import rils.apps.touchportal.snapshot.SnapShotStore;
import rils.apps.touchportal.upgrades.GraphicsUpgradeEdge;
import rils.apps.touchportal.upgrades.GraphicsUpgradeRetroSciFi;
import rils.apps.touchportal.upgrades.GraphicsUpgradeRgb;
import rils.apps.touchportal.upgrades.GraphicsUpgradeWaves;

public class TouchButton extends LinearLayout {

    /**
     * Values stored in textPosition and read from the "TP" or "KEY_TEXT_POSITION" JSON keys;
     * setText and setImageFile switch on them, and any other number matches no case in those
     * switches.
     */
    public static final int TEXT_POSITION_TOP = 1;
    public static final int TEXT_POSITION_MIDDLE = 2;
    public static final int TEXT_POSITION_BOTTOM = 3;

    /**
     * Alignment values start at 4, so they never equal a text position; setText maps left and
     * right to START or END gravity with 8 dp padding on that side, and any other value to
     * centred.
     */
    public static final int TEXT_ALIGNMENT_LEFT = 4;
    public static final int TEXT_ALIGNMENT_CENTER = 5;
    public static final int TEXT_ALIGNMENT_RIGHT = 6;

    /**
     * Returned by getButtonAnimation from the "Settings_press_animation" preference and dispatched
     * in doAnimation.
     */
    public static final int PRESS_ANIM_NONE = 0;
    public static final int PRESS_ANIM_WOBBLE = 1;
    public static final int PRESS_ANIM_SHRINK = 2;
    public static final int PRESS_ANIM_SQUEEZY = 3;

    /**
     * Views found in the inflated R.layout.touch_button by init; every setter that touches them
     * assumes init has run, which each constructor does.
     */
    private AppCompatImageView backgroundColorLayout;
    private SimpleDraweeView backgroundImageview;
    private AppCompatTextView frontTextview;
    private RelativeLayout container;
    /**
     * Optional surface kept in container at child index 1; created by createAnimationLayer or
     * updateAnimationLayer and cleared by removeAnimationLayer.
     */
    private AnimationSurfaceView animationView = null;
    private String text;
    private String fontFamily;
    /**
     * Gradient start and end colours, plus a direction code (1, 2 or 3), consumed by getShape and
     * getBackgroundGradient.
     */
    private int backgroundColor;
    private int backgroundEndColor;
    private int backgroundDirection;
    private int textColor = Color.WHITE;
    private boolean isIconStretched = false;
    private boolean isBackgroundTransparent = true;
    private boolean hasRoundedCorners = true;
    private boolean useTextShadow = true;
    private int textPosition = TEXT_POSITION_MIDDLE;
    private int textAlignment = TEXT_ALIGNMENT_CENTER;
    private String imageFilePath = "";
    private int marginIconVerticalTop = 1;
    /**
     * -1 means automatic sizing in recalculateMargins; any other value scales the computed size by
     * textSize / 12.
     */
    private int textSize = -1;
    /**
     * Derived text size, passed to the text view in dp units; iconSize and marginIconVerticalTop
     * are derived alongside it in recalculateMargins.
     */
    private float calculatedTextSize = 1;
    private int iconSize = 1;
    /**
     * Total pixel size and single-cell size of this button, set by updateButtonSizeInfo; its
     * lowest and highest values feed the shape radii, insets and icon size.
     */
    private ButtonSizeInfo buttonSizeInfo = new ButtonSizeInfo(1, 1, 1,1,1,1);
    /**
     * Grid column in x and row in y; stays -1,-1 until applyFromJson runs, and reset uses it to
     * recompute the position.
     */
    private Point buttonLocation = new Point(-1, -1);
    /**
     * Span in grid cells, x columns by y rows, read from "COLS" and "ROWS".
     */
    private Point buttonSize = new Point(1, 1);
    private Context context;
    /**
     * Last touch-down coordinates recorded by setDownLocation and compared in isProperlyClicked.
     */
    private PointF lastDownLocation = new PointF(-1, -1);
    /**
     * Set by setImageFile when the icon file does not exist yet, so the caller can retry once it
     * appears.
     */
    private boolean isWaitingOnImageToExist = false;

    /**
     * 0 means no graphics upgrade; setCustomBackgroundColor only acts on ids above 100, and
     * graphicsUpgradeOptionId selects a variant within that upgrade.
     */
    private int graphicsUpgradeId;
    private int graphicsUpgradeOptionId;

    /**
     * Key and value pairs from the "GUdata" array; the shapes built here read "kM" and "kT" as
     * percentages of buttonSizeInfo.lowest() and "kC" as a colour string. Null whenever no upgrade
     * is set.
     */
    private HashMap<String, String> graphicsUpgradeData;

    public TouchButton(Context context) {
        super(context);
        init(context);
    }

    public TouchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Wraps the string unchanged; no spans are applied.
     */
    private SpannableStringBuilder formatRichText(String org) {

        SpannableStringBuilder sb = new SpannableStringBuilder(org);

        return sb;
    }

    /**
     * Builds a square-cornered gradient from the stored start and end colours; the shape builders
     * below give it their own corner radius. A backgroundDirection outside 1 to 3 leaves the
     * drawable's default orientation.
     */
    private GradientDrawable getBackgroundGradient() {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(0);
        gd.setColors(new int[]{backgroundColor, backgroundEndColor});

        switch (backgroundDirection) {
            case 1:
                gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                break;
            case 2:
                gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                break;
            case 3:
                gd.setOrientation(GradientDrawable.Orientation.TL_BR);
                break;
        }

        return gd;
    }

    /**
     * Reads the preference on every call, so a changed setting takes effect on the next press; a
     * missing key reads as the empty string and, like any unknown value, maps to PRESS_ANIM_NONE.
     */
    private int getButtonAnimation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String s = sharedPref.getString("Settings_press_animation", "");
        switch (s) {
            case "Wobble": return PRESS_ANIM_WOBBLE;
            case "Shrink": return PRESS_ANIM_SHRINK;
            case "Squeezy": return PRESS_ANIM_SQUEEZY;
            default: return PRESS_ANIM_NONE;
        }
    }

    /**
     * The first cell contributes its height without spacing, and each further row adds a full
     * step. Worked example: without-space height 100, max vertical 110 and span 3 give 100 + 2 *
     * 110 = 320 px. When buttons are grouped, the step becomes the smaller of the horizontal and
     * vertical max sizes, so a span grows by the same step in both directions.
     */
    private static int getCalculatedButtonHeight(int sizeHeight, PageInfo info) {
        int buttonSizeVerticalWithoutSpace = info.getButtonSizeVerticalWithoutSpace();
        int maxButtonSizeVertical = info.getMaxButtonSizeVertical();
        int buttonHeight = buttonSizeVerticalWithoutSpace + (sizeHeight - 1) * maxButtonSizeVertical;
        if (info.shouldGroupButtons()) {
            int smallestButtonSize = Math.min(info.getMaxButtonSizeHorizontal(), info.getMaxButtonSizeVertical());
            buttonHeight = info.getButtonSizeVerticalWithoutSpace() + (sizeHeight-1) * smallestButtonSize;
        }
        return buttonHeight;
    }

    /**
     * Left margin of a column inside the page. Worked example: column 2, cell width 100, spacing
     * 10, field margin 20 and offset 5 give 2 * 110 + 20 + 5 = 245 px.
     */
    private static int getCalculatedButtonStartX(int column, PageInfo info) {
        return (column * (info.getButtonSizeHorizontalWithoutSpace() + info.getHorizontalButtonSpace()))
                + info.getFieldMargin()
                + info.getOffsetHorizontal();
    }

    /**
     * Same formula as the X start, using vertical sizes: row 1 with height 100, spacing 10, margin
     * 20 and offset 0 starts at 130 px.
     */
    private static int getCalculatedButtonStartY(int row, PageInfo info) {
        return (row * (info.getButtonSizeVerticalWithoutSpace() + info.getVerticalButtonSpace()))
                + info.getFieldMargin()
                + info.getOffsetVertical();
    }

    /**
     * Mirrors getCalculatedButtonHeight horizontally: width 100, max horizontal 110 and span 2
     * give 210 px; with grouping, the step is the smaller max size.
     */
    private static int getCalculatedButtonWidth(int sizeWidth, PageInfo info) {
        int buttonWidth = info.getButtonSizeHorizontalWithoutSpace() + (sizeWidth - 1) * info.getMaxButtonSizeHorizontal();
        if (info.shouldGroupButtons()) {
            int smallestButtonSize = Math.min(info.getMaxButtonSizeHorizontal(), info.getMaxButtonSizeVertical());
            buttonWidth = info.getButtonSizeHorizontalWithoutSpace() + (sizeWidth-1) * smallestButtonSize;
        }

        return buttonWidth;
    }

    /**
     * Builds an outlined circle for upgrade option 7, inset to a square centred in the button.
     * graphicsUpgradeData must be non-null, "kM" and "kT" must be integer strings or
     * Integer.parseInt throws, and "kC" must be a colour Color.parseColor accepts. Worked example:
     * lowest() 200, "kM" 5 and "kT" 2 give margins 10, border 4 and a corner radius of 200 * 0.5 -
     * 10 = 90.
     */
    private Drawable getCircleBackgroundWithBorder() {
        List<Drawable> layers = new ArrayList<Drawable>();
        GradientDrawable dBG = null;
        // The gradient layer exists only for an opaque background, which changes the layer indices
        // used for the insets below.
        if (!isBackgroundTransparent) {
            dBG = this.getBackgroundGradient();
            layers.add(dBG);
        }
        int margins = 0;
        int borderSize = 0;

        if (graphicsUpgradeData.containsKey("kM")) {
            String s = graphicsUpgradeData.get("kM");
            if (s != null) {
                int parsedPercentage = Integer.parseInt(s);
                margins = (int) (buttonSizeInfo.lowest() * .01f * parsedPercentage);
            }
        }
        if (graphicsUpgradeData.containsKey("kT")) {
            String s = graphicsUpgradeData.get("kT");
            if (s != null) {
                int parsedPercentage = Integer.parseInt(s);
                borderSize = (int) (buttonSizeInfo.lowest() * .01f * parsedPercentage);
            }
        }

        int color = Color.rgb(255, 255, 255);
        if (graphicsUpgradeData.containsKey("kC")) {
            String s = graphicsUpgradeData.get("kC");
            if (s != null) {
                color = Color.parseColor(s);
            }
        }

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setStroke(borderSize, color);
        shapeDrawable.setColor(Color.TRANSPARENT);
        // A radius of half the shorter side minus the margin turns the inset square into a circle.
        float radius = (buttonSizeInfo.lowest() * .5f - margins);
        shapeDrawable.setCornerRadius((int) radius);
        if (dBG != null) {
            dBG.setCornerRadius((int) radius);
        }

        layers.add(shapeDrawable);

        // Extra left/right inset to centre the shape on a wide button. Worked example: highest()
        // 300, lowest() 200 gives (300 - 200) / 2 = 50 per side, on top of the margins.
        int insetCorrection = (int) ((buttonSizeInfo.highest() - buttonSizeInfo.lowest()) * .5f);

        Drawable[] layerList = layers.toArray(new Drawable[layers.size()]);
        LayerDrawable ld = new LayerDrawable(layerList);
        // With a transparent background, layer 0 is the border itself. Otherwise layer 0 is the
        // gradient, inset one extra pixel so it stays inside the stroke, and layer 1 is the
        // border.
        if (isBackgroundTransparent) {
            ld.setLayerInset(0, margins + insetCorrection, margins, margins + insetCorrection, margins);
        } else {
            ld.setLayerInset(0, margins + 1 + insetCorrection, margins + 1, margins + 1 + insetCorrection, margins + 1);
            ld.setLayerInset(1, margins + insetCorrection, margins, margins + insetCorrection, margins);
        }
        return ld;
    }

    /**
     * Upgrade option 3 uses the same layering as the circle, but the shape fills the whole button
     * minus the margins. Its radius is half the smaller single-cell side, so a multi-cell button
     * gets pill ends the size of one cell. Example: lowestSingleSize() 100 gives radius 50.
     */
    private Drawable getMaxRoundedShapeWithBorder() {
        List<Drawable> layers = new ArrayList<Drawable>();
        GradientDrawable dBG = null;
        if (!isBackgroundTransparent) {
            dBG = this.getBackgroundGradient();
            layers.add(dBG);
        }
        int margins = 0;
        int borderSize = 0;

        if (graphicsUpgradeData.containsKey("kM")) {
            String s = graphicsUpgradeData.get("kM");
            if (s != null) {
                int parsedPercentage = Integer.parseInt(s);
                margins = (int) (buttonSizeInfo.lowest() * .01f * parsedPercentage);
            }
        }
        if (graphicsUpgradeData.containsKey("kT")) {
            String s = graphicsUpgradeData.get("kT");
            if (s != null) {
                int parsedPercentage = Integer.parseInt(s);
                borderSize = (int) (buttonSizeInfo.lowest() * .01f * parsedPercentage);
            }
        }

        int color = Color.rgb(255, 255, 255);
        if (graphicsUpgradeData.containsKey("kC")) {
            String s = graphicsUpgradeData.get("kC");
            if (s != null) {
                color = Color.parseColor(s);
            }
        }

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setStroke(borderSize, color);
        shapeDrawable.setColor(Color.TRANSPARENT);
        shapeDrawable.setCornerRadius((buttonSizeInfo.lowestSingleSize() * .5f));
        if (dBG != null) {
            dBG.setCornerRadius(buttonSizeInfo.lowestSingleSize() * .5f);
        }

        layers.add(shapeDrawable);

        Drawable[] layerList = layers.toArray(new Drawable[layers.size()]);
        LayerDrawable ld = new LayerDrawable(layerList);
        // Equal insets on all sides; unlike the circle, there is no horizontal centring
        // correction.
        if (isBackgroundTransparent) {
            ld.setLayerInset(0, margins, margins, margins, margins);
        } else {
            ld.setLayerInset(0, margins + 1, margins + 1, margins + 1, margins + 1);
            ld.setLayerInset(1, margins, margins, margins, margins);
        }
        return ld;
    }

    /**
     * Plain background used whenever no graphics upgrade replaces it; it takes the same direction
     * codes as getBackgroundGradient, and direction 0 from toDefault keeps the default
     * orientation.
     */
    private Drawable getShape(int color1, int color2, float radius, int direction) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColors(new int[]{color1, color2});

        switch (direction) {
            case 1:
                gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                break;
            case 2:
                gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                break;
            case 3:
                gd.setOrientation(GradientDrawable.Orientation.TL_BR);
                break;
        }

        return gd;
    }

    /**
     * Whitespace-only titles count as no text, so icon placement treats them like a centred icon.
     */
    private boolean hasNoText() {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Inflates the layout with no root, stores the context used for fonts and image loading, and
     * adds the inflated tree as this layout's child; every other method dereferences the views
     * found here.
     */
    private void init(Context context) {
        View view = inflate(context, R.layout.touch_button, null);
        this.context = context;
        backgroundColorLayout = view.findViewById(R.id.TouchButton_bgColor);
        backgroundImageview = view.findViewById(R.id.TouchButton_bgImage);
        frontTextview = view.findViewById(R.id.TouchButton_text);
        container = view.findViewById(R.id.TouchButton_container);

        addView(view);
    }

    /**
     * The upgrade is applied only when the matching in-app upgrade is owned: 101, 201, 401 or 501.
     * Without an "optionId" it returns with ids untouched, which applyFromJson has already reset
     * to 0. Id and option are stored before "data" is parsed; a missing or malformed "data"
     * resets the id to 0, so no upgrade is drawn without its data.
     */
    public static void processGraphicsUpgrade(TouchButton touchButton, int graphicsId, JSONObject jsonObject) {
        boolean hasActiveUpgrade = false;
        if (graphicsId == 101 && InAppManager.INSTANCE.getHasGraphicsUpgradeEdges()
                || graphicsId == 201 && InAppManager.INSTANCE.getHasGraphicsUpgradeRgb()
                || graphicsId == 401 && InAppManager.INSTANCE.getHasGraphicsUpgradeWaves()
                || graphicsId == 501 && InAppManager.INSTANCE.getHasGraphicsUpgradeRetroLC()) {
            hasActiveUpgrade = true;
        }

        if (hasActiveUpgrade) {
            int optionId = jsonObject.optInt("optionId", -1);
            if (optionId == -1) {
                return;
            }
            touchButton.setGraphicsUpgradeId(graphicsId);
            touchButton.setGraphicsUpgradeOptionId(optionId);

            try {
                HashMap<String, String> data = new HashMap<>();
                // Expects an object whose "data" holds an "array" of single-key objects. Each
                // element contributes only its first key, empty objects are skipped, and a
                // repeated key keeps the last value.
                JSONArray array = jsonObject.getJSONObject("data").getJSONArray("array");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    if (o.keys().hasNext()) {
                        String key = o.keys().next();
                        String value = o.getString(key);
                        data.put(key, value);
                    }
                }
                touchButton.setGraphicsUpgradeData(data);
            } catch (JSONException e) {
                e.printStackTrace();
                touchButton.setGraphicsUpgradeId(0);
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                touchButton.setGraphicsUpgradeId(0);
            }
        }
    }

    /**
     * Pushes the stored state back through the setters: font and sizes first, then text,
     * background and image, which read the values set before them.
     */
    private void reApplyElements() {
        setFontFamily(fontFamily);
        setTextSize(textSize);
        setTextAlign(textAlignment);
        setText(text, textColor);
        setCustomBackgroundColor(backgroundColor, backgroundEndColor);
        setImageFile(imageFilePath);
        setCustomIconIsStretched(isIconStretched);
        setTextPosition(textPosition);
    }

    /**
     * Worked example with dpToPixels returning 16 for 8.34 dp: a single-cell width of 250 gives
     * 250 / 16 = 15.625. textSize 24 doubles that to 31.25, while automatic size (-1) on a
     * 2-column button multiplies by 2 instead. An explicit textSize therefore ignores the column
     * span.
     */
    private void recalculateMargins() {
        int px = 4;
        float buttonTextMarginHeightPx = ToolUtil.dpToPixels(getContext(), px);
        float totalMargins = this.buttonSizeInfo.getHeight() - buttonTextMarginHeightPx - buttonTextMarginHeightPx;
        this.calculatedTextSize = (float) this.buttonSizeInfo.getSingleSizeWidth() / ToolUtil.dpToPixels(getContext(), 8.34f);
        if (this.textSize != -1) {
            this.calculatedTextSize *= (this.textSize / 12f);
        } else if (this.buttonSize.x > 1) {
            this.calculatedTextSize *= this.buttonSize.x;
        }

        // The icon takes two thirds of the shorter side, so lowest() 200 gives 134 px. With no
        // text, or centred text, the icon is centred vertically at (200 - 134) / 2 = 33. Otherwise
        // the height left after the 4 dp top and bottom margins, the icon and the text size is
        // split in half.
        this.iconSize = (int) (buttonSizeInfo.lowest() * .67f);
        if ((hasNoText()) || textPosition == TEXT_POSITION_MIDDLE) {
            this.marginIconVerticalTop = (int) ((buttonSizeInfo.getHeight() - iconSize) / 2f);
        } else {
            this.marginIconVerticalTop = (int) ((totalMargins - (iconSize + this.calculatedTextSize)) * .5f);
        }
    }

    /**
     * Scans every child and removes only the last AnimationSurfaceView found; animationView is
     * cleared only when one was removed.
     */
    private void removeAnimationLayer() {
        int indexToRemove = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof AnimationSurfaceView) {
                indexToRemove = i;
            }
        }

        if (indexToRemove > -1) {
            container.removeViewAt(indexToRemove);
            animationView = null;
        }
    }

    private void setButtonLocation(int column, int row) {
        this.buttonLocation.set(column, row);
    }

    /**
     * Rebuilds this button from its JSON definition for the given grid cell. Any existing
     * animation layer is removed first and recreated only when "NAL" is true, so repeated calls
     * never stack layers.
     */
    public void applyFromJson(Context context, JSONObject json, PageInfo info, int column, int row, boolean isPro) {
        removeAnimationLayer();
        final boolean needsAnimLayer = json.optBoolean("NAL", false);
        if (needsAnimLayer) {
            createAnimationLayer();
        }
        setButtonLocation(column, row);
        // Local defaults used when a key is absent; colorBgStart -1 and end 0 apply when no
        // background key is present.
        String title = "";
        String image = "";
        int textColor = Color.WHITE;
        int textPosition = TEXT_POSITION_MIDDLE;
        int textAlignment = TEXT_ALIGNMENT_CENTER;
        int textSize = -1;
        int colorBgStart = -1;
        int colorBgEnd = 0;
        boolean isRounded = true;
        boolean isBgTransparent = true;
        boolean isIconStretched = false;
        boolean useTextShadow = true;
        int backgroundDirection = 1;
        String fontFamily = "Roboto";

        int x = getCalculatedButtonStartX(column, info);
        int y = getCalculatedButtonStartY(row, info);
        // Fallback size, used only if parsing fails before the COLS and ROWS step.
        int widthPx = 100;
        int heightPx = 100;

        // Reset graphics upgrade
        graphicsUpgradeId = 0;
        graphicsUpgradeOptionId = 0;
        graphicsUpgradeData = null;

        frontTextview.setBackgroundColor(Color.TRANSPARENT); // Just in case a GUid was set to show bg color

        buttonSize.x = 1;
        buttonSize.y = 1;

        // Most settings have a long "KEY_..." name and a short name; the short key is read second,
        // so it wins when both are present. A JSONException, for example a wrong value type, stops
        // parsing at that key and keeps whatever was read so far.
        try {
            if (json.has("T")) {
                title = json.getString("T");
            } else {
                title = json.optString("KEY_TITLE", "");
            }
            if (json.has("I")) {
                image = json.getString("I");
            } else {
                image = json.optString("KEY_IMAGE_NAME", "");
            }
            if (json.has("KEY_BACKGROUND_COLOR")) {
                colorBgStart = json.getInt("KEY_BACKGROUND_COLOR");
            }
            if (json.has("BG")) {
                colorBgStart = json.getInt("BG");
            }
            if (json.has("BE")) {
                colorBgEnd = json.getInt("BE");
            }
            if (json.has("BD")) {
                backgroundDirection = json.getInt("BD");
            }
            if (json.has("KEY_TEXT_COLOR")) {
                textColor = json.getInt("KEY_TEXT_COLOR");
            }
            if (json.has("TC")) {
                textColor = json.getInt("TC");
            }
            if (json.has("KEY_BACKGROUND_IS_TRANSPARENT")) {
                isBgTransparent = json.getBoolean("KEY_BACKGROUND_IS_TRANSPARENT");
            }
            if (json.has("BiT")) {
                isBgTransparent = json.getBoolean("BiT");
            }
            if (json.has("KEY_IS_ICON_STRETCHED")) {
                isIconStretched = json.getBoolean("KEY_IS_ICON_STRETCHED");
            }
            if (json.has("IiS")) {
                isIconStretched = json.getBoolean("IiS");
            }
            if (json.has("KEY_TEXT_POSITION")) {
                textPosition = json.getInt("KEY_TEXT_POSITION");
            }
            if (json.has("TP")) {
                textPosition = json.getInt("TP");
            }
            if (json.has("TA")) {
                textAlignment = json.getInt("TA");
            }
            if (json.has("TS")) {
                textSize = json.getInt("TS");
            }
            if (json.has("ITS")) {
                useTextShadow = json.getBoolean("ITS");
            }
            if (json.has("FF")) {
                fontFamily = json.getString("FF");
            }
            if (json.has("KEY_BACKGROUND_IS_ROUNDED")) {
                isRounded = json.getBoolean("KEY_BACKGROUND_IS_ROUNDED");
            }
            if (json.has("BiR")) {
                isRounded = json.getBoolean("BiR");
            }
            if (json.has("COLS")) {
                buttonSize.x = json.getInt("COLS");
            }
            if (json.has("ROWS")) {
                buttonSize.y = json.getInt("ROWS");
            }

            // Size is computed only after COLS and ROWS are read, so the span is applied;
            // buttonSize keeps the cell counts for recalculateMargins and the RetroSciFi drawable.
            widthPx = getCalculatedButtonWidth(buttonSize.x, info);
            heightPx = getCalculatedButtonHeight(buttonSize.y, info);

            // The upgrade is processed only when both "GUid" and a non-empty "GUdata" string
            // exist; "GUdata" is itself JSON text, parsed into the object processGraphicsUpgrade
            // expects.
            int graphicUpgradeId = json.optInt("GUid", -1);
            String dataString = json.optString("GUdata", "");
            if (!dataString.isEmpty()) {
                if (graphicUpgradeId != -1) {
                    processGraphicsUpgrade(this, json.getInt("GUid"), new JSONObject(json.getString("GUdata")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For pro users, a stored snapshot for this page and cell overrides only the fields copied
        // below; font family, text shadow and span keep their JSON values.
        if (isPro) {
            // Load snapshot
            ButtonSnapShot snapshot = SnapShotStore.INSTANCE.getButtonSnapShot(info.getPageName(), column, row);
            if (snapshot != null) {
                title = snapshot.getTitle();
                textColor = snapshot.getTextColor();
                textPosition = snapshot.getTextPosition();
                textAlignment = snapshot.getTextAlignment();
                textSize = snapshot.getTextSize();
                colorBgStart = snapshot.getBgColorStart();
                colorBgEnd = snapshot.getBgColorEnd();
                isRounded = snapshot.isRounded();
                isBgTransparent = snapshot.isBgTransparent();
                image = snapshot.getIcon();
                isIconStretched = snapshot.isIconStretched();
                backgroundDirection = snapshot.getBackgroundDirection();
            }
        }


        // Position is expressed as left and top margins within the page's RelativeLayout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        lp.setMargins(x, y, 0, 0);

        // Order matters here. The plain setters store fields first, then updateButtonSizeInfo
        // derives iconSize and text size from the stored textSize and textPosition. setText reads
        // those plus alignment and shadow, and transparency must be set before
        // setCustomBackgroundColor reads it. setImageFile runs last because it reads iconSize,
        // textPosition and isIconStretched.
        setRoundedCorners(isRounded);
        setTextPosition(textPosition);
        setTextAlign(textAlignment);
        setFontFamily(fontFamily);
        setTextSize(textSize);
        updateButtonSizeInfo(widthPx, heightPx, info);
        setLayoutParams(lp);
        setBackgroundDirection(backgroundDirection);
        setUseTextShadow(useTextShadow);
        setText(title, textColor);
        setCustomIconIsStretched(isIconStretched);
        setCustomBackgroundIsTransparant(isBgTransparent);
        setVisibility(View.VISIBLE);
        setCustomBackgroundColor(colorBgStart, colorBgEnd);
        // The stored image name is resolved to a file path before loading.
        setImageFile(Api.getIconPathByFilename(context, image));
    }

    /**
     * Copies the snapshot into fields only; nothing is redrawn until reDraw or the individual
     * setters run. A null snapshot changes nothing.
     */
    public void applySnapshot(ButtonSnapShot snapshot) {
        if (snapshot == null) {
            return;
        }


        text = snapshot.getTitle();
        textColor = snapshot.getTextColor();
        textPosition = snapshot.getTextPosition();
        textAlignment = snapshot.getTextAlignment();
        textSize = snapshot.getTextSize();
        backgroundColor = snapshot.getBgColorStart();
        backgroundEndColor = snapshot.getBgColorEnd();
        hasRoundedCorners = snapshot.isRounded();
        isBackgroundTransparent = snapshot.isBgTransparent();
        imageFilePath = Api.getIconPathByFilename(context, snapshot.getIcon());
        isIconStretched = snapshot.isIconStretched();
        backgroundDirection = snapshot.getBackgroundDirection();
    }

    /**
     * Moves and resizes for a new span without touching buttonSize or buttonLocation.
     * updateButtonSizeInfo recalculates derived sizes, but text and icon keep their current layout
     * until redrawn.
     */
    public void changeButtonSize(int column, int row, int sizeWidth, int sizeHeight, PageInfo info) {
        int x = getCalculatedButtonStartX(column, info);
        int y = getCalculatedButtonStartY(row, info);
        int widthPx = getCalculatedButtonWidth(sizeWidth, info);
        int heightPx = getCalculatedButtonHeight(sizeHeight, info);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        lp.setMargins(x, y, 0, 0);

        updateButtonSizeInfo(widthPx, heightPx, info);
        setLayoutParams(lp);
    }

    /**
     * Adds a transparent, on-top surface filling the container at child index 1. A second call
     * only logs, so the single animationView reference always matches the one child.
     */
    public void createAnimationLayer() {
        if (this.animationView == null) {
            this.animationView = new AnimationSurfaceView(this.context);
            this.animationView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.animationView.setWillNotDraw(false);
            this.animationView.setZOrderOnTop(true);
            this.animationView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            this.container.addView(this.animationView, 1);
        } else {
            Log.e("TP_TEST", "Animation layer already exists");
        }
    }

    /**
     * Loads the animation chosen in settings and starts the same Animation instance on several
     * views, so they move together. Wobble plays 100 ms three times (repeat count 2), and shrink
     * plays once for 100 ms.
     */
    public void doAnimation() {
        Animation a;
        switch (getButtonAnimation()) {
            case PRESS_ANIM_WOBBLE:
                a = AnimationUtils.loadAnimation(context, R.anim.test_anim);
                a.setInterpolator(new LinearInterpolator());
                a.setRepeatCount(2);
                a.setDuration(100);
                break;
            case PRESS_ANIM_SHRINK:
                a = AnimationUtils.loadAnimation(context, R.anim.button_anim_shrink);
                a.setInterpolator(new AccelerateDecelerateInterpolator());
                a.setRepeatCount(0);
                a.setDuration(100);
                break;
            // Squeezy runs 2 s with a bounce interpolator on the text, plus either the colour
            // layer or, for a transparent background, the icon view. It returns early so the
            // shared block below does not restart it.
            case PRESS_ANIM_SQUEEZY:
                a = AnimationUtils.loadAnimation(context, R.anim.button_anim_squeezy);
                a.setInterpolator(new ButtonBounceInterpolator(0.2, 20));
                a.setRepeatCount(0);
                a.setDuration(2000);
                frontTextview.startAnimation(a);
                if (!isBackgroundTransparent) {
                    backgroundColorLayout.startAnimation(a);
                } else {
                    backgroundImageview.startAnimation(a);
                }
                return;
            default:
                a = null;
        }

        // The other animations always move icon and text, and move the colour layer only when it
        // is opaque.
        if ( a != null) {
            backgroundImageview.startAnimation(a);
            frontTextview.startAnimation(a);
            if (!isBackgroundTransparent) {
                backgroundColorLayout.startAnimation(a);
            }
        }
    }

    /**
     * Returns the internal Point itself, so changes made by the caller move the stored location.
     */
    public Point getButtonLocation() {
        return buttonLocation;
    }

    public HashMap<String, String> getGraphicsUpgradeData() {
        return graphicsUpgradeData;
    }

    public int getGraphicsUpgradeId() {
        return graphicsUpgradeId;
    }

    public int getGraphicsUpgradeOptionId() {
        return graphicsUpgradeOptionId;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    /**
     * Measures a font at the given pixel size. Index 0 is the line height (descent minus ascent),
     * and index 1 is the measured height of "Hgl" minus that line height; setText halves index 1
     * when trimming padding.
     */
    public float[] getSingleLineInfo(int pixelSize, String fontFamily) {
        int color = Color.WHITE;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(pixelSize);
        textPaint.setColor(color);
        textPaint.setTypeface(FontApi.INSTANCE.getFontTypeFace(context, fontFamily));

        float baseLine = -textPaint.ascent() + textPaint.descent();

        Rect bounds = new Rect();
        textPaint.getTextBounds("Hgl", 0, "Hgl".length(), bounds);
        int height = bounds.height();

        float underHang = height - baseLine;
        float[] info = new float[2];
        info[0] = baseLine;
        info[1] = underHang;
        return info;
    }

    /**
     * Returns the wrapped StaticLayout rather than a number. Its line spacing multiplier of 2
     * doubles each line's height, and includepad adds font padding; setText reads getHeight() from
     * it.
     */
    public StaticLayout getTextHeight(String source, int pixelSize, int width, String fontFamily) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(pixelSize);
        textPaint.setTypeface(FontApi.INSTANCE.getFontTypeFace(context, fontFamily));

        StaticLayout staticLayout = new StaticLayout(source, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 2, 0, true);
        return staticLayout;
    }

    public String getTitle() {
        return text;
    }

    public boolean hasRoundedCorners() {
        return hasRoundedCorners;
    }

    /**
     * A release counts as a click only when it stays under 50 px from the last down point on both
     * axes. Worked example: down at (100,100) and up at (140,160) give differences of 40 and 60,
     * so the result is false.
     */
    public boolean isProperlyClicked(float x, float y) {
        int movementThreshold = 50;
        int diffX = (int) Math.abs(lastDownLocation.x - x);
        int diffY = (int) Math.abs(lastDownLocation.y - y);
        return diffX < movementThreshold && diffY < movementThreshold;
    }

    public boolean isUseTextShadow() {
        return useTextShadow;
    }

    /**
     * A button needs a non-empty title or image path; unlike hasNoText, a whitespace-only title
     * counts here.
     */
    public boolean isValid() {
        return ((text != null && !text.isEmpty()) || !this.imageFilePath.isEmpty());
    }

    public boolean isWaitingOnImageToExist() {
        return isWaitingOnImageToExist;
    }

    /**
     * Recalculates derived sizes before reapplying elements, so setText uses the current
     * calculatedTextSize.
     */
    public void reDraw() {
        recalculateMargins();
        this.reApplyElements();
        this.invalidate();
    }

    /**
     * Returns the button to an empty 1x1 cell at its stored location. toDefault clears state, text
     * and image are cleared, then layout and background are reapplied from the defaults.
     * buttonSizeInfo is not updated here, so the final recalculateMargins uses the last dimensions
     * passed to updateButtonSizeInfo.
     */
    public void reset(PageInfo info) {
        this.toDefault();
        this.text = "";
        this.textColor = Color.WHITE;
        this.isIconStretched = false;
        this.isBackgroundTransparent = true;
        this.imageFilePath = "";
        this.buttonSize.x = 1;
        this.buttonSize.y = 1;

        this.setText(this.text, this.textColor);
        this.setImageFile(this.imageFilePath);

        int x = getCalculatedButtonStartX(this.buttonLocation.x, info);
        int y = getCalculatedButtonStartY(this.buttonLocation.y, info);
        int widthPx = getCalculatedButtonWidth(this.buttonSize.x, info);
        int heightPx = getCalculatedButtonHeight(this.buttonSize.y, info);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        lp.setMargins(x, y, 0, 0);

        this.setRoundedCorners(this.hasRoundedCorners);
        this.setTextPosition(this.textPosition);
        this.setFontFamily(this.fontFamily);
        this.setTextSize(this.textSize);
        this.setLayoutParams(lp);
        this.setBackgroundDirection(this.backgroundDirection);
        this.setUseTextShadow(this.useTextShadow);
        this.setCustomBackgroundIsTransparant(this.isBackgroundTransparent);
        this.setVisibility(VISIBLE);
        this.setCustomBackgroundColor(this.backgroundColor, this.backgroundEndColor);

        this.removeAnimationLayer();

        recalculateMargins();

    }

    public void setBackgroundDirection(int backgroundDirection) {
        this.backgroundDirection = backgroundDirection;
    }

    /**
     * Stores the colours and rebuilds the colour layer. Worked example: highestSingleSize() 200
     * gives a 10 px corner radius, or 0 when corners are square. The plain gradient is the
     * default; an active upgrade (id above 100) may replace it and also forces the layer visible,
     * even for a transparent background.
     */
    public void setCustomBackgroundColor(int backgroundColor, int backgroundEndColor) {
        this.backgroundColor = backgroundColor;
        this.backgroundEndColor = backgroundEndColor;

        float radius = buttonSizeInfo.highestSingleSize() * .05f;
        if (!hasRoundedCorners) {
            radius = 0;
        }

        Drawable background = getShape(backgroundColor, backgroundEndColor, radius, backgroundDirection);

        boolean showBackgroundLayerTemp = true;
        boolean fitBackgroundCenter = false;

        // Edge option ids without a case, and unknown upgrade ids, keep the plain gradient but
        // still show the layer.
        if (graphicsUpgradeId > 100) {
            switch (graphicsUpgradeId) {
                case GraphicsUpgradeEdge.GUID: {
                    switch (graphicsUpgradeOptionId) {
                        case 1:
                        case 2:
                            background = GraphicsUpgradeEdge.INSTANCE.getRectangleShapeWithBorder(graphicsUpgradeData, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection);
                            break;
                        case 3: {
                            background = getMaxRoundedShapeWithBorder();
                            break;
                        }
                        case 4: {
                            // Option 4 draws no shape. The "kC" colour, white by default, fills
                            // the text view behind text at the top or bottom, and the layer stays
                            // hidden for a transparent background or the default colour pair.
                            int color = Color.rgb(255, 255, 255);
                            if (graphicsUpgradeData.containsKey("kC")) {
                                String s = graphicsUpgradeData.get("kC");
                                if (s != null) {
                                    color = Color.parseColor(s);
                                }
                            }

                            if (textPosition == TEXT_POSITION_TOP || textPosition == TEXT_POSITION_BOTTOM) {
                                frontTextview.setBackgroundColor(color);
                            }

                            showBackgroundLayerTemp = false;
                            break;
                        }
                        case 7: {
                            background = getCircleBackgroundWithBorder();
                            break;
                        }
                        case 8: {
                            background = GraphicsUpgradeEdge.INSTANCE.getSingleLineBorder(graphicsUpgradeData, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection);
                            break;
                        }
                    }
                    break;
                }
                case GraphicsUpgradeRgb.GUID: {
                    // The upgrade helpers may return null, in which case the plain gradient is
                    // kept.
                    Drawable d = GraphicsUpgradeRgb.INSTANCE.getButtonBackground(graphicsUpgradeOptionId, graphicsUpgradeData, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection);
                    if (d != null) {
                        background = d;
                    }
                    break;
                }
                case GraphicsUpgradeWaves.GUID: {
                    Drawable d = GraphicsUpgradeWaves.INSTANCE.getButtonBackground(graphicsUpgradeOptionId, graphicsUpgradeData, backgroundColor, backgroundEndColor, backgroundDirection);
                    if (d != null) {
                        background = d;
                    }

                    // Switches this whole view to a hardware layer before the wave drawable is
                    // shown.
                    this.setLayerType(LAYER_TYPE_HARDWARE, null);
                    break;
                }
                case GraphicsUpgradeRetroSciFi.GUID: {
                    Drawable d = GraphicsUpgradeRetroSciFi.INSTANCE.getDrawable(context, graphicsUpgradeOptionId, graphicsUpgradeData, buttonSizeInfo, buttonSize);
                    if (d != null) {
                        background = d;

                        // RetroSciFi option 5 is centred without stretching; every other drawable
                        // is stretched to fill with FIT_XY.
                        if (graphicsUpgradeOptionId == 5) {
                            fitBackgroundCenter = true;
                        }
                    }
                    break;
                }
            }
        } else {
            showBackgroundLayerTemp = false;
        }

        // With no upgrade, the layer hides for a transparent background or the default colour
        // pair; otherwise it shows the chosen drawable.
        if (backgroundColorLayout != null) {
            if (isBackgroundTransparent && !showBackgroundLayerTemp) {
                backgroundColorLayout.setVisibility(View.INVISIBLE);
            } else if (backgroundColor == -13684944 && backgroundEndColor == -13684944 && !showBackgroundLayerTemp) {
                // The default colour pair counts as no background.
                backgroundColorLayout.setVisibility(View.INVISIBLE);
            } else {
                backgroundColorLayout.setVisibility(View.VISIBLE);
                backgroundColorLayout.setImageDrawable(background);
                if (!fitBackgroundCenter) {
                    backgroundColorLayout.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    backgroundColorLayout.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }
    }

    public void setCustomBackgroundIsTransparant(boolean isBackgroundTransparent) {
        this.isBackgroundTransparent = isBackgroundTransparent;
    }

    public void setCustomIconIsStretched(boolean isIconStretched) {
        this.isIconStretched = isIconStretched;
    }

    /**
     * Called on touch-down, so isProperlyClicked can measure movement from this point.
     */
    public void setDownLocation(float x, float y) {
        this.lastDownLocation.x = x;
        this.lastDownLocation.y = y;
    }

    /**
     * Stores the family so getSingleLineInfo and getTextHeight measure with the same typeface the
     * text view uses.
     */
    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        this.frontTextview.setTypeface(FontApi.INSTANCE.getFontTypeFace(context, fontFamily));
    }

    public void setGraphicsUpgradeData(HashMap<String, String> graphicsUpgradeData) {
        this.graphicsUpgradeData = graphicsUpgradeData;
    }

    public void setGraphicsUpgradeId(int graphicsId) {
        this.graphicsUpgradeId = graphicsId;
    }

    public void setGraphicsUpgradeOptionId(int id) {
        this.graphicsUpgradeOptionId = id;
    }

    /**
     * Lays out the icon view, then loads the file. Margins are recalculated first so iconSize and
     * marginIconVerticalTop match the current size and text. An empty or null path clears the
     * image; layout still runs, but loading is skipped.
     */
    public void setImageFile(String resourcePath) {
        this.recalculateMargins();
        this.imageFilePath = resourcePath;
        if (resourcePath == null || resourcePath.trim().isEmpty()) {
            backgroundImageview.setImageDrawable(null);
        }

        // Unstretched icons get a box iconSize high. With text at the top, the box grows by
        // marginIconVerticalTop and that amount becomes bottom padding, so the visible icon area
        // stays iconSize while sitting above the bottom edge.
        if (!isIconStretched) {
            int marginAddedForOffsetText = 0;

            if (textPosition == TEXT_POSITION_TOP) {
                marginAddedForOffsetText = marginIconVerticalTop;
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, iconSize + marginAddedForOffsetText);
            backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);

            int localTextPosition = textPosition;
            // Without text the icon is always centred, whatever textPosition says.
            if (hasNoText()) {
                localTextPosition = TEXT_POSITION_MIDDLE;
            }
            // Only text at the top pads the icon; other positions drop a padding left from before.
            backgroundImageview.setPadding(0, 0, 0, 0);

            switch (localTextPosition) {
                case TEXT_POSITION_TOP: {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.setMargins(0, 0, 0, 0);
                    backgroundImageview.setPadding(0, 0, 0, marginIconVerticalTop);
                    break;
                }
                // Centred: the top margin alone positions the box, and no alignment rule is added.
                case TEXT_POSITION_MIDDLE: {
                    lp.setMargins(0, marginIconVerticalTop, 0, 0);
                    break;
                }
                case TEXT_POSITION_BOTTOM: {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.setMargins(0, marginIconVerticalTop, 0, 0);
                    break;
                }
            }
            backgroundImageview.setLayoutParams(lp);
        } else {
                // A stretched icon fills the whole container with no margin or padding.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 0, 0, 0);
                backgroundImageview.setLayoutParams(lp);
                backgroundImageview.setPadding(0, 0, 0, 0);
                backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }

        if (this.imageFilePath != null && !this.imageFilePath.isEmpty()) {
            // Loading happens only when the context is an Activity. Otherwise the path is stored
            // and the layout set, but no image is shown and isWaitingOnImageToExist keeps its
            // previous value.
            if (this.context != null && this.context instanceof Activity) {
                // Makes sure we don't load graphics when the view is too small.
                if (this.iconSize <= 1.1f) {
                    return;
                }

                this.isWaitingOnImageToExist = false;

                // On rounded buttons, GIFs for pro users go through Fresco with auto-play and get
                // rounded corners only when stretched. Other files, including GIFs for non-pro
                // users, are decoded as bitmaps.
                if (hasRoundedCorners) {
                    float radius = buttonSizeInfo.highestSingleSize() * .05f;

                    if (imageFilePath.toLowerCase().contains(".gif") && InAppManager.INSTANCE.getHasUpgradePro()) {
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri("file://" + imageFilePath)
                                .setAutoPlayAnimations(true)
                                .build();
                        backgroundImageview.setController(controller);

                        if (isIconStretched) {
                            RoundingParams roundingParams = RoundingParams.fromCornersRadius(radius);
                            backgroundImageview.getHierarchy().setRoundingParams(roundingParams);
                            backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    } else {
                        if (new File(imageFilePath).exists()) {
                            try {
                                Bitmap b = BitmapFactory.decodeFile(imageFilePath);
                                if (isIconStretched) {
                                    // The corner radius is divided by lowest() / 128. Worked
                                    // example: highestSingleSize() 200 gives radius 10; with
                                    // lowest() 256 the divisor is 2, so the bitmap corner radius
                                    // is 5.
                                    float div = buttonSizeInfo.lowest() / 128f;
                                    float radiusF = radius / div;
                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(this.context.getResources(), b);
                                    dr.setCornerRadius(radiusF);
                                    backgroundImageview.setImageDrawable(dr);
                                    backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                } else {
                                    backgroundImageview.setImageBitmap(b);
                                }
                            } catch (OutOfMemoryError memoryError) {
                                ToolUtil.showMessage(this.context, "Out of Memory", "You are currently loading too much large images. Your device cannot load and render so many large images. Please use smaller images and reduce the amount of GIF images if used.");
                            }
                        } else {
                            // A missing file is not an error: the flag lets the caller retry
                            // later.
                            this.isWaitingOnImageToExist = true;
                       }
                    }
                } else {
                    // On square corners, GIFs always load through Fresco, auto-playing only for
                    // pro users. Other files are decoded as in the rounded case, but without a
                    // rounded drawable.
                    if (imageFilePath.toLowerCase().contains(".gif") && InAppManager.INSTANCE.getHasUpgradePro()) {
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri("file://" + imageFilePath)
                                .setAutoPlayAnimations(true)
                                .build();
                        backgroundImageview.setController(controller);
                    } else if (imageFilePath.toLowerCase().contains(".gif")) {
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri("file://" + imageFilePath)
                                .build();
                        backgroundImageview.setController(controller);
                    } else {
                        if (new File(imageFilePath).exists()) {
                            try {
                                Bitmap b = BitmapFactory.decodeFile(imageFilePath);
                                backgroundImageview.setImageBitmap(b);
                            } catch (OutOfMemoryError memoryError) {
                                ToolUtil.showMessage(this.context, "Out of Memory", "You are currently loading too much large images. Your device cannot load and render so many large images. Please use smaller images and reduce the amount of GIF images if used.");
                            }
                        } else {
                            this.isWaitingOnImageToExist = true;
                        }
                    }
                }
            }
        }
    }

    public void setRoundedCorners(boolean isRounded) {
        this.hasRoundedCorners = isRounded;
    }

    /**
     * A null text hides the text view and leaves the stored text unchanged, and a null colour
     * keeps the previous one. Shadow, gravity, size and padding are rebuilt on every call from the
     * stored alignment, position and calculatedTextSize.
     */
    public void setText(String text, Integer textColor) {
        if (frontTextview == null) {
            return;
        }

        int gravity;
        int paddingLeft = 0;
        int paddingRight = 0;
        if (text != null) {
            frontTextview.setVisibility(VISIBLE);
            this.text = text;
            frontTextview.setText(text);
            if (this.useTextShadow) {
                frontTextview.setShadowLayer(10.6f, 0, 0, 0xFF000000);
            } else {
                frontTextview.setShadowLayer(0f, 0, 0, 0xFF000000);
            }

            if (textColor != null) {
                this.textColor = textColor;
            }
            frontTextview.setTextColor(this.textColor);

            switch (this.textAlignment) {
                case TEXT_ALIGNMENT_LEFT: {
                    gravity = Gravity.START;
                    paddingLeft = ToolUtil.dpToPixels(context, 8);
                    break;
                }
                case TEXT_ALIGNMENT_RIGHT: {
                        gravity = Gravity.END;
                        paddingRight = ToolUtil.dpToPixels(context, 8);
                    break;
                }
                case TEXT_ALIGNMENT_CENTER:
                default: {
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                }
            }

            frontTextview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calculatedTextSize);

            // Calculate actual text line size.
            int calculatedTextSizePixels = ToolUtil.dpToPixels(context, calculatedTextSize);
            float[] data = getSingleLineInfo(calculatedTextSizePixels, fontFamily);
            float baseLineHeight = data[0]; // Leaves space for diachritical marks and the like
            int spaceBelowEndOfLowercases = (int) (data[1] / 2f);
            int spaceAbove = (int) (spaceBelowEndOfLowercases + ((baseLineHeight - calculatedTextSizePixels) * .5f));

            int margin = 0;
            // Width is at least 1, so an unsized button still produces a layout. When the wrapped
            // text is taller than the view, middle text shifts up by half the excess, so a 300 px
            // layout in a 200 px view gets a -50 top margin. Before the first layout getHeight()
            // is 0, so the shift is half the text height; text that fits gets no shift.
            StaticLayout layout = getTextHeight(this.text, calculatedTextSizePixels, Math.max(this.buttonSizeInfo.getWidth(), 1), fontFamily);
            margin = (int) ((layout.getHeight() - getHeight()) * .5);
            if (margin <= 0) {
                margin = 0;
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (this.textPosition) {
                case TEXT_POSITION_TOP: {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    frontTextview.setLayoutParams(lp);
                    frontTextview.setGravity(gravity | Gravity.TOP);
                    frontTextview.setPadding(paddingLeft, -spaceAbove, paddingRight, 0);
                    break;
                }
                case TEXT_POSITION_MIDDLE: {
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    lp.setMargins(0, -margin, 0, 0);
                    frontTextview.setLayoutParams(lp);
                    frontTextview.setGravity(gravity | Gravity.CENTER_VERTICAL);
                    frontTextview.setPadding(paddingLeft, -spaceAbove, paddingRight, -spaceAbove);
                    break;
                }
                case TEXT_POSITION_BOTTOM: {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    frontTextview.setLayoutParams(lp);
                    frontTextview.setGravity(gravity | Gravity.BOTTOM);
                    frontTextview.setPadding(paddingLeft, 0, paddingRight, -spaceAbove);
                    break;
                }
            }
        } else {
            frontTextview.setVisibility(GONE);
        }
    }

    public void setTextAlign(int textAlignment) {
        this.textAlignment = textAlignment;
    }

    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setUseTextShadow(boolean useTextShadow) {
        this.useTextShadow = useTextShadow;
    }

    /**
     * Returns null for a null title. The image is stored by name: everything from the last slash
     * on is kept, slash included, so "/icons/a.png" becomes "/a.png", while a path whose only
     * slash is at index 0 stays whole.
     */
    public ButtonSnapShot snapshot() {
        String imageFileName = this.imageFilePath;
        if (!imageFileName.isEmpty()) {
            int nameIndex = this.imageFilePath.lastIndexOf("/");
            if (nameIndex > 0) {
                imageFileName = this.imageFilePath.substring(nameIndex);
            }
        }
        if (this.text == null) {
            return null;
        }
        return new ButtonSnapShot(this.text, this.textColor,
                this.textPosition, this.textAlignment, this.textSize,
                backgroundColor, this.backgroundEndColor, imageFileName,
                this.hasRoundedCorners, this.isIconStretched, this.isBackgroundTransparent, this.backgroundDirection);
    }

    /**
     * Clears stored state, text and image to defaults without touching layout params, span,
     * location, visibility or the animation layer; callers such as reset reapply those.
     */
    public void toDefault() {
        backgroundImageview.setImageDrawable(null);
        frontTextview.setGravity(Gravity.CENTER);
        frontTextview.setPadding(0, 0, 0, 0);
        frontTextview.setText("");
        this.text = "";
        this.fontFamily = "";
        this.backgroundColor = 0;
        this.backgroundEndColor = 0;
        this.backgroundDirection = 0;
        this.textColor = Color.WHITE;
        this.isIconStretched = false;
        this.isBackgroundTransparent = true;
        this.hasRoundedCorners = true;
        this.useTextShadow = true;
        this.textPosition = TEXT_POSITION_MIDDLE;
        this.textAlignment = TEXT_ALIGNMENT_CENTER;
        this.imageFilePath = "";
        this.marginIconVerticalTop = 1;
        this.textSize = -1;
        this.calculatedTextSize = 1;
        this.iconSize = 1;

        // Reset graphics upgrade
        this.graphicsUpgradeId = 0;
        this.graphicsUpgradeOptionId = 0;
        this.graphicsUpgradeData = null;
    }

    /**
     * Feeds a new image to the animation surface, creating the surface with the same setup as
     * createAnimationLayer if it is absent.
     */
    public void updateAnimationLayer(String imageFilePath) {
        if (this.animationView != null) {
            this.animationView.updateImage(imageFilePath);
        } else {
            this.animationView = new AnimationSurfaceView(this.context);
            this.animationView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.animationView.setWillNotDraw(false);
            this.animationView.setZOrderOnTop(true);
            this.animationView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            this.container.addView(this.animationView, 1);
            this.animationView.updateImage(imageFilePath);
        }
    }

    /**
     * Stores the total size and the page's single-cell size, then recalculates derived sizes;
     * after a resize, call it before setText and setImageFile.
     */
    public void updateButtonSizeInfo(int width, int height, PageInfo info) {
        this.buttonSizeInfo.setWidth(width);
        this.buttonSizeInfo.setHeight(height);
        this.buttonSizeInfo.setSingleSizeWidth(info.getButtonSizeHorizontalWithoutSpace());
        this.buttonSizeInfo.setSingleSizeHeight(info.getButtonSizeVerticalWithoutSpace());

        recalculateMargins();
    }

    /**
     * Prefixes the payload to form a PNG data URI and hands it straight to the image view,
     * bypassing setImageFile's layout, rounding and file checks.
     */
    public void updateImageFast(String base64Image) {
        String realBase64 = "data:image/png;base64,\n" + base64Image;
        Uri uri = Uri.parse(realBase64);
        backgroundImageview.setImageURI(uri);
    }
}
