/*
 * A ScrollView that asks an optional ICustomScrollViewUser whether scrolling is allowed. When the
 * answer is no, it neither intercepts its children's touches nor starts a gesture on ACTION_DOWN,
 * so touches go to the children. With no user set, it behaves like a plain ScrollView.
 */
package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    private ICustomScrollViewUser mICustomScrollViewUser;

    public interface ICustomScrollViewUser {
        boolean getScrollable();
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Refusing only the down event is enough, because a view that returns false for
        // ACTION_DOWN gets no later events of that gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if(mICustomScrollViewUser != null && !mICustomScrollViewUser.getScrollable()) {
                return false;
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mICustomScrollViewUser != null && !mICustomScrollViewUser.getScrollable()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Despite the name, any ICustomScrollViewUser can be passed in. Passing null restores normal
     * scrolling.
     */
    public void setActivity(ICustomScrollViewUser iCustomScrollViewUser) {
        mICustomScrollViewUser = iCustomScrollViewUser;
    }
}
