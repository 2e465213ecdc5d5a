/*
 * A frame layout that paints a bubble behind its children. Shape settings come from XML attributes
 * with defaults. Extra padding keeps the arrow and border clear of the content: each setter that
 * affects padding removes the padding for the old values, stores the new value, then adds the
 * padding back. On every layout a new drawable is built for the view's full size, with the arrow
 * offset worked out from the direction.
 */
package com.syvonix.mop.plugins.maps.widget.bubblelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.syvonix.mop.plugins.maps.R;

public class BubbleLayout extends FrameLayout {
  
  private BubbleDrawable bubbleDrawable;
  private float arrowWidth;
  private float arrowHeight;
  private float cornersRadius;
  private float arrowPosition;
  private int bubbleColor;
  private float strokeWidth;
  private int strokeColor;
  private ArrowDirection arrowDirection;
  
  /**
   * This field is static and mutable. It is the stroke width for layouts created afterwards whose
   * XML sets none, and its initial -1 means no border.
   */
  public static float defaultStrokeWidth = -1;
  
  public BubbleLayout(Context context) {
    this(context, null, 0);
  }
  
  public BubbleLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Defaults when an attribute is missing: 8dp arrow width and height, square corners, an arrow
    // position of 12dp, a white fill, a gray border, and the LEFT direction's value.
    TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FinMopPluginsBubbleLayout);
    arrowWidth = array.getDimension(R.styleable.FinMopPluginsBubbleLayout_bl_arrowWidth, dpToPx(8, context));
    arrowHeight = array.getDimension(R.styleable.FinMopPluginsBubbleLayout_bl_arrowHeight, dpToPx(8, context));
    cornersRadius = array.getDimension(R.styleable.FinMopPluginsBubbleLayout_bl_cornersRadius, 0);
    arrowPosition = array.getDimension(R.styleable.FinMopPluginsBubbleLayout_bl_arrowPosition, dpToPx(12, context));
    bubbleColor = array.getColor(R.styleable.FinMopPluginsBubbleLayout_bl_bubbleColor, Color.WHITE);
    strokeWidth = array.getDimension(R.styleable.FinMopPluginsBubbleLayout_bl_strokeWidth, defaultStrokeWidth);
    strokeColor = array.getColor(R.styleable.FinMopPluginsBubbleLayout_bl_strokeColor, Color.GRAY);
    arrowDirection = ArrowDirection.fromInt(array.getInt(R.styleable.FinMopPluginsBubbleLayout_bl_arrowDirection, ArrowDirection.LEFT.getValue()));
    array.recycle();
    
    // Runs after the attributes are read, so any padding from XML grows by the arrow and border
    // sizes.
    addArrowPadding();
  }
  
  // Removes the padding that was added for the arrow and the stroke.
  private void removeArrowPadding() {
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();
    
    // This switch must mirror addArrowPadding case by case, using the values currently stored, so
    // that removal takes back what was added.
    switch (arrowDirection) {
      case LEFT:
      case LEFT_CENTER:
        // Padding is an int, so the compound assignment narrows the float result and drops any
        // fraction.
        paddingLeft -= arrowWidth;
        break;
      case TOP_RIGHT:
      case TOP_CENTER:
      case TOP:
        paddingTop -= arrowHeight;
        break;
      case RIGHT:
      case RIGHT_CENTER:
        paddingRight -= arrowWidth;
        break;
      case BOTTOM:
      case BOTTOM_CENTER:
      case BOTTOM_RIGHT:
        paddingBottom -= arrowHeight;
        break;
    }
    if (strokeWidth > 0) {
      paddingLeft -= strokeWidth;
      paddingRight -= strokeWidth;
      paddingTop -= strokeWidth;
      paddingBottom -= strokeWidth;
    }
    
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
  }
  
  // Adds padding for the arrow and the stroke so the content stays inside the bubble.
  private void addArrowPadding() {
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();
    
    switch (arrowDirection) {
      case LEFT:
      case LEFT_CENTER:
        paddingLeft += arrowWidth;
        break;
      case TOP_RIGHT:
      case TOP_CENTER:
      case TOP:
        paddingTop += arrowHeight;
        break;
      case RIGHT:
      case RIGHT_CENTER:
        paddingRight += arrowWidth;
        break;
      case BOTTOM:
      case BOTTOM_CENTER:
      case BOTTOM_RIGHT:
        paddingBottom += arrowHeight;
        break;
    }
    if (strokeWidth > 0) {
      paddingLeft += strokeWidth;
      paddingRight += strokeWidth;
      paddingTop += strokeWidth;
      paddingBottom += strokeWidth;
    }
    
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
  }
  
  /**
   * @param width the width of the arrow in pixels
   */
  public BubbleLayout setArrowWidth(float width) {
    // Order matters: the padding for the old width is taken off before the new width is stored and
    // added.
    removeArrowPadding();
    arrowWidth = width;
    addArrowPadding();
    return this;
  }
  
  /**
   * @param height the height of the arrow in pixels
   */
  public BubbleLayout setArrowHeight(float height) {
    removeArrowPadding();
    arrowHeight = height;
    addArrowPadding();
    return this;
  }
  
  /**
   * @param radius the radius of the bubble's corners in pixels
   */
  public BubbleLayout setCornersRadius(float radius) {
    cornersRadius = radius;
    // Corner radius and colours need no padding change. requestLayout leads to onLayout, which
    // rebuilds the drawable with the new values.
    requestLayout();
    return this;
  }
  
  /**
   * @param width the width of the bubble's border in pixels
   */
  public BubbleLayout setStrokeWidth(float width) {
    removeArrowPadding();
    strokeWidth = width;
    addArrowPadding();
    return this;
  }
  
  /**
   * @param color the color of the bubble's background
   */
  public BubbleLayout setBubbleColor(int color) {
    bubbleColor = color;
    requestLayout();
    return this;
  }
  
  /**
   * @param color the color of the bubble's border
   */
  public BubbleLayout setStrokeColor(int color) {
    strokeColor = color;
    requestLayout();
    return this;
  }
  
  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The drawable is null until the first layout. It is painted before super.dispatchDraw, so
    // children appear on top.
    if (bubbleDrawable != null) {
      bubbleDrawable.draw(canvas);
    }
    super.dispatchDraw(canvas);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Uses local coordinates from 0,0 to the view's size, which matches the start points at x 0
    // and y 0 in the drawable.
    updateDrawable(0, getWidth(), 0, getHeight());
  }
  
  private void updateDrawable(int startLeft, int width, int startTop, int height) {
    // Returns early for a size smaller than its start, which would give an inverted rectangle.
    if (width < startLeft || height < startTop) {
      return;
    }
    
    RectF rectF = new RectF(startLeft, startTop, width, height);
    // LEFT, RIGHT, TOP and BOTTOM use arrowPosition directly as the distance from the top or left
    // edge.
    float arrowOffset = arrowPosition;
    
    switch (arrowDirection) {
      case LEFT_CENTER:
      case RIGHT_CENTER:
        // A centred arrow uses half the length minus half the arrow. For example, height 100 and
        // arrowHeight 8 give offset 46, so the arrow spans 46 to 54.
        arrowOffset = (height - startTop) / 2f - arrowHeight / 2f;
        break;
      case TOP_CENTER:
      case BOTTOM_CENTER:
        arrowOffset = (width - startLeft) / 2f - arrowWidth / 2f;
        break;
      case BOTTOM_RIGHT:
      case TOP_RIGHT:
        // Measured from the right: width 200, arrowPosition 12 and arrowWidth 8 give 184. The
        // arrow then spans 184 to 192, and its centre lies 12 from the right edge.
        arrowOffset = width - arrowPosition - arrowWidth / 2f;
        break;
    }
    
    // A fresh drawable is needed each time, because BubbleDrawable fixes its paths in its
    // constructor.
    bubbleDrawable = new BubbleDrawable(rectF, arrowWidth, cornersRadius, arrowHeight, arrowOffset, strokeWidth, strokeColor, bubbleColor, arrowDirection);
  }
  
  public ArrowDirection getArrowDirection() {
    return arrowDirection;
  }
  
  public float getArrowHeight() {
    return arrowHeight;
  }
  
  public float getArrowPosition() {
    return arrowPosition;
  }
  
  public float getArrowWidth() {
    return arrowWidth;
  }
  
  public int getBubbleColor() {
    return bubbleColor;
  }
  
  public float getCornersRadius() {
    return cornersRadius;
  }
  
  public int getStrokeColor() {
    return strokeColor;
  }
  
  public float getStrokeWidth() {
    return strokeWidth;
  }
  
  static float dpToPx(float dp, Context context) {
    // Scales by the screen density over the 160 dpi baseline; for example, 8dp at 480 dpi is 24px.
    return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
  }
}
