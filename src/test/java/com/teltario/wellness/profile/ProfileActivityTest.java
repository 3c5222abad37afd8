/*
 * Robolectric tests of the profile screen, working against the real profile repository and its
 * SQLite table, which is emptied before each test. The first-run test checks that an empty name is
 * refused, then fills the form with imperial values. It expects metric values to be stored and the
 * main screen to be opened. The editing tests check that Done saves a changed name together with a
 * photo that went through pick and crop, and that a height picked and then cancelled is not saved.
 * pick() and the gallery provider supply dialog input and media answers.
 */
package com.teltario.wellness.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.teltario.wellness.Host;
import com.teltario.wellness.MainActivity;
import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.database.ZenfitDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProfileRepository repository = FitnessRepositories.getProfileRepository();

    @Before
    public void noProfileYet() {
        // The database helper is a process-wide singleton, so rows outlive a test; the profile
        // is row 1.
        SQLiteDatabase db = ZenfitDatabaseHelper.getInstance(context).getWritableDatabase();
        db.delete("profile_table", null, null);
        // Deleting the table's sqlite_sequence row resets its AUTOINCREMENT counter, so the next
        // insert gets id 1 again.
        db.delete("sqlite_sequence", "name = ?", new String[] {"profile_table"});
    }

    @Test
    public void firstRunStoresProfileInCmAndKgWithImperialUnitsThenStartOpensMain() {
        Intent intent = new Intent(context, ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_BOOLEAN_FIRST_RUN, true);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Runs the work posted while the screen was set up, so the fields are filled before the
        // test uses them.
        ShadowLooper.idleMainLooper();
        EditText name = activity.findViewById(R.id.edit_name);

        // An empty name is refused: the field shows its error and nothing is stored.
        activity.findViewById(R.id.start_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter your name", name.getError().toString());
        assertNull(repository.getProfile(context));
        // A refused start must not launch any screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        name.setText("Ann");
        activity.findViewById(R.id.gender_female).performClick();
        activity.findViewById(R.id.bitrhday_list).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(1990, Calendar.MAY, 20);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 5'10" is picker index 48 (70 inches), 165 lbs.
        pick(activity, R.id.height_list, R.id.height_unit_picker, R.id.height_num_picker, 0, 85, 48);
        // The weight range is set so 165 is picked directly, in pounds.
        pick(activity, R.id.weight_list, R.id.weight_unit_picker, R.id.weight_num_picker, 33, 999, 165);

        assertEquals("5'10\"", text(activity, R.id.height_list));
        assertEquals("165 lbs", text(activity, R.id.weight_list));
        // 703 * 165 / 70² = 23.67, shown to one decimal place as 23.7; in metric, 75 / 1.78² gives
        // the same.
        assertEquals("23.7", text(activity, R.id.bmi_value));

        activity.findViewById(R.id.start_btn).performClick();
        // Both the launch and the stored profile are awaited, since saving is not finished when
        // the click returns.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && repository.getProfile(context) != null);

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Profile stored = repository.getProfile(context);
        assertEquals("Ann", stored.getName());
        assertEquals(1, stored.getGender());
        // 70 inches = 177.8 cm, stored as 178; 165 lbs ≈ 74.8 kg, stored as 75.
        assertEquals(178, stored.getHeight());
        // Unit 1 is recorded because the picker's unit was switched to its second entry; distance
        // follows too, although no distance was picked.
        assertEquals(1, stored.getHeight_unit());
        assertEquals(75, stored.getWeight());
        assertEquals(1, stored.getWeight_unit());
        assertEquals(1, (int) stored.getDistance_unit());
        // The birthday is stored as midnight UTC of the chosen date.
        Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        birthday.clear();
        birthday.set(1990, Calendar.MAY, 20);
        assertEquals(birthday.getTimeInMillis(), stored.getBirthday());
    }

    @Test
    public void editingSavesTheChangeAndThePickedPhotoAsTheAvatar() throws Exception {
        // Runs each AsyncTask inline on the calling thread, so loading and saving finish before
        // the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        repository.addProfile(context, new Profile(0L, null, null, -1, null, "Ann", null,
                1, 165, 0, 55, 0, 0L, 0, 0L));
        // Needed before the screen reads the picked file from external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        EditText name = activity.findViewById(R.id.edit_name);
        assertEquals("Ann", name.getText().toString());
        name.setText("Anna");

        // The gallery answers the pick with an image whose file it names in its data column.
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        writeImage(picked);
        GalleryProvider.sPath = picked.getPath();
        // Registers the provider under the authority that the returned image URI names.
        Robolectric.setupContentProvider(GalleryProvider.class, "media.test");
        activity.findViewById(R.id.profile_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Acts as the gallery returning the chosen image's URI to the screen.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/images/1")));
        ShadowLooper.idleMainLooper();

        // The crop screen gets the picture through the app's FileProvider and writes its result
        // where the intent says.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The screen shares the picked file through its FileProvider under the "external" root
        // rather than passing the raw path.
        assertEquals("content://com.teltario.wellness.fileprovider/external/DCIM/photo.jpg",
                crop.getData().toString());
        // Writes a JPEG at the path given in EXTRA_OUTPUT, as the crop screen would, then reports
        // success.
        writeImage(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        File avatar = AvatarFactory.getAvatarFile(context);
        // The avatar file is written only on Done, not when the crop returns.
        assertFalse(avatar.exists());
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);

        assertTrue(avatar.length() > 0);
        assertEquals("Anna", repository.getProfile(context).getName());
    }

    @Test
    public void heightPickedButNotConfirmedIsNotSavedByDone() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        repository.addProfile(context, new Profile(0L, null, null, -1, null, "Ann", null,
                1, 165, 0, 55, 0, 0L, 0, 0L));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // The user scrolls to 180 cm, switches the unit to feet, then backs out of the dialog.
        activity.findViewById(R.id.height_list).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker unit = dialog.findViewById(R.id.height_unit_picker);
        NumberPicker num = dialog.findViewById(R.id.height_num_picker);
        num.setValue(180);
        unit.setValue(1);
        // setValue does not notify the change listener, so the unit switch from 0 to 1 is
        // delivered by hand.
        shadowOf(unit).getOnValueChangeListener().onValueChange(unit, 0, 1);
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);

        // The cancelled dialog leaves the profile's 165 cm unchanged.
        assertEquals(165, repository.getProfile(context).getHeight());
    }

    private static void writeImage(File file) throws Exception {
        // Makes the DCIM or crop-output folder first, since the file's folder may not exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 bitmap compressed as JPEG at quality 90 gives the screens a real, non-empty
            // image to decode and copy.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The gallery's media provider, answering a query for a picked image with its file path. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query answers with this path.
         */
        static String sPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A single DATA column with a single row, whatever URI, projection or selection is
            // asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {sPath});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Opens a picker dialog and confirms it with the unit, range and value the user scrolled to. */
    private static void pick(ProfileActivity activity, int rowId, int unitId, int numId, int min, int max, int value) {
        activity.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker unit = dialog.findViewById(unitId);
        NumberPicker num = dialog.findViewById(numId);
        // Because setValue does not notify the change listener, the range the unit switch would
        // bring is set directly on the number picker.
        unit.setValue(1);
        num.setMinValue(min);
        num.setMaxValue(max);
        num.setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails the test if Host.await reports that the condition was not met within its limit of
     * 20000.
     */
    static void waitFor(BooleanSupplier condition) {
        assertTrue(Host.await(condition, 20000));
    }
}
