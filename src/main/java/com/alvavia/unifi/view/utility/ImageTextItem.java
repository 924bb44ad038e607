/*
 * A compound view that inflates the view_image_text_item layout into this FrameLayout and keeps
 * references to its image, a two-line block with upper and lower text, and a one-line text. Each
 * setter forwards its value to the matching child view. Callers switch between the one-line and
 * two-line presentations by toggling the visibility of each. The single constructor takes XML
 * attributes and runs setup before any setter can be reached.
 */
package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;

public class ImageTextItem extends FrameLayout {

    private Context mContext;

    private ImageView mImage;

    private LinearLayout mTwoLineLinearLayout;

    private TextView mTwoLineUpText;

    private TextView mTwoLineBottomText;

    private TextView mOneLineText;

    public ImageTextItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    /**
     * Each setter does nothing when the layout lacked the matching id and findViewById returned
     * null.
     */
    public void setImage(Drawable drawable) {
        if (mImage != null) {
            mImage.setImageDrawable(drawable);
        }
    }

    public void setTwoLineUpText(String text) {
        if (mTwoLineUpText != null) {
            mTwoLineUpText.setText(text);
        }
    }

    public void setTwoLineBottomText(String text) {
        if (mTwoLineBottomText != null) {
            mTwoLineBottomText.setText(text);
        }
    }

    public void setOneLineText(String text) {
        if (mOneLineText != null) {
            mOneLineText.setText(text);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden text takes no layout space.
     */
    public void setOneLineTextVisibility(boolean visible) {
        if (mOneLineText != null) {
            mOneLineText.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setTwoLineLinearLayoutVisibility(boolean visible) {
        if (mTwoLineLinearLayout != null) {
            mTwoLineLinearLayout.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void setup(Context context, AttributeSet attrs) {
        this.mContext = context;
        // Inflating with this as the root attaches the layout's views beneath this FrameLayout, so
        // the findViewById calls below search them.
        ViewGroup.inflate(context, R.layout.view_image_text_item, this);

        mImage = (ImageView) findViewById(R.id.imageTextItemImage);

        mTwoLineLinearLayout = (LinearLayout) findViewById(R.id.imageTextItemTwoLineLinearLayout);

        mTwoLineUpText = (TextView) findViewById(R.id.imageTextItemTwoLineUpText);

        mTwoLineBottomText = (TextView) findViewById(R.id.imageTextItemTwoLineBottomText);

        mOneLineText = (TextView) findViewById(R.id.imageTextItemOneLineText);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageTextItem);
            for (int i = 0; i < a.getIndexCount(); i++) {
                a.getIndex(i);
            }
            a.recycle();
        }
    }
}
