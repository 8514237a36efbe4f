package com.belvidex.LayoutRes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swiping a row of the RecyclerView to the left uncovers the buttons that the subclass gives in
 * instantiateUnderlayButton. The row stays open until one of its buttons is tapped or the user
 * touches another row; a tap on a button calls its listener with the row's adapter position.
 * The helper attaches itself to the RecyclerView in the constructor.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Width given to each uncovered button, in dp.
     */
    private static final int BUTTON_WIDTH_DP = 80;

    private final RecyclerView recyclerView;
    private final int buttonWidth;
    private final float density;

    /**
     * The buttons built for each adapter position, kept while that row is being swiped or stays
     * open, so that they are not rebuilt on every frame.
     */
    private final Map<Integer, List<UnderlayButton>> buttonsBuffer = new HashMap<Integer, List<UnderlayButton>>();

    /**
     * Adapter position of the row left open, or -1 when none is.
     */
    private int swipedPos = -1;
    private UnderlayButton pressedButton = null;

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // No drag directions, so rows cannot be moved; they swipe only to the left.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.density = context.getResources().getDisplayMetrics().density;
        this.buttonWidth = (int) (BUTTON_WIDTH_DP * density);

        // Added before the ItemTouchHelper, so that a touch on an uncovered button is taken here
        // and does not start a new swipe of the row.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return interceptTouch(e);
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                handleButtonTouch(e);
            }
        });
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /**
     * Add buttons in order from the right: the first added is drawn at the row's right edge.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons, Integer position);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * The swiped row is not removed: it stays drawn open over its buttons.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // If the row lost its position while being swiped this stores -1, which counts as no open
        // row.
        swipedPos = viewHolder.getBindingAdapterPosition();
    }

    /**
     * A new swipe closes the row left open elsewhere and rebuilds the buttons of this row, so
     * their labels follow the row's current state.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != null) {
            int pos = viewHolder.getBindingAdapterPosition();
            if (swipedPos != -1 && swipedPos != pos)
                recoverSwipedItem();
            // Dropping the cached buttons makes the first draw of this swipe build them anew.
            buttonsBuffer.remove(pos);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        int pos = viewHolder.getBindingAdapterPosition();
        if (pos == swipedPos)
            swipedPos = -1;
    }

    /**
     * The row moves by the swipe scaled down to the width of its buttons, which are drawn in the
     * space it uncovers.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float translationX = dX;
        int pos = viewHolder.getBindingAdapterPosition();

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0 && pos != RecyclerView.NO_POSITION) {
            List<UnderlayButton> buttons = buttonsBuffer.get(pos);
            if (buttons == null) {
                buttons = new ArrayList<UnderlayButton>();
                instantiateUnderlayButton(viewHolder, buttons, pos);
                buttonsBuffer.put(pos, buttons);
            }

            View itemView = viewHolder.itemView;
            // A full swipe uncovers exactly the buttons: with a row 1000 px wide and two 220 px
            // buttons, dX -1000 gives -440 and dX -500 gives -220. Math.max keeps a row not yet
            // laid out from dividing by 0.
            translationX = dX * buttons.size() * buttonWidth / Math.max(itemView.getWidth(), 1);
            drawButtons(c, itemView, buttons, pos, translationX);
        }

        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buttons, int pos, float translationX) {
        if (buttons.isEmpty())
            return;
        float right = itemView.getRight();
        // Each button takes an equal share of the uncovered space: -440 over two buttons gives 220
        // px each.
        float width = -translationX / buttons.size();

        for (UnderlayButton button : buttons) {
            float left = right - width;
            button.draw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos, density);
            right = left;
        }
    }

    /**
     * While a row is open: a touch on one of its buttons is taken, a touch on another row closes
     * it, and a touch on the row itself is left to the ItemTouchHelper.
     */
    private boolean interceptTouch(MotionEvent e) {
        // Only ACTION_DOWN decides; the rest of the gesture follows that choice.
        if (swipedPos < 0 || e.getActionMasked() != MotionEvent.ACTION_DOWN)
            return false;

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
        if (holder == null) {
            recoverSwipedItem();
            return false;
        }

        View itemView = holder.itemView;
        // Only the height is checked; a touch on the open row outside its buttons falls through to
        // the swipe.
        if (e.getY() < itemView.getTop() || e.getY() > itemView.getBottom()) {
            recoverSwipedItem();
            return false;
        }

        List<UnderlayButton> buttons = buttonsBuffer.get(swipedPos);
        if (buttons != null) {
            for (UnderlayButton button : buttons) {
                // Buttons were drawn on the RecyclerView's canvas, so their regions share the
                // event's coordinates.
                if (button.contains(e.getX(), e.getY())) {
                    pressedButton = button;
                    // Returning true sends the rest of this gesture to handleButtonTouch.
                    return true;
                }
            }
        }
        return false;
    }

    private void handleButtonTouch(MotionEvent e) {
        if (pressedButton == null)
            return;
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            UnderlayButton button = pressedButton;
            pressedButton = null;
            if (button.contains(e.getX(), e.getY())) {
                int pos = button.pos;
                // The row is closed before the listener runs, so a listener that changes the item
                // acts on a closed row.
                recoverSwipedItem();
                button.clickListener.onClick(pos);
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pressedButton = null;
        }
    }

    /**
     * Redrawing the open row puts it back in place.
     */
    private void recoverSwipedItem() {
        int pos = swipedPos;
        swipedPos = -1;
        buttonsBuffer.remove(pos);
        if (pos >= 0 && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyItemChanged(pos);
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    /**
     * A button drawn behind a swiped row: a block of its colour with the image above the text,
     * centred, the text in white.
     */
    public static class UnderlayButton {
        private final String text;
        private final Bitmap image;
        private final int color;
        private final UnderlayButtonClickListener clickListener;
        private int pos;
        /**
         * Set only by draw, so a button not yet drawn cannot be hit.
         */
        private RectF clickRegion;

        public UnderlayButton(String text, Bitmap image, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.image = image;
            this.color = color;
            this.clickListener = clickListener;
        }

        boolean contains(float x, float y) {
            return clickRegion != null && clickRegion.contains(x, y);
        }

        void draw(Canvas c, RectF rect, int pos, float density) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            c.drawRect(rect, p);

            float gap = 4 * density;
            float imageHeight = image != null ? image.getHeight() : 0;
            p.setColor(0xFFFFFFFF);
            p.setTextSize(12 * density);
            p.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = p.getFontMetrics();
            float textHeight = text != null ? fm.descent - fm.ascent : 0;
            // Top of the image, gap and text stack, centred vertically: a block centred at 100
            // with a 48 px image, an 8 px gap and 32 px of text starts at 56. The gap counts only
            // when both are shown.
            float top = rect.centerY() - (imageHeight + (image != null && text != null ? gap : 0) + textHeight) / 2;

            // Clipped to the block, so a long label does not spill onto the next button.
            c.save();
            c.clipRect(rect);
            if (image != null) {
                c.drawBitmap(image, rect.centerX() - image.getWidth() / 2f, top, null);
                top += imageHeight + gap;
            }
            if (text != null)
                c.drawText(text, rect.centerX(), top - fm.ascent, p);
            c.restore();

            this.pos = pos;
            this.clickRegion = rect;
        }
    }
}
