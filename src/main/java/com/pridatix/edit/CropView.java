/*
 * Draws an adjustable crop rectangle over an image area and turns touch drags into changes of that
 * rectangle. draw fits imgRect, the image at imgAspect, inside the view shrunk by scale, seeds
 * cropRect from it, masks everything outside the crop and draws its outline and corner circles.
 * onTouchEvent picks a drag mode on touch down, and updateCropDrag rebuilds cropRect from the
 * rectangle saved at that moment while keeping it inside imgRect. Crops are also kept as fractions
 * of imgRect, so they survive a change of view size. Nothing is drawn until setImgAspect gives a
 * positive aspect, and a render host must be set before the first draw.
 */
package com.pridatix.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pridatix.phed.R;

public class CropView extends View {

	/**
	 * Shared engine instance, told the crop view style and scale whenever the layout changes.
	 */
	Edit engine;
	Paint paint;

	/**
	 * Image area in view pixels, centred and fitted to imgAspect; cropRect is kept inside it.
	 */
	RectF imgRect;
	/**
	 * Crop in view pixels; an empty value makes the next draw rebuild it from imgRect.
	 */
	RectF cropRect;
	/**
	 * Scratch holder for the crop as fractions of imgRect while the view size changes.
	 */
	RectF normRect;
	RectF fullRect;
	/**
	 * Image width over height; at zero or below, draw paints nothing.
	 */
	float imgAspect;

	/**
	 * Width over height that the crop must keep, or 0 for a free crop.
	 */
	float cropAspect;
	/**
	 * Width over height of the last drawn frame; 0 forces the next draw to lay everything out
	 * again.
	 */
	float viewAspect;

	float minEdge;
	/**
	 * Touch radius around each crop edge; twice this is the smallest crop side a drag may leave.
	 */
	float tolerance;
	float strokeWidth;
	int	  lineColor;
	int   maskColor;

	// Drag flags: 1 left edge, 2 right edge, 4 top edge, 8 bottom edge, 0x10 whole rect
	int dragMode;

	/**
	 * Set only on touch down, so each move's delta is measured from where the drag began.
	 */
	PointF lastTouch;
	/**
	 * Crop at touch down; every move is applied to this, not to the current crop, so small steps
	 * don't add up rounding.
	 */
	RectF  touchStartCrop;

	EditHost renderControl;

	/**
	 * Four hit-area squares around the crop corners, rebuilt each draw and drawn as circles.
	 */
	RectF[] cornerRects;
	/**
	 * Four line segments of four floats each, the crop outline passed to drawLines.
	 */
	float[] linePoints;
	float scale;

	public CropView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initialize(context);
	}

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {

		scale = 1.0f;

		paint = new Paint();
		imgRect = new RectF();
		cropRect = new RectF();
		normRect = new RectF();
		fullRect = new RectF();
		linePoints = new float[16];

		cornerRects = new RectF[4];
		for (int i = 0; i < 4; ++i)
			cornerRects[i] = new RectF();

		lastTouch = new PointF(0, 0);
		touchStartCrop = new RectF();

		engine = Edit.get(null);
		minEdge = context.getResources().getDimension(R.dimen.fui_default_dim);
		tolerance = context.getResources().getDimension(R.dimen.crop_tolerance);
		strokeWidth = context.getResources().getDimension(R.dimen.crop_stroke);
		lineColor = ContextCompat.getColor(context, R.color.crop_line);
		maskColor = ContextCompat.getColor(context, R.color.crop_mask);

		paint.setColor(lineColor);
		paint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Works out scale, the fraction of the long view side the image may fill, so there is room
	 * around it for grabbing the crop edges. The margin is tolerance plus whatever gap beyond the
	 * fitted image falls short of minEdge; with a margin of 60 on a long side of 2000, scale is
	 * 1880 / 2000 = 0.94.
	 */
	private void updateScale(float width, float height) {

		RectF view = new RectF(0, 0, width, height);
		RectF bounds = new RectF(view);

		fitAspect(bounds, imgAspect);

		// Keep at least minEdge of space beyond the fitted image along the long side
		float gap = (width >= height)
				? view.right - bounds.right
				: view.bottom - bounds.bottom;
		float margin = tolerance;
		if (gap < minEdge)
			margin += minEdge - gap;
		float imgSize = Math.max(width, height);

		scale = (imgSize - 2 * margin) / imgSize;
		engine.setView(Edit.VIEW_STYLE_CROP, scale);
		renderControl.requestRender(false);
	}

	void applyNormalizedCrop(RectF norm) {

		RectF abs = cropRect;
		abs.set(imgRect);

		if (norm.isEmpty())
			return;

		abs.left   = imgRect.left + norm.left * imgRect.width();
		abs.top    = imgRect.top  + norm.top * imgRect.height();
		abs.right  = abs.left + norm.width() * imgRect.width();
		abs.bottom = abs.top + norm.height() * imgRect.height();
	}

	/**
	 * Shrinks rect in place to the largest centred rectangle of the given aspect; e.g. a 1000x500
	 * rect at aspect 1 becomes 500.5 wide, starting 249.75 from the left, the 0.5 added to the
	 * computed side.
	 */
	void fitAspect(RectF rect, float aspect) {

		float left   = rect.left;
		float top    = rect.top;
		float width  = rect.width();
		float height = rect.height();

		if (aspect >= width / height) {
			height = 0.5f + width / aspect;
		} else {
			width = 0.5f + height * aspect;
		}

		left += (rect.width() - width) / 2;
		top  += (rect.height() - height) / 2;

		rect.set(left, top, left + width, top + height);
	}

	void fillLinePoints(RectF rect, float[] points) {

		points[0]  = rect.left;
		points[1]  = rect.top;
		points[2]  = rect.right;
		points[3]  = rect.top;
		points[4]  = rect.right;
		points[5]  = rect.top;
		points[6]  = rect.right;
		points[7]  = rect.bottom;
		points[8]  = rect.right;
		points[9]  = rect.bottom;
		points[10] = rect.left;
		points[11] = rect.bottom;
		points[12] = rect.left;
		points[13] = rect.bottom;
		points[14] = rect.left;
		points[15] = rect.top;
	}

	/**
	 * Each corner starts as a zero-size point and the negative inset grows it into a square of
	 * side tolerance centred on that corner.
	 */
	void updateCornerRects(RectF crop, RectF[] corners) {

		corners[0].set(crop.left,  crop.top, crop.left,  crop.top);
		corners[1].set(crop.left,  crop.bottom, crop.left,  crop.bottom);
		corners[2].set(crop.right, crop.top, crop.right,  crop.top);
		corners[3].set(crop.right, crop.bottom, crop.right, crop.bottom);

		for (RectF corner : corners)
			corner.inset(-tolerance / 2, -tolerance / 2);
	}

	@SuppressLint("NewApi")
	@Override
	public void draw(Canvas canvas)   {

		super.draw(canvas);

		if (imgAspect <= 0)
			return;

		float width  = getWidth();
		float height = getHeight();

		if (height <= 0)
			return;

		// True on the first draw, after setCropVisible(true), or when the view's shape has
		// changed.
		boolean orientation = viewAspect != width / height;

		if (orientation) {
			updateScale(width, height);
		}

		if (imgRect.isEmpty() || orientation) {

			if (orientation) {
				// The crop must be turned into fractions before imgRect is rebuilt, since the
				// conversion uses the old image area.
				normalizeCrop(normRect);
			}

			float left = width * scale;
			float top  = height * scale;

			left = (width - left) / 2;
			top  = (height - top) / 2;

			imgRect.set(left, top, left + width * scale, top + height * scale);
			fitAspect(imgRect, imgAspect);

			if (orientation) {
				// With an empty normRect this resets the crop to the whole image.
				applyNormalizedCrop(normRect);
			}
		}

		if (cropRect.isEmpty()) {
			cropRect.set(imgRect);
			// A fixed aspect starts as the largest centred crop of that aspect inside the image.
			if (cropAspect != 0)
				fitAspect(cropRect, cropAspect);
		}

		// From API 26 the area outside the crop is clipped with clipOutRect; older levels clip
		// with DIFFERENCE and then REPLACE the clip with the whole view so the outline is not
		// clipped away.
		if (Build.VERSION.SDK_INT >= 26) {
			canvas.save();
			canvas.clipOutRect(cropRect);
			canvas.drawColor(maskColor);
			canvas.restore();
		} else {
			canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
			canvas.drawColor(maskColor);
			fullRect.set(0, 0, width, height);
			canvas.clipRect(fullRect, Region.Op.REPLACE);
		}

		fillLinePoints(cropRect, linePoints);
		canvas.drawLines(linePoints, paint);

		updateCornerRects(cropRect, cornerRects);

		for (RectF corner : cornerRects)
			canvas.drawOval(corner, paint);

		viewAspect = width / height;
	}

	/**
	 * dx and dy are offsets from the touch-down point and are applied to touchStartCrop. Moving
	 * the whole rect shifts it back inside imgRect; free edges are clamped to the image and to a
	 * side of at least twice tolerance; a fixed aspect resizes from a dragged corner.
	 */
	void updateCropDrag(float dx, float dy) {

		// Local minimum side, hiding the field of the same name.
		float minEdge = tolerance * 2;

		if ((dragMode & 0x10) != 0) {

			cropRect.set(touchStartCrop);
			cropRect.offset(dx, dy);

			if (!imgRect.contains(cropRect)) {

				float left = 0, top = 0;

				if (cropRect.left < imgRect.left) {
					left = imgRect.left - cropRect.left;
				} else if (cropRect.right > imgRect.right) {
					left = imgRect.right - cropRect.right;
				}

				if (cropRect.top < imgRect.top) {
					top = imgRect.top - cropRect.top;
				} else if (cropRect.bottom > imgRect.bottom) {
					top = imgRect.bottom - cropRect.bottom;
				}

				cropRect.offset(left, top);
			}

		} else if (cropAspect == 0) {

			if ((dragMode & 1) != 0) {
				cropRect.left = ImageUtils.clamp(touchStartCrop.left + dx,
						imgRect.left, touchStartCrop.right - minEdge);
			} else if ((dragMode & 2) != 0) {
				cropRect.right = ImageUtils.clamp(touchStartCrop.right + dx,
						touchStartCrop.left + minEdge, imgRect.right);
			}

			if ((dragMode & 4) != 0) {
				cropRect.top = ImageUtils.clamp(touchStartCrop.top + dy,
						imgRect.top, touchStartCrop.bottom - minEdge);
			} else if ((dragMode & 8) != 0) {
				cropRect.bottom = ImageUtils.clamp(touchStartCrop.bottom + dy,
						touchStartCrop.top + minEdge, imgRect.bottom);
			}

		} else {

			float left   = touchStartCrop.left;
			float top    = touchStartCrop.top;
			float width  = touchStartCrop.width();
			float height = touchStartCrop.height();

			// With a fixed aspect only corners can be dragged
			switch (dragMode) {
				case 5: // left + top
					left += dx;
					top  += dx / cropAspect;
					width -= dx;
					height = width / cropAspect;
					break;
				case 9: // left + bottom
					left  += dx;
					width -= dx;
					height = width / cropAspect;
					break;
				case 10: // right + bottom
					width += dx;
					height = width / cropAspect;
					break;
				case 6: // right + top
					width += dx;
					top -= dx / cropAspect;
					height = width / cropAspect;
					break;
			}

			cropRect.set(left, top, left + width, top + height);

			// An overshoot on any side shrinks the crop by that amount and rescales the other
			// side; when the top or left edge is the one dragged it is moved too, so the opposite
			// corner stays fixed.
			if (!imgRect.contains(cropRect)) {

				if (left < imgRect.left) {
					float deltaX = imgRect.left - left;
					left = left + deltaX;
					width = width - deltaX;
					height = width / cropAspect;
					if ((dragMode & 4) != 0)
						top = top + deltaX / cropAspect;
				}

				if (top < imgRect.top) {
					float deltaY = imgRect.top - top;
					top = top + deltaY;
					height = height - deltaY;
					width = height * cropAspect;
					if ((dragMode & 1) != 0)
						left = left + deltaY * cropAspect;
				}

				if (left + width > imgRect.right) {
					float deltaX = (left + width) - imgRect.right;
					width = width - deltaX;
					height = width / cropAspect;
					if ((dragMode & 4) != 0)
						top = top + deltaX / cropAspect;
				}

				if (top + height > imgRect.bottom) {
					float deltaY = (top + height) - imgRect.bottom;
					height = height - deltaY;
					width = height * cropAspect;
					if ((dragMode & 1) != 0)
						left = left + deltaY * cropAspect;
				}
			}

			// Grows a too-small crop back to the minimum at its aspect, e.g. minEdge 40 at aspect
			// 2 gives 80x40 and at aspect 0.5 gives 40x80, moving left or top when those edges are
			// dragged.
			if (width < minEdge || height < minEdge) {

				float newWidth = Math.max(minEdge, cropAspect * minEdge);
				float newHeight = newWidth / cropAspect;

				if ((dragMode & 1) != 0)
					left -= newWidth - width;
				if ((dragMode & 4) != 0)
					top -= newHeight - height;

				width = newWidth;
				height = newHeight;
			}

			cropRect.set(left, top, left + width, top + height);
		}

		invalidate();
	}

	/**
	 * A strict test, so a point exactly tolerance away from the edge does not count.
	 */
	boolean isNear(float value, float target) {
		return (Math.abs(value - target) < tolerance);
	}

	public RectF getNormalizedCrop() {

		RectF norm = new RectF();
		normalizeCrop(norm);

		return norm;
	}

	/**
	 * Writes the crop as fractions of imgRect, e.g. an image area from 100 to 500 and a crop
	 * starting at 200 gives left 0.25; it stays empty if either rect is empty.
	 */
	void normalizeCrop(RectF norm) {

		RectF abs = cropRect;
		norm.setEmpty();

		if (abs.isEmpty() || imgRect.isEmpty())
			return;

		norm.left   = (abs.left - imgRect.left) / imgRect.width();
		norm.top    = (abs.top  - imgRect.top)  / imgRect.height();
		norm.right  = norm.left + abs.width() / imgRect.width();
		norm.bottom = norm.top  + abs.height() / imgRect.height();
	}

	void setCropVisible(boolean show) {

		if (show) {
			// Clearing viewAspect makes the next draw recompute scale and the layout.
			viewAspect = 0;
			bringToFront();
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
			// Hiding the crop returns the engine to its normal view style.
			engine.setView(Edit.VIEW_STYLE_NORMAL, 0);
		}

		renderControl.requestRender(false);
	}

	@Override
    public boolean onTouchEvent(MotionEvent ev) {

		if (cropRect.isEmpty())
			return true;

		float x  = ev.getX();
		float y  = ev.getY();
		float dx = x - lastTouch.x;
		float dy = y - lastTouch.y;

		switch (ev.getAction()) {

			case MotionEvent.ACTION_DOWN:

				// The left edge is tested before the right, and the top before the bottom; a touch
				// near both an edge on each axis sets two flags, a corner drag such as 5 for left
				// and top.
				dragMode = 0;

				if (isNear(x, cropRect.left))
					dragMode |= 1;
				else if (isNear(x, cropRect.right))
					dragMode |= 2;

				if (isNear(y, cropRect.top))
					dragMode |= 4;
				else if (isNear(y, cropRect.bottom))
					dragMode |= 8;

				// Only a touch inside the crop and away from every edge moves it; a touch outside
				// leaves dragMode 0, so moves are ignored.
				if (dragMode == 0) {
					if (cropRect.contains(x, y))
						dragMode |= 0x10;
				}

				lastTouch.set(x, y);
				touchStartCrop.set(cropRect);

				break;

			case MotionEvent.ACTION_MOVE:

				if (dragMode != 0) {
					updateCropDrag(dx, dy);
				}

				break;

			case MotionEvent.ACTION_UP:

				dragMode = 0;
				break;
		}

		// Always taking the event keeps the later moves and the lift of the same gesture coming to
		// this view.
		return true;
    }

	public void setCropAspect(float aspect) {
		cropAspect = aspect;
		// 100 selects the image's own aspect
		if (cropAspect == 100)
			cropAspect = imgAspect;
		// Emptying the crop makes the next draw rebuild it centred at the new aspect.
		cropRect.setEmpty();
		invalidate();
	}

	public void setImgAspect(float aspect) {
		imgAspect = aspect;
		// Both rects are cleared so the next draw fits the image area again and resets the crop to
		// it.
		imgRect.setEmpty();
		cropRect.setEmpty();
		invalidate();
	}

    void setRenderControl(EditHost control) {
    	renderControl = control;
	}
}
