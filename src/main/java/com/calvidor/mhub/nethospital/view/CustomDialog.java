/*
 * Setter calls only store values in the Builder; create() reads them once to inflate and wire the
 * customdialog layout under the Dialog style. Later setter calls do not change a dialog that has
 * already been created. The title falls back to the prompt string. A button appears only when its
 * label was set, and a text message takes the content area ahead of a custom view.
 */
package com.calvidor.mhub.nethospital.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;

/**
 * 自定义样式的确认对话框(布局customdialog): 标题、内容(文字或自定义View)、确定和取消两个按钮,
 * 用 CustomDialog.Builder 创建.
 * 按钮的监听者收到对话框本身(DialogInterface), 由它决定cancel/dismiss;
 * 没有设置监听者的按钮点击后直接关闭对话框.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * create() uses this constructor with R.style.Dialog.
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        /**
         * Defaults to true, so the back key closes the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;

        /**
         * A null listener makes its button dismiss the dialog itself when clicked.
         */
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 从资源取内容文字
         */
        public Builder setMessage(int message) {
            // The int overloads resolve the string at once with the builder's context, so an
            // unknown resource ID throws here rather than in create().
            this.message = context.getString(message);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 从资源取标题
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        /**
         * 自定义内容View, 没有设置文字内容(setMessage)时显示
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Passing a null listener still shows the button, because only a null label hides it.
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = context.getString(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getString(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 创建对话框(不显示), 调用者再 show()
         */
        public CustomDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new dialog is built on every call, so one Builder can produce several independent
            // dialogs.
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.customdialog, null);
            // Applies the flag captured at this moment; a later setCancelable on the builder does
            // not affect this dialog.
            dialog.setCancelable(cancelable);

            // 标题: 没有设置时显示"提示"
            TextView titleView = layout.findViewById(R.id.title);
            // A null title falls back to the prompt string, so the title area is never left empty.
            titleView.setText(title != null ? title : context.getString(R.string.prompt));

            // 确定按钮
            Button positiveButton = layout.findViewById(R.id.btn_positiveButton);
            // A null label hides the button even if a listener was set.
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // With a listener, the dialog stays open until that listener calls dismiss
                        // or cancel on the DialogInterface it receives.
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                // 没有确定按钮时隐藏
                positiveButton.setVisibility(View.GONE);
            }

            // 取消按钮
            Button negativeButton = layout.findViewById(R.id.btn_negativeButton);
            // Same rules as the positive button, but reporting BUTTON_NEGATIVE to its listener.
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                // 没有取消按钮时隐藏
                negativeButton.setVisibility(View.GONE);
            }

            // 布局中其他按钮(如DialogBox用的中间按钮)不用
            View neutralButton = layout.findViewWithTag("NeutralButton");
            // Looked up by tag rather than ID, and null-checked because the layout may not contain
            // such a view.
            if (neutralButton != null) {
                neutralButton.setVisibility(View.GONE);
            }

            // 内容: 文字优先, 没有文字时放入自定义View
            TextView messageView = layout.findViewById(R.id.message);
            LinearLayout content = layout.findViewById(R.id.content);
            // When both a message and a content view are set, the message wins and the content
            // view is never added.
            if (message != null) {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
                // With neither set, the message view is hidden and the content container keeps
                // whatever the layout declares.
                if (contentView != null) {
                    content.removeAllViews();
                    content.addView(contentView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    content.setVisibility(View.VISIBLE);
                }
            }
            // Full width with height fitted to the content; the width takes effect inside the
            // window set up by the Dialog style.
            dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }
    }
}
