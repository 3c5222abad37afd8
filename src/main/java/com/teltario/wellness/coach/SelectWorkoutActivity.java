/*
 * Lists workout types on a watch and opens goal setup for the tapped one. If the shared coach
 * model shows a workout under way or stopped, onCreate forwards to the workout or summary screen
 * and finishes. Before setup opens, the chosen type is written to the application's
 * CoachDataModel, and the list position is passed as an extra. While alive, the activity stays
 * registered on the default EventBus and finishes on a show_notification command. It also sends a
 * GPS-info message to the phone while the matching preference flag is false.
 */
package com.teltario.wellness.coach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.coach.setup.SetupGoalActivity;
import com.teltario.wellness.datalayer.DataLayerManager;
import com.teltario.wellness.fragment.FirstLaunchDialog;
import com.teltario.wellness.utils.Constant;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WearDeviceType;
import com.teltario.wellness.utils.WellnessUtils;

import de.greenrobot.event.EventBus;

public class SelectWorkoutActivity extends FragmentActivity {

    private static final String TAG = SelectWorkoutActivity.class.getSimpleName();

    private WearableListView mWorkoutTypeList;
    private WorkoutTypeListAdapter mWorkoutTypeListAdapter;

    private int[] mWorkoutTypeResIdArray = null;
    private CoachDataModel mCoachDataModel;

    private DataLayerManager mDataLayerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCoachDataModel = ((WApplication) getApplication()).getCoachDataModel();
        if (mCoachDataModel != null) {
            Intent intent = null;
            // A remote workout picks the workout screen, but the state switch below overrides that
            // for PLAY, PAUSE, RESUME and STOP; any other state keeps it.
            if (mCoachDataModel.getIsDoingRemoteWorkout()) {
                // start remote workout activity
                intent = new Intent(SelectWorkoutActivity.this, StartWorkoutActivity.class);
            }
            switch (mCoachDataModel.getState()) {
                case PLAY:
                case PAUSE:
                case RESUME:
                    intent = new Intent(SelectWorkoutActivity.this, StartWorkoutActivity.class);
                    break;
                case STOP:
                    intent = new Intent(SelectWorkoutActivity.this, SummeryWorkoutActivity.class);
                    break;
                default:
                    break;
            }

            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // finish() does not leave onCreate, so the layout, the list and the EventBus
                // registration below still run, and onDestroy undoes the registration.
                startActivity(intent);
                finish();
            }
        }

        setContentView(R.layout.activity_select_workout);

        mWorkoutTypeResIdArray = Constant.getWorkoutTypeResIdArray(this);

        mWorkoutTypeList = (WearableListView) findViewById(R.id.workout_type_list);
        mWorkoutTypeListAdapter = new WorkoutTypeListAdapter(SelectWorkoutActivity.this);
        mWorkoutTypeList.setAdapter(mWorkoutTypeListAdapter);
        mWorkoutTypeList.setClickListener(mWorkoutTypeListAdapter);

        EventBus.getDefault().register(this);

        // Send GPS info capability from watch to phone
        final boolean hasSentGpsInfo = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("is_send_gps_info_key", false);
        // The flag is only read here; while it stays false, each creation connects the data layer
        // and sends the message again.
        if (!hasSentGpsInfo) {
            mDataLayerManager = DataLayerManager.getInstance(this);
            mDataLayerManager.connectGoogleApiClient(null);
            mDataLayerManager.sendMessageToPhone(
                    "/is_send_gps_info_path", "is_send_gps_info_key");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show first launch dialog
        if (WearDeviceType.isSwift()
                && WellnessUtils.getIsFirstLaunch(SelectWorkoutActivity.this)){
            // If the device check and first-launch flag pass but cycling is unsupported, no dialog
            // is shown and none is removed.
            if(WellnessUtils.isSupportCycling(getApplicationContext())) {
                Log.d(TAG,"show first launch dialog");

                FirstLaunchDialog firstLaunchDialog = new FirstLaunchDialog();
                WellnessUtils.showDialog(getFragmentManager(), firstLaunchDialog);
            }
        } else{
            WellnessUtils.removeDialogByTag(getFragmentManager(), null);
        }
    }


    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate, so events stop reaching this instance once it is
        // destroyed.
        EventBus.getDefault().unregister(this);

        super.onDestroy();

        if (mDataLayerManager != null) {
            mDataLayerManager = null;
        }
    }

    public void onEventMainThread(EBCommand ebCommand) {
        if ("show_notification".equals(ebCommand.command)) {
            finish();
        }
    }

    private class WorkoutTypeListAdapter extends WearableListView.Adapter implements WearableListView.ClickListener {
        private Context mContext;
        private LayoutInflater mInflater;

        public WorkoutTypeListAdapter(Context context) {
            mContext = context;

            if (mContext != null) {
                mInflater = LayoutInflater.from(mContext);
            }
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent; the layout's root must be a WorkoutTypeListItem or the cast
            // throws.
            WorkoutTypeListItem item = (WorkoutTypeListItem) mInflater.inflate(R.layout.common_workout_type_list_item, null);
            return new WearableListView.ViewHolder(item);
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, final int position) {
            TextView text1 = (TextView) holder.itemView.findViewById(R.id.main_text);
            if ((text1 != null) && (mWorkoutTypeResIdArray != null)) {
                // The array holds string resource ids, which setText resolves. The position tag is
                // set even when the text view or the array is missing.
                text1.setText(mWorkoutTypeResIdArray[position]);
            }
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            // A null array gives an empty list rather than an error.
            return (mWorkoutTypeResIdArray == null ? 0 : mWorkoutTypeResIdArray.length);
        }

        @Override
        public void onClick(WearableListView.ViewHolder viewHolder) {
            // -1 stands for a missing holder and is rejected by the range check below.
            int position = viewHolder == null ? -1 : viewHolder.getAdapterPosition();

            Log.d(TAG, "onClick, position: " + position);

            if (mWorkoutTypeResIdArray == null) {
                // Reloads the ids if still null, so the range check has a length to compare
                // against.
                mWorkoutTypeResIdArray = Constant.getWorkoutTypeResIdArray(SelectWorkoutActivity.this);
            }

            if ((position < 0) || (position >= mWorkoutTypeResIdArray.length)) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(SelectWorkoutActivity.this, SetupGoalActivity.class);

            if (position >= 0) {
                int typeId = -1;

                // Map the list position to the workout type id
                if (position == 0) {
                    // Positions 0 and 1 are hard-coded to type ids 3 and 0. Later positions are
                    // matched against the Constant list positions, so reordering the list means
                    // changing both places.
                    typeId = 3;
                } else if (position == 1) {
                    typeId = 0;
                } else if (position == Constant.WORKOUT_CYCLING_LIST_POSITION) {
                    typeId = 4;
                } else if (position == Constant.WORKOUT_PUSH_UP_LIST_POSITION) {
                    typeId = 1;
                } else if (position == Constant.WORKOUT_SIT_UP_LIST_POSITION) {
                    typeId = 2;
                } else if (position == Constant.WORKOUT_SHOULDER_PRESS_LIST_POSITION) {
                    typeId = 5;
                } else if (position == Constant.WORKOUT_CHEST_PRESS_LIST_POSITION) {
                    typeId = 6;
                } else if (position == Constant.WORKOUT_BUTTERFLY_LIST_POSITION) {
                    typeId = 7;
                } else if (position == Constant.WORKOUT_LAT_PULL_DOWN_LIST_POSITION) {
                    typeId = 8;
                }

                // A position with no mapping logs an error and opens nothing.
                if (typeId < 0) {
                    Log.e(TAG, "onClick, typeId < 0");
                    return;
                }

                // The type reaches the next screen only through the shared model; the extra holds
                // the list position, not the type id.
                mCoachDataModel.setType(CoachDataModel.eType.valueOf(typeId));
                intent.putExtra("extra_workout_type", position);
            }
            startActivity(intent);
        }

        @Override
        public void onTopEmptyRegionClick() {
        }
    }
}
