package rils.apps.touchportal.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view whose height leaves out font padding, with the glyphs moved up to match.
 */
class PaddinglessTextView(context: Context, attributeSet: AttributeSet) : AppCompatTextView(context, attributeSet) {
    private var mAdditionalPadding: Int

    override fun onDraw(canvas: Canvas) {
        // Moves the text up by a sixth of the measured padding: 12px of padding moves it up 2px.
        canvas.translate(0f, -mAdditionalPadding / 6f)
        super.onDraw(canvas)
    }

    init {
        setIncludeFontPadding(false)
        mAdditionalPadding = 0
    }

    /**
     * Measures a one-line probe at the same text size and treats any height beyond the text size
     * as padding. Example: size 60px and probe height 70px give 10. A result of 0 or less keeps
     * the previous value.
     */
    private fun getAdditionalPadding(): Int {
        //apply font size to textView before measuring height
        val textSize: Float = getTextSize()

        //create textView
        val textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.setLines(1)
        // A spec of 0 is UNSPECIFIED, so the probe takes its natural height.
        textView.measure(0,0)
        val additional = textView.getMeasuredHeight() - textSize
        if (additional > 0) {
            mAdditionalPadding = additional.toInt()
        }
        return mAdditionalPadding
    }

    //through this method we can get exact height of rendered text in advance
    private fun measureHeight(text: String, widthMeasureSpec: Int): Int {
        val textSize: Float = getTextSize()
        val textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The probe wraps as this view does: same typeface, line spacing and side padding.
        textView.setTypeface(getTypeface())
        textView.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
        textView.setPadding(getPaddingLeft(), 0, getPaddingRight(), 0)
        textView.setText(text)
        textView.measure(widthMeasureSpec, 0)
        return textView.getMeasuredHeight()
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //text height is exactly fontsize + additional padding
        getAdditionalPadding()
        var heightMeasure = heightMeasureSpec
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        //don't do any work if height is fixed by parent
        if (modeHeight != MeasureSpec.EXACTLY) {
            // The probe copies the text size, typeface, line spacing, side padding and the text,
            // wrapped at this view's width spec. Example: probe 80px, padding 10, and top and
            // bottom padding of 4 each give 78. An at-most limit of the parent still holds.
            val heightText = measureHeight(getText().toString(), widthMeasureSpec) -
                    mAdditionalPadding
            val h = heightText + getPaddingTop() + getPaddingBottom()
            heightMeasure = MeasureSpec.makeMeasureSpec(if (modeHeight == MeasureSpec.AT_MOST) minOf(h, MeasureSpec.getSize(heightMeasureSpec)) else h,
                    MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightMeasure)
    }
}
