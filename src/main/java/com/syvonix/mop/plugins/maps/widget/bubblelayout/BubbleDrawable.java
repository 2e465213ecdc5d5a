/*
 * Draws a speech-bubble shape: a rounded rectangle with a triangular arrow on one side, optionally
 * outlined by a border ring. The constructor builds the paths once from the given bounds. addArrow
 * picks the side from the arrow direction, and the matching add…Arrow method traces the outline
 * clockwise with corner arcs and arrow lines. With a border, the fill path is traced inset by the
 * stroke width and the border path at the full bounds. The fill area is then cut out of the border
 * so only a ring remains, and draw paints the ring and then the fill.
 */
package com.syvonix.mop.plugins.maps.widget.bubblelayout;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class BubbleDrawable extends Drawable {
  
  private final Path bubblePath = new Path();
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Outline points at x 0 and y 0 assume these bounds start at the origin, as BubbleLayout
   * supplies them. These points are the start point and the border tips of the left and top
   * arrows.
   */
  private final RectF bounds;
  private final float arrowWidth;
  private final float cornersRadius;
  private final float arrowHeight;
  /**
   * The distance from the left edge (top or bottom arrows) or from the top edge (left or right
   * arrows) to the start of the arrow's base.
   */
  private final float arrowOffset;
  private final float strokeWidth;
  /**
   * The border paint and path are created only when strokeWidth is positive. Otherwise they stay
   * null and draw skips them.
   */
  private Paint strokePaint;
  private Path strokePath;
  
  public BubbleDrawable(RectF bounds, float arrowWidth, float cornersRadius, float arrowHeight, float arrowOffset, float strokeWidth, int strokeColor, int bubbleColor, ArrowDirection arrowDirection) {
    this.bounds = bounds;
    this.arrowWidth = arrowWidth;
    this.cornersRadius = cornersRadius;
    this.arrowHeight = arrowHeight;
    this.arrowOffset = arrowOffset;
    this.strokeWidth = strokeWidth;
    
    fillPaint.setColor(bubbleColor);
    if (strokeWidth > 0) {
      strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      strokePaint.setColor(strokeColor);
      strokePath = new Path();
      // The fill is built first, inset by the stroke width, because the border path subtracts the
      // finished fill path after closing. Reversing these calls would subtract an empty path and
      // leave the border a solid shape instead of a ring.
      addArrow(arrowDirection, bubblePath, strokeWidth);
      addArrow(arrowDirection, strokePath, 0);
    } else {
      addArrow(arrowDirection, bubblePath, 0);
    }
  }
  
  /**
   * Directions that share a side get the same shape here; they differ only in the arrowOffset that
   * BubbleLayout computes. verticalOffset insets every edge of the outline, not only the vertical
   * ones.
   */
  private void addArrow(ArrowDirection arrowDirection, Path path, float verticalOffset) {
    switch (arrowDirection) {
      case BOTTOM:
      case BOTTOM_RIGHT:
      case BOTTOM_CENTER:
        addBottomArrow(bounds, path, verticalOffset);
        break;
      case LEFT_CENTER:
      case LEFT:
        addLeftArrow(bounds, path, verticalOffset);
        break;
      case TOP_RIGHT:
      case TOP_CENTER:
      case TOP:
        addTopArrow(bounds, path, verticalOffset);
        break;
      case RIGHT_CENTER:
      case RIGHT:
        addRightArrow(bounds, path, verticalOffset);
        break;
    }
  }
  
  private void addBottomArrow(RectF bounds, Path path, float verticalOffset) {
    if (path == strokePath && strokeWidth <= 0) {
      return;
    }
    float doubleCornerRadius = (cornersRadius * 2);
    
    // Edges of the rounded body, inset by the offset, and the inner limits of its corner arcs.
    float top = bounds.top + verticalOffset;
    // Each corner arc rectangle spans twice the radius. max stops its lower edge from rising above
    // the inset top when the inset exceeds 2·radius, so the rectangle never inverts. For example,
    // with radius 0 it has zero height and the corner comes out square.
    float cornerBottom = Math.max(bounds.top + doubleCornerRadius, top);
    // The bottom arrow takes arrowHeight off the body, so the rounded part ends above it.
    float bodyBottom = bounds.bottom - arrowHeight;
    float bottom = bodyBottom - verticalOffset;
    float cornerTop = Math.min(bodyBottom - doubleCornerRadius, bottom);
    float right = bounds.right - verticalOffset;
    float cornerLeft = Math.min(bounds.right - doubleCornerRadius, right);
    float left = bounds.left + verticalOffset;
    float cornerRight = Math.max(bounds.left + doubleCornerRadius, left);
    
    // Starting at x 0 on the top edge, the first arcTo adds a straight line to the arc's start,
    // which forms the top edge.
    path.moveTo(0, top);
    
    //top right corner
    path.arcTo(new RectF(cornerLeft, top, right, cornerBottom), 270f, 90f);
    
    //bottom right corner
    path.arcTo(new RectF(cornerLeft, cornerTop, right, bottom), 0, 90);
    
    // The arrow
    float arrowLeftX = bounds.left + arrowOffset;
    float halfArrowWidth = arrowWidth / 2;
    float arrowTipX = arrowLeftX + halfArrowWidth;
    
    // The border keeps the full-size triangle, with its base on the body's bottom edge and its tip
    // at the very bottom of the bounds.
    if (path == strokePath) {
      path.lineTo(arrowLeftX + arrowWidth, bottom);
      path.lineTo(arrowTipX, bounds.bottom);
      path.lineTo(bounds.left + arrowOffset, bottom);
    } else {
      // For the inset fill, angle is half the apex angle. Moving the base ends in by inset keeps
      // each slanted side parallel to the border's side and exactly verticalOffset away from it,
      // and the tip lies where the shortened base scaled by height over width reaches. Example:
      // width 16, height 8 and offset 2 give 45°, an inset of about 0.83, a base about 14.34 wide,
      // and a tip about 7.17 below the body's bottom.
      double angle = Math.atan(halfArrowWidth / arrowHeight);
      double inset = verticalOffset / Math.cos(angle) - Math.tan(angle) * verticalOffset;
      float arrowStartX = bounds.left + arrowOffset;
      float arrowLeftInsetX = (float) (arrowStartX + inset);
      float arrowRightInsetX = (float) (arrowStartX + arrowWidth - inset);
      path.lineTo(arrowRightInsetX, bottom);
      path.lineTo(arrowTipX, (arrowRightInsetX - arrowLeftInsetX) * arrowHeight / arrowWidth + bottom);
      path.lineTo(arrowLeftInsetX, bottom);
    }
    
    //bottom left corner
    path.arcTo(new RectF(left, cornerTop, cornerRight, bottom), 90f, 90f);
    
    // The top left corner.
    path.arcTo(new RectF(left, top, cornerRight, cornerBottom), 180f, 90f);
    path.close();
    
    // Keep only the border ring by removing the bubble's own area
    if (path == strokePath) {
      path.op(bubblePath, Path.Op.DIFFERENCE);
    }
  }
  
  /**
   * The same scheme turned sideways. arrowWidth is the arrow's horizontal depth and arrowHeight is
   * its base along the left edge, so the body starts arrowWidth in from the left and the arrow is
   * traced between the bottom-left and top-left corners.
   */
  private void addLeftArrow(RectF bounds, Path path, float verticalOffset) {
    if (path == strokePath && strokeWidth <= 0) {
      return;
    }
    float doubleCornerRadius = (cornersRadius * 2);
    
    // Edges of the rounded body, inset by the offset, and the inner limits of its corner arcs.
    float top = bounds.top + verticalOffset;
    float cornerBottom = Math.max(bounds.top + doubleCornerRadius, top);
    float bottom = bounds.bottom - verticalOffset;
    float cornerTop = Math.min(bounds.bottom - doubleCornerRadius, bottom);
    float right = bounds.right - verticalOffset;
    float cornerLeft = Math.min(bounds.right - doubleCornerRadius, right);
    float bodyLeft = bounds.left + arrowWidth;
    float left = bodyLeft + verticalOffset;
    float cornerRight = Math.max(bodyLeft + doubleCornerRadius, left);
    
    path.moveTo(0, top);
    
    // The top right corner of the rounded square.
    path.arcTo(new RectF(cornerLeft, top, right, cornerBottom), 270f, 90f);
    
    // The bottom right corner of the rounded square.
    path.arcTo(new RectF(cornerLeft, cornerTop, right, bottom), 0, 90);
    
    //bottom left corner
    path.arcTo(new RectF(left, cornerTop, cornerRight, bottom), 90, 90);
    
    // The arrow
    float arrowTopY = bounds.top + arrowOffset;
    float halfArrowHeight = arrowHeight / 2;
    float arrowTipY = arrowTopY + halfArrowHeight;
    
    if (path == strokePath) {
      // Border arrow: the base sits on the body's left edge and the tip at x 0, the left edge of
      // the bounds.
      path.lineTo(left, arrowTopY);
      path.lineTo(0, arrowTipY);
      path.lineTo(left, bounds.top + arrowOffset + arrowHeight);
    } else {
      // This is the bottom-case inset with the axes swapped. angle uses half the base height over
      // the depth, and the tip sits left of the body by the shortened base times width over
      // height.
      double angle = Math.atan(halfArrowHeight / arrowWidth);
      double inset = verticalOffset / Math.cos(angle) - Math.tan(angle) * verticalOffset;
      float arrowStartY = bounds.top + arrowOffset;
      float arrowTopInsetY = (float) (arrowStartY + inset);
      float arrowBottomInsetY = (float) (arrowStartY + arrowHeight - inset);
      path.lineTo(left, arrowBottomInsetY);
      path.lineTo(left - (arrowBottomInsetY - arrowTopInsetY) * arrowWidth / arrowHeight, arrowTipY);
      path.lineTo(left, arrowTopInsetY);
    }
    
    // The top left corner.
    path.arcTo(new RectF(left, top, cornerRight, cornerBottom), 180f, 90f);
    path.close();
    
    // Keep only the border ring by removing the bubble's own area
    if (path == strokePath) {
      path.op(bubblePath, Path.Op.DIFFERENCE);
    }
  }
  
  /**
   * The right arrow is traced between the top-right and bottom-right corners, and the body ends
   * arrowWidth short of the right edge. The border tip touches bounds.right.
   */
  private void addRightArrow(RectF bounds, Path path, float verticalOffset) {
    if (path == strokePath && strokeWidth <= 0) {
      return;
    }
    float doubleCornerRadius = (cornersRadius * 2);
    
    // Edges of the rounded body, inset by the offset, and the inner limits of its corner arcs.
    float top = bounds.top + verticalOffset;
    float cornerBottom = Math.max(bounds.top + doubleCornerRadius, top);
    float bottom = bounds.bottom - verticalOffset;
    float cornerTop = Math.min(bounds.bottom - doubleCornerRadius, bottom);
    float bodyRight = bounds.right - arrowWidth;
    float right = bodyRight - verticalOffset;
    float cornerLeft = Math.min(bodyRight - doubleCornerRadius, right);
    float left = bounds.left + verticalOffset;
    float cornerRight = Math.max(bounds.left + doubleCornerRadius, left);
    
    path.moveTo(0, top);
    
    // The top right corner of the rounded square.
    path.arcTo(new RectF(cornerLeft, top, right, cornerBottom), 270f, 90f);
    
    // The arrow.
    float arrowTopY = bounds.top + arrowOffset;
    float halfArrowHeight = arrowHeight / 2;
    float arrowTipY = arrowTopY + halfArrowHeight;
    
    if (path == strokePath) {
      path.lineTo(right, arrowTopY + arrowHeight);
      path.lineTo(bounds.right, arrowTipY);
      path.lineTo(right, bounds.top + arrowOffset);
    } else {
      double angle = Math.atan(halfArrowHeight / arrowWidth);
      double inset = verticalOffset / Math.cos(angle) - Math.tan(angle) * verticalOffset;
      float arrowStartY = bounds.top + arrowOffset;
      float arrowTopInsetY = (float) (arrowStartY + inset);
      float arrowBottomInsetY = (float) (arrowStartY + arrowHeight - inset);
      path.lineTo(right, arrowTopInsetY);
      path.lineTo((arrowBottomInsetY - arrowTopInsetY) * arrowWidth / arrowHeight + right, arrowTipY);
      path.lineTo(right, arrowBottomInsetY);
    }
    
    // The bottom right corner of the rounded square.
    path.arcTo(new RectF(cornerLeft, cornerTop, right, bottom), 0, 90);
    
    //bottom left corner
    path.arcTo(new RectF(left, cornerTop, cornerRight, bottom), 90, 90);
    
    // The top left corner.
    path.arcTo(new RectF(left, top, cornerRight, cornerBottom), 180f, 90f);
    path.close();
    
    // Keep only the border ring by removing the bubble's own area
    if (path == strokePath) {
      path.op(bubblePath, Path.Op.DIFFERENCE);
    }
  }
  
  /**
   * The top arrow lowers the body's top by arrowHeight. It is traced right after the start point,
   * so the outline runs from the arrow into the top-right corner.
   */
  private void addTopArrow(RectF bounds, Path path, float verticalOffset) {
    if (path == strokePath && strokeWidth <= 0) {
      return;
    }
    float doubleCornerRadius = (cornersRadius * 2);
    
    // Edges of the rounded body, inset by the offset, and the inner limits of its corner arcs.
    float top = bounds.top + verticalOffset + arrowHeight;
    float cornerBottom = Math.max(bounds.top + arrowHeight + doubleCornerRadius, top);
    float bottom = bounds.bottom - verticalOffset;
    float cornerTop = Math.min(bounds.bottom - doubleCornerRadius, bottom);
    float right = bounds.right - verticalOffset;
    float cornerLeft = Math.min(bounds.right - doubleCornerRadius, right);
    float left = bounds.left + verticalOffset;
    float cornerRight = Math.max(bounds.left + doubleCornerRadius, left);
    
    path.moveTo(0, top);
    
    // The arrow.
    float arrowLeftX = bounds.left + arrowOffset;
    float halfArrowWidth = arrowWidth / 2;
    float arrowTipX = arrowLeftX + halfArrowWidth;
    
    if (path == strokePath) {
      path.lineTo(arrowLeftX, top);
      // The border tip lies at y 0, the top of the bounds.
      path.lineTo(arrowTipX, 0);
      path.lineTo(bounds.left + arrowOffset + arrowWidth, top);
    } else {
      double angle = Math.atan(halfArrowWidth / arrowHeight);
      double inset = verticalOffset / Math.cos(angle) - Math.tan(angle) * verticalOffset;
      float arrowStartX = bounds.left + arrowOffset;
      float arrowLeftInsetX = (float) (arrowStartX + inset);
      float arrowRightInsetX = (float) (arrowStartX + arrowWidth - inset);
      path.lineTo(arrowLeftInsetX, top);
      path.lineTo(arrowTipX, top - (arrowRightInsetX - arrowLeftInsetX) * arrowHeight / arrowWidth);
      path.lineTo(arrowRightInsetX, top);
    }
    
    // The top right corner of the rounded square.
    path.arcTo(new RectF(cornerLeft, top, right, cornerBottom), 270f, 90f);
    
    // The bottom right corner of the rounded square.
    path.arcTo(new RectF(cornerLeft, cornerTop, right, bottom), 0, 90);
    
    //bottom left corner
    path.arcTo(new RectF(left, cornerTop, cornerRight, bottom), 90, 90);
    
    // The top left corner.
    path.arcTo(new RectF(left, top, cornerRight, cornerBottom), 180f, 90f);
    path.close();
    
    // Keep only the border ring by removing the bubble's own area
    if (path == strokePath) {
      path.op(bubblePath, Path.Op.DIFFERENCE);
    }
  }
  
  /**
   * The border ring is painted first and the fill on top. Because the ring excludes the fill area,
   * the two meet edge to edge.
   */
  @Override
  public void draw(Canvas canvas) {
    if (strokeWidth > 0) {
      canvas.drawPath(strokePath, strokePaint);
    }
    canvas.drawPath(bubblePath, fillPaint);
  }
  
  /**
   * Only the fill paint follows alpha and colour filters; the border paint keeps its own colour
   * and opacity.
   */
  @Override
  public void setAlpha(int alpha) {
    fillPaint.setAlpha(alpha);
  }
  
  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    fillPaint.setColorFilter(colorFilter);
  }
  
  @Override
  public int getOpacity() {
    // Always reports translucent, since the corners and the area beside the arrow stay
    // transparent.
    return PixelFormat.TRANSLUCENT;
  }
  
  @Override
  public int getIntrinsicHeight() {
    // The intrinsic size is the construction bounds truncated to whole pixels.
    return (int) bounds.height();
  }
  
  @Override
  public int getIntrinsicWidth() {
    return (int) bounds.width();
  }
  
  @Override
  protected void onBoundsChange(Rect bounds) {
    // The paths are not rebuilt here and keep the geometry from construction. BubbleLayout creates
    // a new drawable on each layout instead.
    super.onBoundsChange(bounds);
  }
}
