/*
 * Draws the divider drawable below each visible child, spanning the list width inside its padding.
 */
package cz.norberio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vykresluje oddelovac (obrazek) pod kazdym prvkem seznamu, posunuty spolu s prvkem behem animace.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{

	private Drawable divider;

	public DividerItemDecoration(Context context, int resId)
	{
		divider = ContextCompat.getDrawable(context, resId);
	}

	@Override
	public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; ++i)
		{
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// Adding translationY keeps the divider with its row during animations. For example,
			// bottom 200, margin 8 and translation -20 start the divider at 188, as tall as the
			// drawable's intrinsic height.
			int top = child.getBottom() + params.bottomMargin + (int) child.getTranslationY();
			int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
		// Drawn in onDraw, so the rows themselves cover any divider they overlap.
		super.onDraw(c, parent, state);
	}

}
