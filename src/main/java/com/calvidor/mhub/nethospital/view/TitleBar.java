package com.calvidor.mhub.nethospital.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;

/**
 * Screen title bar placed in layouts by its full class name: a left button, a centred title and a
 * right button, inflated from layout {@code titlebar}. It takes no XML attributes; screens set it
 * up in code with {@link #setButtonLeft}, {@link #setButtonRight} and {@link #setTextViewCenter},
 * and attach click listeners to {@link #mButtonLeft} / {@link #mButtonRight}.
 */
public class TitleBar extends FrameLayout {

    public Button mButtonLeft;
    public Button mButtonRight;
    private TextView mTextViewCenter;

    public TitleBar(Context context) {
        super(context);
        init(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.titlebar, this, true);
        mButtonLeft = findViewById(R.id.btn_titlebar_left);
        mButtonRight = findViewById(R.id.btn_titlebar_right);
        mTextViewCenter = findViewById(R.id.tv_titlebar_center);
    }

    /**
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     * @param text       button label
     * @param bgResId    background drawable; 0 = no background
     */
    public void setButtonLeft(int visibility, String text, int bgResId) {
        setButton(mButtonLeft, visibility, text, bgResId);
    }

    /** Same as {@link #setButtonLeft} for the right button. */
    public void setButtonRight(int visibility, String text, int bgResId) {
        setButton(mButtonRight, visibility, text, bgResId);
    }

    private static void setButton(Button button, int visibility, String text, int bgResId) {
        button.setVisibility(visibility);
        button.setText(text);
        // 0 clears the background, so a bare label remains.
        button.setBackgroundResource(bgResId);
    }

    public void setTextViewCenter(String text) {
        mTextViewCenter.setText(text);
    }
}
