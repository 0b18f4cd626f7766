package com.mivorio.dev614087.app993736;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio within the measure spec limits. These
 * limits can be further capped by a fraction of the size of an ancestor view with a given ID.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// constrain is a bit set: value 1 sets constrainWidth, 2 sets constrainHeight, and 3 sets
		// both.
		constrainWidth = (attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
		constrainHeight = (attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
		// -1 disables the ancestor lookup. Both ratios default to 1.0, which also skips the
		// lookup.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
		int dimensionWidth = 0;
		int dimensionHeight = 0;
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double widthLimit = 0;
		double heightLimit = 0;
		// Limits exclude padding, and padding is added back onto the final size. In UNSPECIFIED
		// mode the spec size may be 0.
		widthLimit = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		heightLimit = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// If a parent ID is set and either width ratio or height ratio is set, fetch the parent layout size and limit width, height accordingly.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			// Fetch the parent view.
			View parent = (View)getParent();
			
			// Walk up the hierarchy until the parent with the ID we're looking for is found. Above
			// the root view the parent is no View, and the walk ends with none found.
			while (parent != null && parent.getId() != parentId)
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			
			// If found a suitable parent.
			if (parent != null)
			{
				ViewGroup.LayoutParams layout = parent.getLayoutParams();
				
				// If layout is present.
				if (layout != null)
				{
					// calculate space we have.
					final double parentWidth;
					final double parentHeight;
					
					// If the layout width is specified...
					if (layout.width > 0)
						parentWidth = layout.width;
					else
						parentWidth = parent.getMeasuredWidth();
					
					// Example: ancestor 400 wide, ratio 0.5, padding 20 gives a limit of 180. The
					// ancestor limit only ever lowers a limit, and only when it is positive.
					final double parentWidthLimit = parentWidth * widthRatio - horizontalPadding;
					
					// If the layout height is specified...
					if (layout.height > 0)
						parentHeight = layout.height;
					else
						parentHeight = parent.getMeasuredHeight();
					
					final double parentHeightLimit = parentHeight * heightRatio - verticalPadding;
					
					if (parentWidthLimit > 0 && widthLimit > parentWidthLimit)
						widthLimit = parentWidthLimit;
					
					if (parentHeightLimit > 0 && heightLimit > parentHeightLimit)
						heightLimit = parentHeightLimit;
				}
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null)
		{
			// Both constrained: scale by the smaller factor so the image fits both limits.
			// Example: limits 300x200 and image 600x300 give 0.5 and 0.667, so the result is
			// 300x150 plus padding.
			if (constrainWidth && constrainHeight)
			{
				// get the image's width and height
				double matWidth = drawable.getIntrinsicWidth();
				double matHeight = drawable.getIntrinsicHeight();
				
				// Only scale if the image has a known size.
				if (matWidth > 0 && matHeight > 0)
				{
					// scale factors that fit the image into the limits
					double hScaleFactor = Math.abs((double)widthLimit / matWidth);
					double vScaleFactor = Math.abs((double)heightLimit / matHeight);
					double scaleFactor;
					
					if (hScaleFactor < vScaleFactor)
						scaleFactor = hScaleFactor;
					else
						scaleFactor = vScaleFactor;
					
					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					dimensionWidth = (int)((matWidth * scaleFactor) + 0.5) + horizontalPadding;
					dimensionHeight = (int)((matHeight * scaleFactor) + 0.5) + verticalPadding;
					
					super.onMeasure(	MeasureSpec.makeMeasureSpec(dimensionWidth, MeasureSpec.EXACTLY), 
								MeasureSpec.makeMeasureSpec(dimensionHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (constrainWidth)
			{
				// If the drawable's width is greater than 0.
				double matWidth = drawable.getIntrinsicWidth();
				
				// getIntrinsicWidth returns -1 when the drawable has no intrinsic size, so such
				// drawables fall back to the default measure.
				if (matWidth > 0)
				{
					double matHeight = drawable.getIntrinsicHeight();
					
					// Width is larger than 0, so we can divide by it.
					dimensionHeight = (int)(((double)widthLimit * matHeight / matWidth) + 0.5) + verticalPadding;
					
					// The width spec passes through unchanged, and the height is forced. Example:
					// width limit 300 and image 400x200 give height 150 plus padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dimensionHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (constrainHeight)
			{
				// If the drawable's height is greater than 0.
				double matHeight = drawable.getIntrinsicHeight();
				
				if (matHeight > 0)
				{
					double matWidth = drawable.getIntrinsicWidth();
					
					// Height is larger than 0, so we can divide by it.
					dimensionWidth = (int)(((double)heightLimit * matWidth / matHeight) + 0.5) + horizontalPadding;
					
					// The height spec passes through unchanged, and the width is forced from
					// heightLimit times the image's width-to-height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec(dimensionWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
