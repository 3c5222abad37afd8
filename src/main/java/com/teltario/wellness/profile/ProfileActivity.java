/*
 * Edits the user's profile (name, birthday, gender, height, weight and avatar photo), either as a
 * first-run setup step or from an existing session. The profile comes from the repository into
 * mProfile, and initValue copies it into the form. Height and weight stay in metric fields, while
 * the unit the user prefers is read back from the text shown on screen. A new photo passes through
 * a pick, a crop and a decode step, chained by activity results and background tasks, before it
 * lands in mUserSelectedPhoto. doFinish checks the name, compares the form with the loaded
 * profile, and hands the avatar write and the database update to a worker thread, which closes the
 * screen and, on first run, opens MainActivity.
 */
package com.teltario.wellness.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.wellness.MainActivity;
import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.devicemgr.mobile.MobileDataLayerListenerService;
import com.teltario.wellness.heartrate.PermissionCheckHelper;
import com.teltario.wellness.hub.weather.WeatherPreference;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.BaseActivity;
import com.teltario.wellness.widget.ZenfitNumberPicker;
import com.teltario.wellness.widget.ZenfitProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Acts as the click listener for its own form views and as the permission helper's listener, so a
 * grant of storage read access comes back through onPermissionGranted.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener,
		PermissionCheckHelper.OnCheckPermissionListener {


    private static final String TAG = ProfileActivity.class.getSimpleName();
	/**
	 * A true value puts the screen in first-run mode: a start button instead of Done, no up arrow,
	 * back leaves without prompting, and saving starts the data-layer service and then opens
	 * MainActivity.
	 */
	public static final String EXTRA_BOOLEAN_FIRST_RUN = "EXTRA_BOOLEAN_FIRST_RUN";
	public static final String EXTRA_PROFILE = "EXTRA_PROFILE";

	private static final int DEFAULT_BIRTHDAY_YEAR = 1985;
	/**
	 * Calendar months are zero-based, so 0 is January; these three values fill the birthday when
	 * the stored one is at or below the sentinel checked in initValue.
	 */
	private static final int DEFAULT_BIRTHDAY_MONTH = 0;
	private static final int DEFAULT_BIRTHDAY_DAY = 1;
    /**
     * In feet mode the height picker holds an index, and index plus this offset gives total
     * inches, so index 0 is 22 inches and the top index 85 is 107 inches.
     */
    public static final int INCH_OFFSET = 22;
	/**
	 * These request codes tell the gallery pick result apart from the crop result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 1001;
	private static final int REQUEST_CODE_CROP_IMAGE = 1002;


	/**
	 * The crop activity writes its output here, and the crop branch of onActivityResult decodes
	 * this file and then deletes it.
	 */
	private static final String STR_CROP_IMAGE_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/crop.jpg";
	/**
	 * File URI form of the crop path, handed to the crop activity as its output target.
	 */
	private static final Uri URI_CROP_IMAGE = Uri.parse("file://"
			+ STR_CROP_IMAGE_PATH);
    /**
     * saveUriToFile copies the picked image here when the media store query throws; the crop
     * result handler deletes it.
     */
    private static final String STR_PICKED_IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/picked.jpg";


    private boolean mFirstRun = false;
	/**
	 * Holds the last profile from the repository or the one doFinish builds; null means none was
	 * loaded, which isProfileChange counts as a change.
	 */
	private Profile mProfile = null;
	private ProfileRepository mProfileRepo;
	private ProfileRepository.ProfileObserver mProfileObserver;
	// XML
	private ImageView mImageView;
	private EditText mEditText;
	private RadioGroup mGenderGroup;
	// Variable
	private Bitmap mUserSelectedPhoto = null;
	/**
	 * Holds the avatar loaded from disk at startup, which onDestroy recycles.
	 */
	private Bitmap mCurrentPhoto = null;
	private ProgressDialog mProgressDialog = null;
	Context mContext;
	/**
	 * Holds the chosen birthday with a zero-based month; the date picker opens on it and
	 * getBirthday encodes it back to UTC millis.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * 0 means metric and 1 imperial; getHeightUnit and getWeightUnit refresh these from the
	 * on-screen labels.
	 */
	private int mHeightUnit;
	private int mWeightUnit;
	private TextView spinner_birthday;
	private TextView spinner_weight;
	private TextView spinner_height;
	private TextView bmi_value;
	private Button mButton;
	/**
	 * Hold the height in centimetres and the weight in kilograms, whatever unit is on screen; the
	 * dialogs convert into these on Done, and checkBMI reads them.
	 */
	private int metricHeight;
	private int metricWeight;
	private PermissionCheckHelper mPermissionCheckHelper = null;

	/**
	 * Leaves mFirstRun false when there is no intent or no such extra.
	 */
	private void getExtrasFromIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			mFirstRun = intent.getBooleanExtra(EXTRA_BOOLEAN_FIRST_RUN, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_wellness);
		// getExtrasFromIntent runs before initView, which reads mFirstRun for the button, menu and
		// action bar. initValue fills the form with defaults when no profile is loaded yet, and
		// the load callback runs it again once one arrives.
		getExtrasFromIntent();
        getProfile();
		initView();
		initValue();
		// Only built and made non-cancelable here; isProgressDialogShowing reports on it.
		mProgressDialog = new ZenfitProgressDialog(this,R.style.Style_Account_ProgressDialog);
		mProgressDialog.setCancelable(false);
        mContext = this;

		// Once a saved avatar loads, it replaces the image view's picture; load errors are
		// ignored, leaving the view as it was.
		AvatarFactory.loadImageFromDiskAsync(this, new AvatarFactory.callback<ProfileAvatar>() {
			@Override
			public void onSuccess(ProfileAvatar avatar) {
				mCurrentPhoto = avatar != null? avatar.bitmap: null;
				Log.d(TAG, "[loadAvatar] bmp = " + mCurrentPhoto);
				if (mCurrentPhoto != null && mImageView != null) {
						mImageView.setImageBitmap(mCurrentPhoto);
				}
			}
			@Override
			public void onError(String errMsg) { }
		});
        // The observer reloads the profile on each repository change, so onDestroy has to remove
        // it again.
        registerObserver();

		// Requests storage read access with an explanation tied to the profile photo; a grant
		// calls back onPermissionGranted.
		mPermissionCheckHelper = new PermissionCheckHelper(this,
				new PermissionCheckHelper.OnePermDlgTextStrategy(this,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						R.string.permission_set_up_profile_photo_explanation), this);
	}

    private void registerObserver() {
        // Each change reruns getProfile, which applies the loaded values to the form again through
        // initValue, replacing whatever the views show.
        mProfileObserver = new ProfileRepository.ProfileObserver() {
            @Override
            public void onChanged() {
                getProfile();
            }
        };
        // mProfileRepo was set by getProfile earlier in onCreate, so registration only happens
        // when a repository exists.
        if (mProfileRepo != null) {
            mProfileRepo.registerProfileObserver(mProfileObserver);
        }
    }

    private void unregisterObserver() {
        if (mProfileRepo != null) {
            mProfileRepo.unregisterProfileObserver(mProfileObserver);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.avatar_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//MenuItem Done invisible if it's from registration transaction.
		MenuItem doneMenu = menu.findItem(R.id.menu_done);
		doneMenu.setVisible(!mFirstRun);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation goes through onBackPressed, so it gets the same unsaved-change prompt.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_done:
			// Done saves the same way the first-run start button does.
			doFinish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        unregisterObserver();
		// Only the avatar loaded from disk is recycled here; a cropped photo still held in
		// mUserSelectedPhoto is left alone.
		if (mCurrentPhoto != null) {
			mCurrentPhoto.recycle();
		}
	}

	private void initValue() {
		// With no profile loaded, each field falls back to a default: no name, the sentinel
		// birthday, male, 170 cm, 60 kg and metric units.
		String name = mProfile != null? mProfile.getName():null;
		long millis = mProfile != null? mProfile.getBirthday(): -2208988800000L;
		int gender = mProfile != null? mProfile.getGender(): 0;
		metricHeight = mProfile != null? mProfile.getHeight(): 170;
		mHeightUnit = mProfile != null? mProfile.getHeight_unit(): 0;
		metricWeight = mProfile != null? mProfile.getWeight(): 60;
		mWeightUnit = mProfile != null? mProfile.getWeight_unit(): 0;

		mEditText.setText(name);
		Log.d(TAG, "[initValue], millis = " + millis);
		// A birthday at or below the sentinel, including the fallback used when no profile exists,
		// shows the default date instead.
		if (millis <= -2208988800000L) {
			setBirthday(DEFAULT_BIRTHDAY_YEAR,DEFAULT_BIRTHDAY_MONTH,DEFAULT_BIRTHDAY_DAY);
		} else {
			// Decoding in UTC matches getBirthday, which encodes in UTC, so a saved date reads
			// back as the same day whatever the device's time zone.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.clear();
			calendar.setTimeInMillis(millis);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			setBirthday(year,month,day);
		}
		// Any gender value other than 1 selects male.
		if (gender == 1) {
			setGender(R.id.gender_female);
		} else {
			setGender(R.id.gender_male);
		}

		// Passing true makes the imperial branches convert from metricWeight and metricHeight and
		// ignore the value argument.
		setWeightText(true, metricWeight, mWeightUnit);
		setHeightText(true, metricHeight, mHeightUnit);
	}

	private void initView() {
		mImageView = (ImageView) findViewById(R.id.profile_image);
		mImageView.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.edit_name);
		mGenderGroup = (RadioGroup) findViewById(R.id.gender_group);

		spinner_birthday = (TextView) findViewById(R.id.bitrhday_list);
		spinner_birthday.setOnClickListener(this);
		spinner_weight = (TextView) findViewById(R.id.weight_list);
		spinner_weight.setOnClickListener(this);
		spinner_height = (TextView) findViewById(R.id.height_list);
		spinner_height.setOnClickListener(this);

		mButton = (Button) findViewById(R.id.start_btn);
		mButton.setOnClickListener(this);
		bmi_value = (TextView) findViewById(R.id.bmi_value);

		// The start button only appears on first run; at other times saving goes through the Done
		// menu item.
		mButton.setVisibility(mFirstRun? View.VISIBLE: View.GONE);

		// Rebuilds the menu so that onPrepareOptionsMenu sees the mFirstRun value read in
		// onCreate.
		invalidateOptionsMenu();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// First run shows no up arrow; editing an existing profile shows one, which leads to
			// onBackPressed.
			if (mFirstRun) {
				actionBar.setTitle(getString(R.string.profile_title));
				actionBar.setDefaultDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
			} else {
				actionBar.setTitle(getString(R.string.profile_edit_title));
				actionBar.setDefaultDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Asks for one local image from the external media store; the result arrives in
	 * onActivityResult under REQUEST_CODE_PICK_IMAGE, and if no activity can handle the request, a
	 * toast tells the user.
	 */
	private void startPickPhotoActivity() {
		try {
			Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
			pickPhotoIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pickPhotoIntent.setType("image/*");
			pickPhotoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			pickPhotoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			startActivityForResult(pickPhotoIntent, REQUEST_CODE_PICK_IMAGE);
		} catch (Exception ex) {
			Log.e(TAG, "Unable to select photo: No activity available for this action!");
			Toast.makeText(mContext, R.string.msg_no_available_activity, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_image:
			// Checks SDK permission to read external storage
			boolean doJob = true;
			// Before API 23 permissions come with the install, so the picker opens at once; from
			// then on a missing grant hands the request to the helper, and the picker opens later
			// from onPermissionGranted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				if (permCheck != PackageManager.PERMISSION_GRANTED) {
					doJob = false;
					mPermissionCheckHelper.checkPermission();
				}
			}
			if (doJob) {
				startPickPhotoActivity();
			}
			break;
		case R.id.bitrhday_list:
			startAgePicker();
			break;
		case R.id.weight_list:
			createWeightPickerDialog();
			break;
		case R.id.height_list:
			createHeightPickerDialog();
			break;
		case R.id.start_btn:
			doFinish();
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result so the helper can match its own request and call
		// onPermissionGranted.
		mPermissionCheckHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onPermissionGranted() {
		startPickPhotoActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any result other than OK, such as a cancelled pick or crop, is only logged, and the
		// current photo stays.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_PICK_IMAGE:
					Uri selectedUri = intent != null ? intent.getData() : null;
					if (selectedUri != null) {
						// A picked image goes straight on to cropping; only the crop result
						// produces a bitmap.
						startCropActivity(selectedUri);
					} else {
						Log.w(TAG, "[onActivityResult], return data from pick is null");
					}
					break;
				case REQUEST_CODE_CROP_IMAGE:
					// Reading and decoding the file runs off the main thread, and onPostExecute
					// swaps the bitmap in on the main thread.
					AsyncTask<Void, Void, Bitmap> cropImageTask = new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params) {
							// delete the temp picked image if possible
							File tempPickedImage = new File(STR_PICKED_IMAGE_PATH);
							if (tempPickedImage.exists()) {
								tempPickedImage.delete();
								Log.d(TAG, "temp picked image was deleted.");
							}

							Bitmap bmp = null;
							File tempImage = new File(STR_CROP_IMAGE_PATH);
							if (tempImage.exists()) {
								BitmapFactory.Options boi = new BitmapFactory.Options();
								// reduce memory usage
								boi.inPreferredConfig = Bitmap.Config.RGB_565;
								// A failed decode returns null, so onPostExecute keeps the
								// previous photo; the crop file is deleted either way.
								bmp = BitmapFactory.decodeFile(STR_CROP_IMAGE_PATH, boi);
								if (bmp == null) {
									Log.w(TAG, "decode temp crop image error");
								}
								tempImage.delete();
							} else {
								Log.w(TAG, "temp crop image doesn't exist");
							}
							return bmp;
						}
						@Override
						protected void onPostExecute(Bitmap bmp) {
							if (bmp != null) {
								// An earlier crop that was never saved is recycled before the new
								// bitmap replaces it.
								if (mUserSelectedPhoto != null) {
									mUserSelectedPhoto.recycle();
								}
								mUserSelectedPhoto = bmp;
								if (mImageView != null) {
									mImageView.setImageBitmap(bmp);
								}
							}
						}
					};
					cropImageTask.execute();
					break;
			}
		} else {
			Log.i(TAG, "[onActivityResult], user cancel, requestCode = " + requestCode);
		}
	}

	/**
	 * Resolves the picked URI to a file on a background task, then starts the crop activity on the
	 * main thread with that file as its input.
	 */
	private void startCropActivity(Uri sourceUri) {
		AsyncTask<Uri, Void, File> loadPickedImageTask = new AsyncTask<Uri, Void, File>() {
			@Override
			protected File doInBackground(Uri... params) {
				Uri sourceUri = null;
				String imagePath = null;
				if (params != null && params.length > 0) {
					sourceUri = params[0];
					Log.w(TAG, "[startCropActivity], sourceUri = " + sourceUri.toString());
					if (sourceUri != null) {
						Cursor cursor = null;
						try {
							// Reads the media store's DATA column as the file path. If the query
							// throws, the catch block copies the image to STR_PICKED_IMAGE_PATH
							// and uses that path instead. A query that succeeds without a row
							// leaves the path null.
							cursor = ProfileActivity.this.getContentResolver().query(sourceUri, null, null, null, null);

							// If the data was retrieved from Gallery
							if (cursor != null && cursor.moveToNext())
							{
								imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
							}
						} catch (Exception ex) {
							// Debug the message while the image is picked from Gallery or no data is found
							String errorMsg = "Exception when query picked photo: uri: " + sourceUri;
							// Adds the row count and column names to the log message, inside its
							// own try so that a failing cursor still lets the copy go ahead.
							if (cursor != null) {
								try {
									errorMsg += "\ncursor.count = " + cursor.getCount();
									errorMsg += "\n{";
									String[] columns = cursor.getColumnNames();
									if (columns != null && columns.length > 0) {
										for (String col : columns) {
											errorMsg += ", " + col;
										}
									}
									errorMsg += "}";
								} catch (Exception ex2) {
									errorMsg += "\n parse cursor data failed";
								}
							}
							Log.w(TAG, errorMsg);
							ex.printStackTrace();

							imagePath = saveUriToFile(sourceUri);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
				File file = null;
				// A null path ends the chain: onPostExecute receives null and no crop starts.
				if (imagePath != null) {
					Log.v(TAG, "[startCropActivity] file path = " + imagePath);
					file = new File(imagePath);
				} else {
					Log.w(TAG, "[startCropActivity], can't retrieve selected file path. sourceUri = " + sourceUri);
				}
				return file;
			}

			@Override
			protected void onPostExecute(File file) {
				if (file != null) {
					Uri photoURI = Uri.fromFile(file);

					// On Android M or later the file is shared as a FileProvider content URI; if
					// that lookup throws, the file URI made just above is kept.
					if (WellnessUtils.isAndroidMorLater()) {
						try {
							photoURI = FileProvider.getUriForFile(mContext, "com.teltario.wellness.fileprovider", file);
						} catch (Exception ex) {
							Log.e(TAG, "Unable to get Uri by FileProvider.getUriForFile. " + ex);
						}
					}

					if (photoURI != null) {
						Log.v(TAG, "photoURI: " + photoURI.toString());

						// The output is square, at half the avatar width dimension rounded to
						// whole pixels; a 160-pixel dimension, for example, asks for an 80 by 80
						// image.
						int requestW = Math.round(getResources().getDimension(R.dimen.drawer_left_image_avatar_width) / 2);
						int requestH = requestW;
						Intent intent = new Intent("com.android.camera.action.CROP");
						// The read grant lets the crop activity open the FileProvider content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(photoURI, "image/*");
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);// 裁剪框比例
						intent.putExtra("outputX", requestW);
						intent.putExtra("outputY", requestH);// 输出图片大小
						intent.putExtra("scale", true);
						intent.putExtra("circleCrop", true);
						// With return-data off and EXTRA_OUTPUT set, the crop is written to
						// STR_CROP_IMAGE_PATH, which the REQUEST_CODE_CROP_IMAGE branch decodes.
						intent.putExtra("return-data", false);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, URI_CROP_IMAGE);
						intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

						try {
							startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
						} catch (Exception ex) {
							Log.e(TAG, "Unable to crop photo: No activity available for this action!");
							Toast.makeText(mContext, R.string.msg_no_available_activity, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

            // Copies the URI's content into STR_PICKED_IMAGE_PATH in reads of up to 1024 bytes and
            // returns that path. It returns null if either stream is null or any step throws. Each
            // write copies only the bytes just read, and the loop ends when read returns zero or
            // less.
            private String saveUriToFile(Uri uri) {
                byte[] buffer = new byte[1024];
                File tempImage = new File(STR_PICKED_IMAGE_PATH);
                String filepath = null;
                if (tempImage != null) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = ProfileActivity.this.getContentResolver().openInputStream(uri);
                        out = new FileOutputStream(tempImage);
                        if (in != null && out != null) {
                            int read = 0;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
                            }
                            // now we have the temp picked image under the STR_PICKED_IMAGE_PATH
                            filepath = STR_PICKED_IMAGE_PATH;
                        } else {
                            Log.w(TAG, "[saveUriToFile] file stream is null");
                        }
                    } catch(Exception ex) {
                        Log.e(TAG, "[saveUriToFile] went wrong." + ex);
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        } catch (Exception ex2) {
                            Log.e(TAG, "[saveUriToFile] failed to close files." + ex2);
                        }
                    }
                } else {
                    Log.w(TAG, "temp picked image doesn't exist");
                }
                return filepath;
            }
		};
		loadPickedImageTask.execute(sourceUri);
	}

	/**
	 * Opens on the stored birthday; a confirmed date updates the fields and the label the same way
	 * setBirthday does.
	 */
	public void startAgePicker() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Log.i(TAG , "year = " + year + " "
								+ ",monthOfYear = " + monthOfYear + " "
								+ ",dayOfMonth = " + dayOfMonth);
						mYear = year;
						mMonth = monthOfYear;
						mDay = dayOfMonth;
						DateFormat dateformat = android.text.format.DateFormat.getDateFormat(ProfileActivity.this);
						// Formatting in UTC with a UTC calendar keeps the shown day equal to the
						// picked one whatever the device's zone.
						dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						calendar.clear();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						String date = dateformat.format(calendar.getTime());
						Log.i(TAG, "date = " + date);
						spinner_birthday.setText(date);
					}
				}, mYear, mMonth, mDay);
		datePickerDialog.show();
	}

	/**
	 * The unit picker has two entries, 0 for centimetres and 1 for feet. The number picker shows
	 * centimetres directly from 55 to 272, or in feet mode an index from 0 to 85 displayed through
	 * ft_array.
	 */
	private void createHeightPickerDialog() {
		View v = getLayoutInflater().inflate(R.layout.height_picker_profile_layout, null);
		final ZenfitNumberPicker height_num = (ZenfitNumberPicker) v
				.findViewById(R.id.height_num_picker);
		final ZenfitNumberPicker height_unit = (ZenfitNumberPicker) v
				.findViewById(R.id.height_unit_picker);
		height_unit.setMaxValue(1);
		height_unit.setDisplayedValues(new String[] {
				getString(R.string.profile_height_cm),
                getString(R.string.profile_height_ft) });
		// The one-element array lets the listeners update the dialog's working centimetre value;
		// it starts from metricHeight.
		final int[] pendingHeight = { metricHeight };
		height_unit.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (oldVal == 0 && newVal == 1) {
					// If cmToInches uses 2.54 cm per inch, 170 cm becomes 66.9, rounds to 67
					// inches and shows at index 67 - 22 = 45.
					pendingHeight[0] = height_num.getValue();
					height_num.setMinValue(0);
					height_num.setMaxValue(85);
					height_num.setDisplayedValues(getResources()
							.getStringArray(R.array.ft_array));
					int inches = Math.round(WellnessUtils.cmToInches(pendingHeight[0]));
					int displayValue = inches - INCH_OFFSET;
					height_num.setValue(displayValue);
				}
				if (oldVal == 1 && newVal == 0) {
					int inches = height_num.getValue();
					height_num.setDisplayedValues(null);
					height_num.setMinValue(55);
					height_num.setMaxValue(272);
					// The picker value is an index, so INCH_OFFSET is added before converting.
					// The dialog's cm value is replaced only when the result differs by more than
					// 2 cm, so a cm to ft to cm round trip that rounds by a centimetre or two
					// keeps the original cm value.
					int roundHeight = Math.round(WellnessUtils.inchesToCm(inches + INCH_OFFSET));
					// Starting from 170 cm, index 45 maps back to 67 inches, or 170.18, which
					// rounds to 170 and is within 2, so 170 stays; index 46 gives 68 inches, or
					// 172.72, which rounds to 173 and is 3 away, so 173 replaces it.
					if (Math.abs(roundHeight - pendingHeight[0]) > 2) {
						pendingHeight[0] = roundHeight;
					}
					height_num.setValue(pendingHeight[0]);
				}
			}
		});


		// The dialog opens in the unit the form currently shows, as read from the height label.
		switch (getHeightUnit()) {
		case 0:
			height_num.setMinValue(55);
			height_num.setMaxValue(272);
			height_num.setValue(metricHeight);
			height_unit.setValue(0);
			break;
		case 1:
			height_num.setMinValue(0);
			height_num.setMaxValue(85);
			height_num.setDisplayedValues(getResources().getStringArray(
					R.array.ft_array));
			int inches = Math.round(WellnessUtils.cmToInches(metricHeight));
			int displayValue = inches - INCH_OFFSET;
			height_num.setValue(displayValue);
			height_unit.setValue(1);
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (builder != null) {
			builder.setTitle(getString(R.string.profile_height_name))
					.setView(v)
					.setPositiveButton(R.string.profile_number_picker_done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									height_unit.clearFocus();
									height_num.clearFocus();
									switch (height_unit.getValue()) {
									case 0:
										// In centimetre mode the picked value is stored unchanged.
										metricHeight = height_num.getValue();
										break;
									case 1:
										int inches = height_num.getValue();
										int roundHeight  = Math.round(WellnessUtils.inchesToCm(inches + INCH_OFFSET));
										// This uses the same 2 cm tolerance as the unit switch.
										// Confirming a feet value that converts back close to the
										// dialog's cm value keeps that cm value, so the height
										// does not drift.
										if (Math.abs(roundHeight - pendingHeight[0]) > 2) {
											metricHeight = roundHeight;
										} else {
											metricHeight = pendingHeight[0];
										}
										break;
									}
									// The label shows the picked value in the picked unit; in feet
									// mode setHeightText adds INCH_OFFSET to the index.
									setHeightText(false, height_num.getValue(), height_unit.getValue());
								}
							});
			AlertDialog dialog = builder.create();
			if (dialog != null) {
				dialog.show();
				if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				}
			}
		}
	}

	/**
	 * Kilograms use a range of 15 to 453 and pounds 33 to 999; each unit switch converts the
	 * current value and rounds it to a whole number.
	 */
	private void createWeightPickerDialog() {
		View v = getLayoutInflater().inflate(R.layout.weight_picker_profile_layout, null);
		final ZenfitNumberPicker weight_num = (ZenfitNumberPicker) v.findViewById(R.id.weight_num_picker);
		final ZenfitNumberPicker weight_unit = (ZenfitNumberPicker) v.findViewById(R.id.weight_unit_picker);

		weight_unit.setMaxValue(1);
		weight_unit.setDisplayedValues(new String[] {
                getString(R.string.profile_weight_kg),
                getString(R.string.profile_weight_lbs) });
		weight_unit.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (oldVal == 0 && newVal == 1) {
					// Weight has no tolerance. Each switch reconverts and rounds, so kg to lbs to
					// kg can move the picked weight by a rounding step.
					int kg = weight_num.getValue();
					weight_num.setMinValue(33);
					weight_num.setMaxValue(999);
					float lb = WellnessUtils.kgToLbs(kg);
					// If kgToLbs uses about 2.2046 lb per kg, 60 kg becomes 132.3, shown as 132
					// lbs; switching back gives 59.9, which rounds to 60 kg.
					weight_num.setValue(Math.round(lb));
				}
				if (oldVal == 1 && newVal == 0) {
					int lb = weight_num.getValue();
					weight_num.setMinValue(15);
					weight_num.setMaxValue(453);
					weight_num.setValue(Math.round(WellnessUtils.lbsToKg(lb)));
				}
			}
		});
		// The dialog opens in the unit the form currently shows, as read from the weight label.
		switch (getWeightUnit()) {
			case 0:
				weight_num.setMinValue(15);
				weight_num.setMaxValue(453);
				weight_num.setValue(metricWeight);
				weight_unit.setValue(0);
				break;
			case 1:
				weight_num.setMinValue(33);
				weight_num.setMaxValue(999);
				int lbs = Math.round(WellnessUtils.kgToLbs(metricWeight));
				weight_num.setValue(lbs);
				weight_unit.setValue(1);
				break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (builder != null) {
			builder.setTitle(getString(R.string.profile_weight_name))
					.setView(v)
					.setPositiveButton(
							R.string.profile_number_picker_done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									weight_unit.clearFocus();
									weight_num.clearFocus();
									switch (weight_unit.getValue()) {
									case 0:
										metricWeight = weight_num.getValue();
										break;
									case 1:
										int lb = weight_num.getValue();
										// Pounds are stored as whole kilograms; 150 lbs, for
										// example, is about 68.04 and is stored as 68.
										metricWeight = Math.round(WellnessUtils.lbsToKg(lb));
										break;
									}
									setWeightText(false, weight_num.getValue(), weight_unit.getValue());
								}
							});
			AlertDialog dialog = builder.create();
			if (dialog != null) {
				dialog.show();
				if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				}
			}
		}
	}

	/**
	 * Writes the label as value, a space and the unit name; getWeightUnit later splits on that
	 * space, so the label must keep this two-token form. Each call ends by recomputing BMI.
	 */
	private void setWeightText(boolean init, int value, int unit) {
		Log.i(TAG, "setWeightText()::unit = " + unit);
		switch (unit) {
			case 0:
				spinner_weight.setText(value +" "+ getString(R.string.profile_weight_kg));
				break;
			case 1:
				// On init the pound figure comes from metricWeight; after the dialog, the picked
				// pound value is shown unchanged.
				if (init) {
					int lbs = Math.round(WellnessUtils.kgToLbs(metricWeight));
					spinner_weight.setText(lbs +" "+ getString(R.string.profile_weight_lbs));
				} else {
					spinner_weight.setText(value +" "+ getString(R.string.profile_weight_lbs));
				}
				break;
		}
		checkBMI();
	}

	/**
	 * The feet label contains no space, so getHeightUnit can tell it from the two-token centimetre
	 * label; each call ends by recomputing BMI.
	 */
	private void setHeightText(boolean init, int value, int unit) {
		Log.i(TAG, "setHeightText()::unit = " + unit);
		switch (unit) {
			case 0:
				spinner_height.setText(value +" "+ getString(R.string.profile_height_cm));
				break;
			case 1:
				int inches;
				if (init) {
					inches = Math.round(WellnessUtils.cmToInches(metricHeight));
				} else {
					inches = value + INCH_OFFSET;
				}
				// 67 inches gives 67 / 12 = 5 feet and 67 % 12 = 7 inches, shown as 5'7".
				int feet = inches / 12;
				int inch = inches % 12;
				spinner_height.setText(feet + "'" + inch + "\"");
				break;
		}
		checkBMI();
	}

	/**
	 * A label that does not split into two tokens, or whose unit matches neither name, leaves
	 * mWeightUnit as it was.
	 */
	private int getWeightUnit() {
		String weightsText[] = spinner_weight.getText().toString().split(" ");
		if (weightsText.length == 2) {
			if (weightsText[1].equalsIgnoreCase(getString(R.string.profile_weight_kg))) {
				mWeightUnit = 0;
			}
			if (weightsText[1].equalsIgnoreCase(getString(R.string.profile_weight_lbs))) {
				mWeightUnit = 1;
			}
		}
		return mWeightUnit;
	}

	/**
	 * A two-token label sets 0 only when its second token is the centimetre name; any other token
	 * count means feet.
	 */
	private int getHeightUnit() {
		String heightsText[] = spinner_height.getText().toString().split(" ");
		if (heightsText.length == 2) {
			if (heightsText[1].equalsIgnoreCase(getString(R.string.profile_height_cm))) {
				mHeightUnit = 0;
			}
		} else {
			//For feet & inches format length is more than 2
			mHeightUnit= 1;
		}
		return mHeightUnit;
	}

	private void checkBMI(){
		if(metricHeight != 0 && metricWeight != 0){
			// BMI is kilograms over metres squared, hence the 10000 factor for centimetres,
			// rounded to one decimal. For 60 kg and 170 cm, 600000 / 28900 = 20.76, and times 10
			// rounds to 208, giving 20.8. A zero height or weight leaves the label unchanged.
			float bmi = (float) Math.round(10000 * metricWeight / ((float)metricHeight * metricHeight) * 10) / 10;
			bmi_value.setText(String.valueOf(bmi));
		}
	}

	/**
	 * Stores the date and shows it in the device's date format, formatting in UTC so the shown day
	 * matches the stored fields.
	 */
	private void setBirthday(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
		DateFormat dateformat = android.text.format.DateFormat.getDateFormat(this);
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		String date = dateformat.format(calendar.getTime());
		spinner_birthday.setText(date);
	}

	/**
	 * Returns midnight UTC of the chosen day in millis; clear() drops the current time first, so
	 * the same date always gives the same value, which the comparison in isProfileChange depends
	 * on.
	 */
	private long getBirthday() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(mYear, mMonth, mDay);
		return calendar.getTimeInMillis();
	}

	private void setGender(int viewId) {
		mGenderGroup.check(viewId);
	}

	/**
	 * Also returns 0 when no button is checked.
	 */
	private int getGender() {
		int checkedId = mGenderGroup.getCheckedRadioButtonId();
		if (checkedId == R.id.gender_male) {
			return 0;
		} else if (checkedId == R.id.gender_female) {
			return 1;
		}
		return 0;
	}

	/**
	 * An empty or null name fails; the field then shows an error and takes focus.
	 */
	private boolean checkNameValid(String name) {
		boolean isValid = false;
		if (!TextUtils.isEmpty(name)) {
			isValid = true;
		} else {
			if (mEditText != null) {
				mEditText.setError(getString(R.string.profile_name_invalid));
				mEditText.requestFocus();
			}
		}
		return isValid;
	}

    /**
     * Compares the form with mProfile field by field, with height and weight in metric and units
     * as 0 or 1. With no loaded profile, or on first run, it always reports a change, so first run
     * always saves.
     */
    private boolean isProfileChange(String name, long birthday, int gender, int w, int wUnit, int h, int hUnit) {
        boolean isChange = false;

        if (mProfile != null) {
            isChange |= !name.equals(mProfile.getName());
            isChange |= birthday !=  mProfile.getBirthday();
            isChange |= gender != mProfile.getGender();
            isChange |= w != mProfile.getWeight();
            isChange |= wUnit != mProfile.getWeight_unit();
            isChange |= h != mProfile.getHeight();
            isChange |= hUnit != mProfile.getHeight_unit();
            isChange |= mFirstRun;
        } else {
            isChange = true;
        }

        return isChange;
    }

	private void doFinish() {
        // Units are read back from the labels first, since the form keeps only the metric values.
        int heightUnit = getHeightUnit();
        int weightUnit = getWeightUnit();
        int currentGender = getGender();
        long currentBirthday = getBirthday();
        String currentName = mEditText.getText().toString();

		boolean isNameValidate = checkNameValid(currentName);
		if (isNameValidate) {

			// First run starts the data-layer listener service before any save, whether or not
			// anything changed.
			if (mFirstRun) {
				Intent serviceIntent = new Intent(mContext, MobileDataLayerListenerService.class);
				mContext.startService(serviceIntent);
			}
			boolean isProfileChange = isProfileChange(currentName, currentBirthday, currentGender, metricWeight, weightUnit, metricHeight, heightUnit);
			if (isProfileChange) {
				if (mProfile != null) {
					mProfile.setName(currentName);
					mProfile.setGender(currentGender);
					mProfile.setBirthday(currentBirthday);
					mProfile.setHeight(metricHeight);
					mProfile.setHeight_unit(heightUnit);
					mProfile.setWeight(metricWeight);
					mProfile.setWeight_unit(weightUnit);
                    // Update the distance unit after OOBE
					if (mFirstRun) {
						// The distance unit is set to imperial (1) only when both height and
						// weight are imperial, and only on first run; later edits keep the stored
						// distance unit.
						if (heightUnit != 0 && weightUnit != 0) {
							mProfile.setDistance_unit(1);
						} else {
							mProfile.setDistance_unit(0);
						}
					}
				} else {
                    // The profile is absent if it's the first time to login, so just write a default avatar.
                    if (mFirstRun) {
                        // With no stored profile on first run, the chosen gender is also written
                        // to the avatar preferences as a male flag.
                        SharedPreferences sp = getSharedPreferences("pref_avatar", MODE_PRIVATE);
                        if (sp != null) {
                            SharedPreferences.Editor edit = sp.edit();
                            if (edit != null) {
                                edit.putBoolean("pref_avatar_is_male", currentGender == 0);
                                edit.apply();
                            }
                        }
                    }
                    // The profile is absent if it's the first time to login, so create one.
					int distanceUnit = (heightUnit != 0 && weightUnit != 0)? 1 : 0;
					// Builds the new profile with id 0; updateProfileToDB takes the id of a stored
					// row if one turns up.
					mProfile = new Profile(0L, null, null, -1, null, currentName, null,
							currentGender, metricHeight, heightUnit,
							metricWeight, weightUnit, 0L, distanceUnit, currentBirthday);
				}
			}

			boolean photoChange = (mUserSelectedPhoto != null);
			if (isProfileChange || photoChange) {
                //  final uses to inform lambda function or inner class the var changes.
                final boolean hasPhoto = photoChange;
                final Bitmap photo = mUserSelectedPhoto;
                // Clearing the field hands the bitmap to the thread, and a later back press no
                // longer sees a pending photo.
                mUserSelectedPhoto = null;
				// The avatar write and the database update run off the main thread. The photo is
				// still shown in the image view, so it is not recycled here.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (hasPhoto) {
							String errMsg = AvatarFactory.saveBmpToDisk(ProfileActivity.this, photo, true);
							Log.i(TAG, "[doFinish], saveBmpToDisk = " + TextUtils.isEmpty(errMsg));
						}
						// When the profile changed, the screen closes from the repository callback
						// inside updateProfileToDB; a photo-only save closes right here.
						if (isProfileChange) {
                            if (mFirstRun) {
                                // First run also records the distance unit for the weather
                                // settings, as 0 or 1.
                                WeatherPreference.writeOOBEUnit(ProfileActivity.this
										, mProfile.getDistance_unit() == 0? 0: 1);

                            }
                            // Update to database.
                            updateProfileToDB(mProfile);
						} else {
                            // still go to MainActivity if having not a change.
                            gotoMainActivity(true);
						}
					}
				}).start();


			} else {
                // With no change and no new photo the screen just closes, opening MainActivity on
                // first run.
                gotoMainActivity();
            }
		}
	}

    /**
     * Fetches the stored profile first so the update reuses its id, and adds the profile when none
     * is stored. The synced time is stamped just before writing, and the screen closes only from a
     * callback carrying this class's request code.
     */
    private void updateProfileToDB(Profile currentProfile) {
        ProfileRepository repository = FitnessRepositories.getProfileRepository();
        repository.getProfile(this, ProfileActivity.class.hashCode(), new ProfileRepository.GetProfileCallback() {
            @Override
            public void onProfileLoaded(int requestCode, Profile databaseProfile) {
                if (requestCode == ProfileActivity.class.hashCode()) {
                    currentProfile.setSyncedTime(System.currentTimeMillis());
                    if (databaseProfile != null) {
                        currentProfile.setId(databaseProfile.getId());
                        repository.updateProfile(ProfileActivity.this, currentProfile);
                    } else {
                        repository.addProfile(ProfileActivity.this, currentProfile);
                    }
                    gotoMainActivity(true);
                }
            }
        });
    }

    private void gotoMainActivity() {
        gotoMainActivity(false);
    }

	/**
	 * On first run MainActivity starts before this screen finishes; otherwise the screen only
	 * finishes.
	 */
	private void gotoMainActivity(boolean uploadProfile) {
		if (mFirstRun) {
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			startActivity(i);
		}
		finish();
	}


	/**
	 * OK saves through doFinish, which still stops on an empty name and keeps the screen open;
	 * Cancel closes without saving.
	 */
	private void showSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (builder != null) {
			builder.setMessage(R.string.profile_save_title)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doFinish();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
			AlertDialog dialog = builder.create();
			if (dialog != null) {
				dialog.show();
				if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				}
				if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// First run closes without saving or prompting.
		if (mFirstRun) {
			finish();
		} else {
			boolean photoChange = (mUserSelectedPhoto != null);
            // Runs the same comparison doFinish uses, with the units read from the labels.
            boolean profileChange = isProfileChange(mEditText.getText().toString(), getBirthday(), getGender()
                    , metricWeight, getWeightUnit(), metricHeight, getHeightUnit());
            if (photoChange || profileChange) {
				showSaveDialog();
            } else {
				finish();
			}
		}
	}

    /**
     * Fetches the profile through the repository. When the callback carries this request code and
     * a non-null profile, it stores the profile and refills the form through initValue; a null
     * result keeps the current mProfile and form.
     */
    private void getProfile() {
        mProfileRepo = FitnessRepositories.getProfileRepository();
        if (mProfileRepo != null) {
        	// The class hash code serves as the request code, so callbacks for any other code are
        	// ignored.
        	final int code = ProfileActivity.class.hashCode();
            mProfileRepo.getProfile(this, code, new ProfileRepository.GetProfileCallback() {
                @Override
                public void onProfileLoaded(int requestCode, Profile profile) {
					Log.i(TAG, "[getProfile], onProfileLoaded request code = " + code + ", return code = " + requestCode);
					if (requestCode == code) {
						if (profile != null) {
							mProfile = profile;
							initValue();
						} else {
							Log.w(TAG, "[getProfile], onProfileLoaded , profile is not valid");
						}
					}
                }
            });
        }
    }


	/**
	 * Returns true only when the dialog was created and is showing.
	 */
	protected boolean isProgressDialogShowing() {
		return mProgressDialog != null && mProgressDialog.isShowing();
	}
}
