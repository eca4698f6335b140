/*
 * Shows an action sheet as a dialog fragment pinned to the bottom at full width, with one row
 * built in code for each item string from the arguments. A click on a row dismisses the sheet and
 * then reports the row's index and text. The static current field tracks the sheet most recently
 * passed to show(), so dismissWhenShow can close it from elsewhere. If it is already showing it is
 * dismissed at once; otherwise a flag makes onStart close it as soon as it starts. onDismiss
 * clears current only while it still points at this sheet.
 */
package com.tds.moment.view;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.moment.Utils;

/**
 * An action sheet at the bottom of the screen: one row per item, then cancel. A click on a row
 * closes the sheet and reports the row's index and text.
 */
public class BottomSheet extends DialogFragment {

    public static final String TAG = "TapMomentBottomSheet";

    /**
     * Shared by all instances; set in show() and cleared in onDismiss.
     */
    private static BottomSheet current;

    private OnItemClickListener listener;
    /**
     * Set by dismissWhenShow while the dialog isn't showing yet, and checked in onStart.
     */
    private boolean dismissOnStart;

    public interface OnItemClickListener {
        void onClick(int index, String text);
    }

    /**
     * listener may be null, and then a row only closes the sheet; called with no items, it gives a
     * sheet with only the cancel row.
     */
    public static BottomSheet newInstance(OnItemClickListener listener, String... items) {
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        BottomSheet sheet = new BottomSheet();
        sheet.setArguments(args);
        sheet.listener = listener;
        return sheet;
    }

    /**
     * Dismisses the sheet that is open, or the one being shown as soon as it starts.
     */
    public static void dismissWhenShow() {
        BottomSheet sheet = current;
        if (sheet == null) {
            return;
        }
        // Before the dialog exists or is shown there is nothing to dismiss, so the request is left
        // for onStart.
        if (sheet.getDialog() != null && sheet.getDialog().isShowing()) {
            sheet.dismissAllowingStateLoss();
        } else {
            sheet.dismissOnStart = true;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before super.show because the fragment commit runs later; a dismissWhenShow in
        // between finds this sheet and takes the flag path.
        current = this;
        super.show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, Utils.getStyle(getActivity(), "BottomSheetStyle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getLayoutId(getActivity(), "ttos_moment_dialog_bottom_sheet"), container, false);
        LinearLayout itemContainer = view.findViewById(Utils.getViewId(getActivity(), "ll_container"));
        String[] items = getArguments().getStringArray("items");
        // Rows are added in array order, e.g. items "A","B" give rows with indexes 0 and 1 above
        // cancel.
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            final TextView item = new TextView(getActivity());
            item.setText(items[i]);
            item.setGravity(Gravity.CENTER);
            // 14dp above and below each row, converted to pixels for this activity.
            item.setPadding(0, Utils.dip2px(getActivity(), 14), 0, Utils.dip2px(getActivity(), 14));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    if (listener != null) {
                        // The text is read back from the row, so it equals items[index].
                        listener.onClick(index, item.getText().toString());
                    }
                }
            });
            itemContainer.addView(item);
        }
        // Cancel only closes; the listener hears nothing.
        view.findViewById(Utils.getViewId(getActivity(), "tv_bottom_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists by onStart, so gravity and size are set here: full width, height
        // wrapping the rows.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Carries out a dismiss requested by dismissWhenShow before the sheet was showing.
        if (dismissOnStart) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A newer sheet may have replaced current already; dismissing an older one must not clear
        // it.
        if (current == this) {
            current = null;
        }
    }
}
