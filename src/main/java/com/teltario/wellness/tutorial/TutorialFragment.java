/*
 * A single tutorial page showing a title, an image and a subtitle. newInstance stores the three
 * values straight into fields rather than fragment arguments. onSaveInstanceState copies them into
 * the state bundle and onCreate reads them back, so a recreated page keeps its content.
 * onCreateView then binds the fields to the inflated views.
 */
package com.teltario.wellness.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;

public final class TutorialFragment extends Fragment {

    private static final String KEY_TITLE = "Title";
    private static final String KEY_SUBTITLE = "Subtitle";
    private static final String KEY_IMAGE = "Image";

    // Declare here instead of in onCreate() because the value of these
    // variables should be able to be restored (onCreate's parameter:
    // savedInstanceState) when every time a fragment is created
    private String mTitle;
    private String mSubtitle;
    private int mImageId;

    public static TutorialFragment newInstance(String title,
            String subtitle, int imageId) {
        final TutorialFragment fragment = new TutorialFragment();
        fragment.mTitle = title;
        fragment.mSubtitle = subtitle;
        fragment.mImageId = imageId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when all three keys are present. Otherwise the fields keep the values
        // newInstance set, or their defaults (null strings, image 0) if it was not used.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TITLE)
                && savedInstanceState.containsKey(KEY_SUBTITLE)
                && savedInstanceState.containsKey(KEY_IMAGE)) {
            // Restore last state
            mTitle = savedInstanceState.getString(KEY_TITLE);
            mSubtitle = savedInstanceState.getString(KEY_SUBTITLE);
            mImageId = savedInstanceState.getInt(KEY_IMAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the pager, not the inflater, adds the returned view to the
        // container.
        final View view = inflater.inflate(R.layout.content_tutorial_wellness,
                container, false);

        final TextView title = (TextView) view.findViewById(R.id.tutorial_title);
        title.setText(mTitle);

        final ImageView image = (ImageView) view.findViewById(R.id.tutorial_image);
        image.setImageResource(mImageId);

        final TextView subtitle = (TextView) view.findViewById(R.id.tutorial_subtitle);
        subtitle.setText(mSubtitle);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones checked in onCreate; saving all three together is what
        // lets the all-keys test there succeed.
        outState.putString(KEY_TITLE, mTitle);
        outState.putString(KEY_SUBTITLE, mSubtitle);
        outState.putInt(KEY_IMAGE, mImageId);
    }
}
