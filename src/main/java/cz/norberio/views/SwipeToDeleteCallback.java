/*
 * Connects ItemTouchHelper swipes to the owner's SwipeCallback and paints what is behind the
 * moving row. ItemTouchHelper calls onChildDraw on every frame with the current horizontal offset
 * dX. It calls onSwiped once the row has gone far enough, and that call is forwarded unchanged.
 */
package cz.norberio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.norberio.R;

/**
 * Pri tahnuti prvku do strany vykresluje za nim cervene pozadi s ikonou kose a po dokonceni swipu preda udalost
 * callbacku.
 */

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback
{

	private Drawable background;
	private Drawable trashIcon;
	private SwipeCallback callback;

	public interface SwipeCallback
	{
		void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
	}

	public SwipeToDeleteCallback(int dragDirs, int swipeDirs, Context context, SwipeCallback callback)
	{
		super(dragDirs, swipeDirs);
		this.callback = callback;

		background = new ColorDrawable(Color.RED);
		trashIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_18dp);
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
		// Returning false means a drag never reorders rows, so only swiping has an effect.
		return false;
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
	{
		callback.onSwiped(viewHolder, direction);
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
	{
		// A row already gone from the adapter has no position and is not painted.
		if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;

		View itemView = viewHolder.itemView;

		// For a leftward swipe dX is negative, so the red area grows from the right edge. With
		// right 1080 and dX -300 it spans 780 to 1080.
		background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
		background.draw(c);

		int itemHeight = itemView.getHeight();

		int iconWidth = trashIcon.getIntrinsicWidth();
		int iconHeight = trashIcon.getIntrinsicHeight();
		// The same margin is used as the right inset, so the icon sits as far from the right edge
		// as from the top. A 120 px row with a 48 px icon gives 36 px on both.
		int iconTopMargin = (itemHeight - iconHeight) / 2;

		trashIcon.setBounds(
				itemView.getRight() - iconWidth - iconTopMargin,
				itemView.getTop() + iconTopMargin,
				itemView.getRight() - iconTopMargin,
				itemView.getBottom() - iconTopMargin);
		trashIcon.draw(c);

		// super shifts the row by dX after the background and icon are drawn, so they are revealed
		// as the row slides away.
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

	}

}
