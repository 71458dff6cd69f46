package com.galteren.android.core.video.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.galteren.android.core.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>VUMeterView</code>
 * <p>
 * This view displays a set of unit bars of a graphic equalizer. The size of
 * these unit bars is taken from the dimension resources. Each unit bar has a corresponding color.
 * It also has minimum and maximum valid audio values where minimum corresponds
 * to all unit bars being empty and maximum corresponds to all unit bars
 * being filled.
 */
public class VUMeterView extends LinearLayout {
	
	private int barCount = MINIMUM_BAR_COUNT;
	private List<View> vuMeterUnitList;
	private List<UnitColor> colorList;
	private int minAudioValue;
	private int maxAudioValue;
	private int greenBarColor;
	private int yellowBarColor;
	private int redBarColor;
	private int emptyBarColor;
	private View view;
	
	private static final int ALPHA_VALUE_OPAQUE = 255;
	private static final int ALPHA_VALUE_TRANSPARENT = 0;
	/**
	 * Floor for the bar count: both constructors ignore requests at or below 3, so each of the
	 * three colours always gets at least one bar.
	 */
	private static final int MINIMUM_BAR_COUNT = 3;

	private enum UnitColor {GREEN, YELLOW, RED};

	public VUMeterView(Context context) {
		super(context);
	}

        /**
	 * Constructs a new instance of VUMeterView.
	 *
	 * @param context
	 * 					The Context the view is running in, through which it can
	 *          		access the current theme, resources, etc.
	 * @param vuMeterUnitBarCount
	 * 					The number of unit bars of this VUMeterView.
	 * @param minAudioValueInput
	 * 					The minimum valid audio value.
	 * @param maxAudioValueInput
	 * 					The maximum valid audio value.
	 * @param id
	 * 					The view ID to identify the VUMeterView instance.
	 */
	public VUMeterView(Context context, int vuMeterUnitBarCount, int minAudioValueInput, int maxAudioValueInput, int id) {
		super(context);
		vuMeterUnitList = new ArrayList<View>();
		colorList = new ArrayList<UnitColor>();
		if (vuMeterUnitBarCount > MINIMUM_BAR_COUNT) {
			this.barCount = vuMeterUnitBarCount;
		}
		this.minAudioValue = minAudioValueInput;
		this.maxAudioValue = maxAudioValueInput;
		setId(id);
		setUI(context);
	}

	public VUMeterView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		vuMeterUnitList = new ArrayList<View>();
		colorList = new ArrayList<UnitColor>();
		TypedArray attributes = context.getTheme().obtainStyledAttributes(
				attributeSet,
				R.styleable.VUMeterView,
				0, 0);

		try {
			// Attribute indices: 0 = bar count, 1 = maximum audio value, 2 = minimum audio value
			int numberOfUnitBars = attributes.getInteger(0, MINIMUM_BAR_COUNT);
			if (numberOfUnitBars > MINIMUM_BAR_COUNT) {
				this.barCount = numberOfUnitBars;
			}
			// Both values default to 0 when the attributes are absent; min and max must differ
			// before update() runs, or the division in normalize throws.
			this.minAudioValue = attributes.getInteger(2, 0);
			this.maxAudioValue = attributes.getInteger(1, 0);
		} finally {
			attributes.recycle();
		}

		setUI(context);
	}

	/**
	 * Needs an Activity context: units are inflated through the Activity's inflater, and new ids
	 * are checked against the Activity's views.
	 */
	private void setUI(Context context) {
		greenBarColor = context.getResources().getColor(R.color.green_bar);
		yellowBarColor = context.getResources().getColor(R.color.yellow_bar);
		redBarColor = context.getResources().getColor(R.color.red_bar);
                emptyBarColor = context.getResources().getColor(R.color.gray_bar);
		LayoutParams params;

		for (int i = 0; i < barCount; i++) {
			params = new LayoutParams(getDimensionInInt(R.dimen.ec_vu_meter_unit_width), getDimensionInInt(R.dimen.ec_vu_meter_unit_height));
			params.leftMargin = getDimensionInInt(R.dimen.ec_vu_meter_unit_spacing);
			params.rightMargin = getDimensionInInt(R.dimen.ec_vu_meter_unit_spacing);
			params.topMargin = getDimensionInInt(R.dimen.ec_vu_meter_unit_spacing);
			params.bottomMargin = getDimensionInInt(R.dimen.ec_vu_meter_unit_spacing);
		// Inflated with no parent, so the unit layout's own root layout attributes are ignored;
		// size and margins come from params. The unit's background must be a GradientDrawable,
		// because setUnitBackground casts to it.
		view = ((Activity) context).getLayoutInflater().inflate(R.layout.ec_vu_meter_unit, null, false);
                        view.setId(findUnusedId(getId(), (Activity) context));

			vuMeterUnitList.add(view);
			addView(view, params);
		}

		// Runs after the bars exist. colorList ends with exactly barCount entries, greens first,
		// then yellows, then reds, and getColor indexes it by bar position.
		assignColors();
	}

	/**
	 * Computes how many colors will be assigned to each category.
	 * and saves the number of categories to each color's list
	 */
	private void assignColors() {
		// Each colour starts with one bar, and the other barCount - 3 are shared out roughly
		// 60/30/10. Example with 10 bars: 7 spare; green takes ceil(6) - 1 = 5, giving 6 bars with
		// 2 left; yellow takes ceil(3) - 1 = 2, giving 3 bars with 0 left; red keeps only its base
		// bar.
		int nonAssignedColorTotal = barCount - MINIMUM_BAR_COUNT;
		nonAssignedColorTotal = computeAndSaveColorCount(nonAssignedColorTotal, UnitColor.GREEN, 0.6f);
		nonAssignedColorTotal = computeAndSaveColorCount(nonAssignedColorTotal, UnitColor.YELLOW, 0.3f);
		computeAndSaveColorCount(nonAssignedColorTotal, UnitColor.RED, 0.1f);
	}

	/**
	 *	Computes how many colors are assigned to specific color.
	 *	@param nonAssignedColorTotal
	 *    total number of colors that do not have colors assigned yet.
	 *	@param color
	 *	  current specific color whose color count is going to be set.
	 *	@param percentage
	 *	  percentage of color count with respect to all overall colors.
	 *	@return number of color colors that do not have have colors assigned yet.
	 */
	private int computeAndSaveColorCount(int nonAssignedColorTotal, UnitColor color, float percentage) {
		// MINIMUM_BAR_COUNT / 3 is the one guaranteed bar per colour.
		int colorCount = MINIMUM_BAR_COUNT / 3;
		// Once nothing is left, later colours keep only their single base bar.
		if (nonAssignedColorTotal > 0) {
			int extraBars = (int) Math.ceil(barCount * percentage) - (MINIMUM_BAR_COUNT / 3);
			// The cap keeps the total at barCount. With 4 bars, green asks for ceil(2.4) - 1 = 2
			// but gets the 1 that is left.
			if (extraBars > nonAssignedColorTotal) {
				extraBars = nonAssignedColorTotal;
			}
			colorCount += extraBars;
			nonAssignedColorTotal -= (colorCount - (MINIMUM_BAR_COUNT / 3));
		}
		addToColorList(color, colorCount);
		return nonAssignedColorTotal;
	}

	private void addToColorList(UnitColor color, int colorCount) {
		while (colorCount > 0) {
			colorList.add(color);
			colorCount--;
		}
	}

	/**
	 * Updates the displayed audio value of the VU Meter.
	 *	@param audioValue
	 *	  current valid audio value of the VU Meter.
	 */
	public void update(int audioValue) {
		// Clamping to [minAudioValue, maxAudioValue] keeps the normalised level within
		// 0..barCount.
		if (audioValue < minAudioValue) {
			audioValue = minAudioValue;
		}
		int validAudioValue = audioValue > maxAudioValue ? maxAudioValue : audioValue;
		// Rounded to two significant digits, half up. With min 0, max 100, 5 bars and input 47,
		// 235/100 = 2.35 becomes 2.4: two full bars and a partial third.
		float normalizedNumber = normalize(validAudioValue, minAudioValue, maxAudioValue, 0, barCount);
		int fullBarCount = (int) normalizedNumber;
		// The fraction becomes a percentage: 2.4 gives 40. normalize maps 40 to 102 and rounds it
		// to two digits, so the alpha is 100 of 255.
		int alphaPercentage = (int)(new BigDecimal(normalizedNumber % 1).floatValue() * 100);
		int alphaValue = (int) normalize(alphaPercentage, 0, 100, ALPHA_VALUE_TRANSPARENT, ALPHA_VALUE_OPAQUE);

		for (int i = 0; i < barCount; i++) {
			view = vuMeterUnitList.get(i);
			// Same as i < fullBarCount. Bars below the level take their own colour, and the rest
			// turn empty.
			if (fullBarCount - 1 >= i) {
                             setUnitBackground(view, getColor(i));
			} else {
                             setUnitBackground(view, emptyBarColor);
			}
		}

		// Only a nonzero fraction gets here, so fullBarCount is below barCount and is a valid
		// index. At the maximum the fraction is 0 and this block is skipped.
		if (alphaValue != ALPHA_VALUE_TRANSPARENT) {
			int alphaBarColor = getColor(fullBarCount);
			// Blends the partial bar's colour over grey in the ratio alphaValue/255.
			alphaBarColor = combineColors(alphaBarColor, emptyBarColor, alphaValue);
			view = vuMeterUnitList.get(fullBarCount);
			setUnitBackground(view, Color.rgb(Color.red(alphaBarColor), Color.green(alphaBarColor), Color.blue(alphaBarColor)));
		}
		invalidate();
	}

	/**
	 * Clears the VU meter, setting all units to the empty color.
	 */
	public void clear() {
		// vuMeterUnitList stays null when the view is built with the context-only constructor.
		if (vuMeterUnitList != null && !vuMeterUnitList.isEmpty()) {
			Iterator<View> iterator = vuMeterUnitList.iterator();
			View current;
			while (iterator.hasNext()) {
				current = iterator.next();
                                setUnitBackground(current, emptyBarColor);
			}
                }
	}

        /**
         * Sets the background color of each VU Meter unit.
         *
         * @param unit the VU Meter unit to set background color
         * @param backgroundColor the background color of the VU Meter unit
         */
        private void setUnitBackground(View unit, int backgroundColor) {
            // mutate: the units share one drawable state, which would give every unit the last colour
            ((GradientDrawable) unit.getBackground().mutate()).setColor(backgroundColor);
        }

        /**
         * Combines two colors through linear interpolation.
         *
         * @param topColor the color on top
         * @param bottomColor the color at the back
         * @param value the alpha value to combine with ranging compatible with alpha value of a color
         * @return the combined two colors
         */
        private int combineColors(int topColor, int bottomColor, int value) {
            // factor runs from 0 to 1: 0 gives bottomColor and 1 gives topColor. A value of 100
            // mixes in about 39% of the top colour.
            float factor = (float) value / ALPHA_VALUE_OPAQUE;
            int red = (int) ((Color.red(bottomColor) * (1 - factor)) + (Color.red(topColor) * factor));
            int green = (int) ((Color.green(bottomColor) * (1 - factor)) + (Color.green(topColor) * factor));
            int blue = (int) ((Color.blue(bottomColor) * (1 - factor)) + (Color.blue(topColor) * factor));
            return Color.rgb(red, green, blue);
        }

        /**
         * Gets the color of the current VU Meter unit.
         *
         * @param unitIndex the unit index whose color will be set
         * @return the color of the current VU Meter unit
         */
        private int getColor(int unitIndex) {
            int color;
            // unitIndex must be below colorList.size(), which equals the bar count built in setUI.
            switch (colorList.get(unitIndex)) {
                case GREEN: color = greenBarColor; break;
                case YELLOW: color = yellowBarColor; break;
                case RED: color = redBarColor; break;
                default: color = greenBarColor;
            }
            return color;
	}

	/**
	 * Maps a number from the range [oldMin, oldMax] to the range [newMin, newMax],
	 * rounded to two significant digits.
	 */
	private float normalize(int unNormalizedNumber, int oldMin, int oldMax, int newMin, int newMax) {
		BigDecimal dividend = new BigDecimal((unNormalizedNumber - oldMin) * (newMax - newMin));
		// oldMax must differ from oldMin; a zero divisor makes BigDecimal.divide throw
		// ArithmeticException.
		BigDecimal divisor = new BigDecimal(oldMax - oldMin);
		// Precision counts significant digits, not decimal places: 102 becomes 100, and 2.35
		// becomes 2.4.
		MathContext mathContext = new MathContext(2, RoundingMode.HALF_UP);
		return dividend.divide(divisor, mathContext).floatValue() + newMin;
	}

	/**
	 * Gets the number of bar levels in VU Meter.
	 *
	 * @return the currently set bar count of VU Meter
	 */
	public int getBarCount() {
		return barCount;
	}

	/**
	 * Sets the number of unit bars in the VU Meter.
	 *
	 * @param unitBarCount the number of unit bars in the VU Meter
	 */
	public void setBarCount(int unitBarCount) {
		this.barCount = unitBarCount;
		// The units and their colours are built again for the new count.
		removeAllViews();
		vuMeterUnitList.clear();
		colorList.clear();
		setUI(getContext());
	}

	/**
	 * Gets the minimum audio value of the VU Meter.
	 *
	 * @return minimum audio value
	 */
	public int getMinAudioValue() {
		return minAudioValue;
	}

	/**
	 * Sets the minimum input audio value of the VU Meter.
	 *
	 * @param minimumAudioValue the minimum input audio value of the VU Meter.
	 */
	public void setMinAudioValue(int minimumAudioValue) {
		this.minAudioValue = minimumAudioValue;
	}

	/**
	 * Gets the maximum audio value of the VU Meter.
	 *
	 * @return maximum audio value
	 */
	public int getMaxAudioValue() {
		return maxAudioValue;
	}

	/**
	 * Sets the maximum input audio value of the VU Meter.
	 *
	 * @param maximumAudioValue the maximum input audio value of the VU Meter.
	 */
	public void setMaxAudioValue(int maximumAudioValue) {
		this.maxAudioValue = maximumAudioValue;
	}

	/**
	 *	Utility method to call <code>Resources.getDimension(int) </code> and then just cast to int.
	 */
	private int getDimensionInInt(int dimenId) {
		return (int) getResources().getDimension(dimenId);
	}

    /**
     * Returns the first id above 1000 that no view in the Activity holds and that differs from
     * viewId.
     */
    private int findUnusedId(int viewId, Activity activity) {
        int newId = 1000;
        // The units already added are not in the Activity's tree yet, so they are checked here.
        while (activity.findViewById(++newId) != null || findViewById(newId) != null || viewId == newId);
        return newId;
    }

        @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The bars are reset to empty each time the view becomes visible.
        if (visibility == View.VISIBLE) {
            clear();
        }
    }

}
