// Stand-in for the help-tour library MaterialShowcaseView (uk.co.deanwild.materialshowcaseview),
// written from the app's calls: one step, a translucent overlay over the whole window that leaves
// the target view clear and shows the step's text and a dismiss button beside it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final View target;
    private final IShowcaseListener listener;
    private final LinearLayout box;
    private final Rect hole = new Rect();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Runnable onDismissed;

    MaterialShowcaseView(Activity activity, View target, int dismissTextRes, CharSequence content, IShowcaseListener listener) {
        super(activity);
        this.target = target;
        this.listener = listener;
        setWillNotDraw(false);
        // swallows touches meant for the views below
        setClickable(true);
        paint.setColor(Color.argb(200, 0, 0, 0));
        path.setFillType(Path.FillType.EVEN_ODD);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity);
        text.setText(content);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        box.addView(text);
        Button button = new Button(activity);
        if (dismissTextRes != 0) button.setText(dismissTextRes);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        box.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds this step on top of the activity's window; onDismissed runs when it is dismissed.
     */
    void show(Activity activity, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onShowcaseDisplayed(this);
    }

    void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
        if (onDismissed != null) onDismissed.run();
    }

    /**
     * Finds the target in this overlay's coordinates and puts the text below it, or above it when
     * the target is in the lower half. Without a target the text is centred.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        int boxHeight = box.getMeasuredHeight();
        int boxTop = (height - boxHeight) / 2;
        hole.setEmpty();
        if (target != null && target.getWidth() > 0) {
            int[] targetPos = new int[2];
            int[] ownPos = new int[2];
            target.getLocationInWindow(targetPos);
            getLocationInWindow(ownPos);
            int x = targetPos[0] - ownPos[0];
            int y = targetPos[1] - ownPos[1];
            hole.set(x, y, x + target.getWidth(), y + target.getHeight());
            int margin = (int) (8 * getResources().getDisplayMetrics().density);
            hole.inset(-margin, -margin);
            boxTop = hole.centerY() < height / 2 ? hole.bottom : hole.top - boxHeight;
        }
        box.layout(0, boxTop, box.getMeasuredWidth(), boxTop + boxHeight);
    }

    /**
     * Darkens the window except a clear rectangle over the target.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!hole.isEmpty()) {
            path.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }

    /** Builds one showcase step without showing it. */
    public static class Builder {
        private final Activity activity;
        private View target;
        private int dismissTextRes;
        private CharSequence content;
        private IShowcaseListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Sets the view the step highlights. */
        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        /** Sets the label of the dismiss button, a string resource. */
        public Builder setDismissText(int dismissTextRes) {
            this.dismissTextRes = dismissTextRes;
            return this;
        }

        /** Sets the text the step shows. */
        public Builder setContentText(CharSequence content) {
            this.content = content;
            return this;
        }

        /** Sets the listener told when the step is shown and dismissed. */
        public Builder setListener(IShowcaseListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the step; a sequence shows it. */
        public MaterialShowcaseView build() {
            return new MaterialShowcaseView(activity, target, dismissTextRes, content, listener);
        }
    }
}
