/*
 * While the item animator is running, fills the space between the rows that close over a removed
 * item. It reads each child's translationY to find the nearest row still sliding down toward the
 * gap and the nearest row sliding up into it. It then paints between their currently drawn edges.
 */
package cz.norberio.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pri odstranovani prvku ze seznamu android plynule zaplni misto, ktere bylo uvolneno, ostatnimi prvky. Cilem tohoto
 * kodu je behem animace vykreslit cerveny obdelnik v miste, ktere se po odstranenem prvku plynule zavira.
 */
public class DeleteAnimationItemDecoration extends RecyclerView.ItemDecoration
{

	private Drawable background;

	public DeleteAnimationItemDecoration()
	{
		background = new ColorDrawable(Color.RED);
	}

	@Override
	public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
	{
		if (parent.getItemAnimator().isRunning())
		{
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			int top = 0;
			int bottom = 0;

			int childCount = parent.getChildCount();
			View lastViewComingDown = null;
			View firstViewComingUp = null;

			// A negative translation means the row is drawn above its layout slot. The loop keeps
			// the last such child and the first child with a positive translation, which border
			// the gap from above and below.
			for (int i = 0; i < childCount; ++i)
			{
				View child = parent.getChildAt(i);

				if (child.getTranslationY() < 0)
				{
					lastViewComingDown = child;
				}
				else if (child.getTranslationY() > 0)
				{
					if (firstViewComingUp == null)
					{
						firstViewComingUp = child;
					}
				}

			}

			// With both neighbours, for example an upper drawn bottom of 200 and a lower drawn top
			// of 320, the fill covers 200 to 320. With one side only, it runs between that row's
			// drawn edge and its layout edge. With neither, top and bottom stay 0 and nothing
			// shows.
			if (lastViewComingDown != null && firstViewComingUp != null)
			{
				top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
				bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
			}
			else if (lastViewComingDown != null)
			{
				top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
				bottom = lastViewComingDown.getBottom();
			}
			else if (firstViewComingUp != null)
			{
				top = firstViewComingUp.getTop();
				bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
			}

			background.setBounds(left, top, right, bottom);
			background.draw(c);

		}
		// onDraw runs before the children are drawn, so the rows paint over the fill.
		super.onDraw(c, parent, state);
	}
}
