package com.calvidor.mhub.nethospital.lib.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;

import java.util.Map;

/**
 * The app's own message box, a {@link Dialog} showing layout {@code customdialog}: a title, a
 * message (or, for style 1, a caller's view in {@code content}) and up to three buttons.
 *
 * <p>Buttons, by the name {@link OnStateListener#OnClick(String)} reports and the index
 * {@link #setBtnVisible(int, int)} takes:
 * <ul>
 * <li>{@value #POSITIVE_BUTTON}, index 0, {@code btn_positiveButton}, label {@code pf_ok};</li>
 * <li>{@value #NEGATIVE_BUTTON}, index 1, {@code btn_negativeButton}, label {@code pf_cancel};</li>
 * <li>{@value #NEUTRAL_BUTTON}, index 2, the button tagged {@code "NeutralButton"} in the layout
 * (R.java has no id for it), label {@code pf_dialogBox_back}.</li>
 * </ul>
 * Hiding 1 and 2 leaves the positive button alone. A click does not dismiss the box: the listener
 * decides (it calls {@link #dismiss()} or {@link #Close()}). Only while no listener is registered
 * does a click simply close the box, so that it can never trap the user.
 *
 * <p>Given a Context that is not an Activity (a receiver's), the box is shown as an application
 * overlay (a system alert window before API 26), which needs the SYSTEM_ALERT_WINDOW permission.
 */
public class DialogBox extends Dialog {

    public static final String POSITIVE_BUTTON = "PositiveButton";
    public static final String NEGATIVE_BUTTON = "NegativeButton";
    public static final String NEUTRAL_BUTTON = "NeutralButton";

    /** Style 0: message box with the standard buttons. */
    public static final int STYLE_MESSAGE = 0;
    /** Style 1: custom-view box; its view and buttons come from {@link #setButtons}. */
    public static final int STYLE_CUSTOM = 1;

    /** Reports which button was clicked: "PositiveButton", "NegativeButton" or "NeutralButton". */
    public interface OnStateListener {
        void OnClick(String whichButton);
    }

    /** A button for {@link #setButtons}: label, background drawable (0 = keep) and click action. */
    public static class Btn {
        public String text;
        public int resourceId;
        public View.OnClickListener onClickListener;

        public Btn() {
        }
    }

    private final Activity mActivity;
    private final TextView mTitle;
    private final TextView mMessage;
    private final LinearLayout mContent;
    private final Button mBtnPos;
    private final Button mBtnNeg;
    private final Button mBtnNeutral;
    private OnStateListener mListener;

    public DialogBox(Context context, int style) {
        super(context, R.style.Dialog);
        mActivity = findActivity(context);
        setContentView(R.layout.customdialog);
        mTitle = findViewById(R.id.title);
        mMessage = findViewById(R.id.message);
        mContent = findViewById(R.id.content);
        mBtnPos = findViewById(R.id.btn_positiveButton);
        mBtnNeg = findViewById(R.id.btn_negativeButton);
        mBtnNeutral = getWindow().getDecorView().findViewWithTag(NEUTRAL_BUTTON);

        mTitle.setVisibility(View.GONE);
        bind(mBtnPos, POSITIVE_BUTTON);
        bind(mBtnNeg, NEGATIVE_BUTTON);
        bind(mBtnNeutral, NEUTRAL_BUTTON);

        if (style == STYLE_CUSTOM) {
            // Nothing but the title until setButtons supplies the view and the buttons.
            mMessage.setVisibility(View.GONE);
            mBtnPos.setVisibility(View.GONE);
            mBtnNeg.setVisibility(View.GONE);
            mBtnNeutral.setVisibility(View.GONE);
        }

        if (mActivity == null) {
            // No window token without an Activity: show above other apps instead.
            getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }

    private void bind(Button button, final String name) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(name);
            }
        });
    }

    private void click(String name) {
        OnStateListener listener = mListener;
        if (listener != null) {
            listener.OnClick(name);
        } else {
            dismiss();
        }
    }

    /** Registers the listener that every button click reports to. */
    public void getClickedState(OnStateListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        setTitle((CharSequence) title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitle.setText(title);
        mTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setMessage(String message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides a button: index 0 = positive, 1 = negative, 2 = neutral. Other indexes are
     * ignored.
     */
    public void setBtnVisible(int index, int visibility) {
        Button button = buttonAt(index);
        if (button != null) {
            button.setVisibility(visibility);
        }
    }

    private Button buttonAt(int index) {
        switch (index) {
            case 0:
                return mBtnPos;
            case 1:
                return mBtnNeg;
            case 2:
                return mBtnNeutral;
            default:
                return null;
        }
    }

    private Button buttonNamed(String name) {
        if (POSITIVE_BUTTON.equalsIgnoreCase(name)) {
            return mBtnPos;
        }
        if (NEGATIVE_BUTTON.equalsIgnoreCase(name)) {
            return mBtnNeg;
        }
        if (NEUTRAL_BUTTON.equalsIgnoreCase(name)) {
            return mBtnNeutral;
        }
        return null;
    }

    private String nameOf(Button button) {
        if (button == mBtnPos) {
            return POSITIVE_BUTTON;
        }
        return button == mBtnNeg ? NEGATIVE_BUTTON : NEUTRAL_BUTTON;
    }

    public Button getBtnPos() {
        return mBtnPos;
    }

    public Button getBtnNeg() {
        return mBtnNeg;
    }

    /**
     * Puts {@code content} in place of the message and shows exactly the buttons named in
     * {@code buttons} (keys "PositiveButton", "NegativeButton", "NeutralButton"). A Btn's
     * onClickListener replaces the click report of its button; without one the button reports to
     * the {@link OnStateListener} as usual.
     */
    public void setButtons(View content, Map<String, Btn> buttons) {
        mContent.removeAllViews();
        if (content != null) {
            ViewGroup parent = (ViewGroup) content.getParent();
            if (parent != null) {
                parent.removeView(content);
            }
            mContent.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mContent.setVisibility(View.VISIBLE);
            mMessage.setVisibility(View.GONE);
        } else {
            mContent.setVisibility(View.GONE);
        }

        mBtnPos.setVisibility(View.GONE);
        mBtnNeg.setVisibility(View.GONE);
        mBtnNeutral.setVisibility(View.GONE);
        if (buttons == null) {
            return;
        }
        for (Map.Entry<String, Btn> entry : buttons.entrySet()) {
            final Button button = buttonNamed(entry.getKey());
            Btn btn = entry.getValue();
            if (button == null || btn == null) {
                continue;
            }
            if (btn.text != null) {
                button.setText(btn.text);
            }
            if (btn.resourceId != 0) {
                button.setBackgroundResource(btn.resourceId);
            }
            if (btn.onClickListener != null) {
                button.setOnClickListener(btn.onClickListener);
            } else {
                bind(button, nameOf(button));
            }
            button.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the box unless its Activity is already finishing (its window would be gone). */
    @Override
    public void show() {
        if (mActivity != null && mActivity.isFinishing()) {
            return;
        }
        super.show();
    }

    /** Same as {@link #dismiss()}. */
    public void Close() {
        dismiss();
    }
}
