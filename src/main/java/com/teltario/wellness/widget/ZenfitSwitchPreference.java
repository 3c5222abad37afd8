package com.teltario.wellness.widget;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.teltario.wellness.R;

/**
 * A switch row whose switch and row are told apart: toggling the switch stores the value and then
 * calls onCheckedChanged; tapping the rest of the row calls onClick instead of toggling.
 */
public class ZenfitSwitchPreference extends SwitchPreference {

    public interface SwitchPlusClickListener {
        void onCheckedChanged(Switch buttonView, boolean isChecked);
        void onClick(View view);
    }

    private SwitchPlusClickListener mSwitchClickListener;
    private View mRowView;

    public ZenfitSwitchPreference(Context context) {
        this(context, null);
    }

    public ZenfitSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Our own switch, so its clicks reach us rather than the framework's row toggle.
        setWidgetLayoutResource(R.layout.settings_switch_widget);
    }

    public void setSwitchClickListener(SwitchPlusClickListener listener) {
        mSwitchClickListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mRowView = view;
        final Switch switchView = (Switch) view.findViewById(R.id.settings_switch_widget);
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isChecked());
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored first, so the listener reads the new value from the preferences.
                setChecked(isChecked);
                if (mSwitchClickListener != null) {
                    mSwitchClickListener.onCheckedChanged(switchView, isChecked);
                }
            }
        });
    }

    @Override
    protected void onClick() {
        if (mSwitchClickListener != null) {
            mSwitchClickListener.onClick(mRowView);
        } else {
            super.onClick();
        }
    }
}
