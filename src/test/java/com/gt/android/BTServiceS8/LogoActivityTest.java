/*
 * Tests LogoActivity's grid of album covers, whose order the main screen's slideshow reads from a
 * "::"-separated list of URIs in SYS_Pref. The grid shows the slogan cell first, then the covers,
 * then an add-photo cell when a slot is free. Tapping a cell opens a dialog whose entries take a
 * photo, import from the gallery or delete. New pictures pass through the camera and a crop
 * activity that write to a FileProvider file under files/images, so setUp registers a gallery that
 * resolves pick and crop, and answer() plays the part of those apps. Tests that need the screen
 * set up call start() first.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gt.android.BTServiceS8.view.dynamicgrid.DynamicGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The album-cover grid: covers from the camera or the gallery, cropped; delete, reorder, reset. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
    /**
     * The permissions the screen requests at setup, in this order; start() grants them so setup
     * goes on.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Prefix of the built-in drawable URIs; covers() and cells() strip it, leaving the drawable
     * name.
     */
    static final String RES = "android.resource://com.gt.android.BTServiceS8/drawable/";
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);
    /**
     * Set by start() and reassigned after a recreate, since the old activity and its grid are
     * gone.
     */
    ActivityController<LogoActivity> controller;
    LogoActivity logo;
    DynamicGridView grid;

    /** The host's gallery app: it picks images and crops them. */
    @Before
    public void setUp() throws Exception {
        // each test has its own files folder: FileProvider must not keep the last test's root
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.Gallery");
        shadowOf(pm).addActivityIfNotPresent(gallery);
        for (String action : new String[] {Intent.ACTION_PICK, "com.android.camera.action.CROP"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addDataType("image/*");
            shadowOf(pm).addIntentFilterForActivity(gallery, filter);
        }
    }

    void start() {
        // Granted before setup, so the screen does not stop at its permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(LogoActivity.class).setup();
        logo = controller.get();
        grid = logo.findViewById(R.id.dynamic_grid);
    }

    /** The covers as the main screen's slideshow reads them. */
    List<String> covers() {
        List<String> covers = new ArrayList<>();
        // An unset preference splits into one empty string, which the length check drops.
        for (String uri : sys.getString("preference_useralbumcover_uris", "").split("::")) {
            if (uri.length() > 0) covers.add(uri.replace(RES, ""));
        }
        return covers;
    }

    List<String> cells() {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Unlike covers(), this includes the slogan and the add-photo cell.
            cells.add(((LogoActivity.PhotoItem) grid.getAdapter().getItem(i)).getUri().toString().replace(RES, ""));
        }
        return cells;
    }

    /** Taps a cell and picks an entry of the dialog it opens. */
    void tap(int position, int entry) {
        // The click goes through the adapter's item id, so the grid's item-click listener runs as
        // it would for a real tap.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    /** The camera or crop app writes a picture to EXTRA_OUTPUT and answers the request. */
    Uri answer(String action, Intent data) throws Exception {
        // Takes the next request started for a result and checks its action.
        ShadowActivity.IntentForResult request = shadowOf(logo).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Capture and crop requests carry an output URI from the app's FileProvider. Four bytes
        // are written to the matching file under files/images, so the screen finds a file there.
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out != null) {
            assertEquals("com.gt.android.BTServiceS8.provider", out.getAuthority());
            try (FileOutputStream file = new FileOutputStream(new File(logo.getFilesDir(), "images/" + out.getLastPathSegment()))) {
                file.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
            }
        }
        // The result comes back with the original request intent and RESULT_OK; a pick result
        // passes the chosen image in data.
        shadowOf(logo).receiveResult(request.intent, Activity.RESULT_OK, data);
        return out;
    }

    @Test
    public void deleteThenTakeAPhotoIntoTheFreeSlotCroppedThroughTheFileProvider() throws Exception {
        start();
        // Twelve cells: the slogan and eleven covers, with no free slot until a cover is deleted.
        assertEquals(12, grid.getAdapter().getCount());
        tap(3, 2); // ono3: delete
        assertEquals(10, covers().size());
        assertFalse(covers().contains("ono3"));
        // After the delete, the last cell is the add-photo slot, so the grid stays at twelve
        // cells.
        assertEquals("img_add_photo_enabled", cells().get(11));

        tap(11, 0); // the free slot: take a picture
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The crop asks for a square, aspectX 1, with an output width of 500.
        Intent crop = shadowOf(logo).peekNextStartedActivityForResult().intent;
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(500, crop.getIntExtra("outputX", 0));
        Uri photo = answer("com.android.camera.action.CROP", null);
        // The cropped file becomes the eleventh cover in the free slot, so the add-photo cell goes
        // and the grid is twelve again.
        assertEquals(11, covers().size());
        assertEquals(photo.toString(), covers().get(10));
        assertEquals(12, grid.getAdapter().getCount());
        File file = new File(logo.getFilesDir(), "images/" + photo.getLastPathSegment());
        assertTrue(file.exists());

        tap(11, 2); // delete the photo: its file goes too
        // Deleting a camera cover also removes its file under files/images.
        assertFalse(file.exists());
        assertEquals(10, covers().size());
    }

    @Test
    public void aPictureFromTheGalleryReplacesACoverInPlace() throws Exception {
        start();
        tap(2, 1); // ono2: import from the gallery
        // The gallery returns a content URI, and the crop that follows writes the cover file.
        answer(Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Uri first = answer("com.android.camera.action.CROP", null);
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals(first.toString(), cells().get(2));
        // The new picture replaces the cover in its own cell, and the next cell keeps its cover.
        assertEquals("ono3", cells().get(3));
        // The count stays at eleven because the new picture takes the old cover's place.
        assertEquals(11, covers().size());

        tap(2, 1); // again: the earlier cropped file is deleted
        answer(Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        Uri second = answer("com.android.camera.action.CROP", null);
        assertFalse(new File(logo.getFilesDir(), "images/" + first.getLastPathSegment()).exists());
        // The replaced cover is at list index 1, one below its cell position 2, because the slogan
        // is cell 0 and not in the list.
        assertEquals(second.toString(), covers().get(1));
    }

    @Test
    public void aScreenRecreatedWhileTheCropRunsTakesUpItsPicture() throws Exception {
        start();
        tap(2, 1);
        answer(Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The crop's output URI is read from the old activity's request before the recreate.
        Uri out = shadowOf(logo).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        controller.recreate(); // by the system, while the crop app is in front
        logo = controller.get();
        grid = logo.findViewById(R.id.dynamic_grid);
        // The result reaches the new activity with request code 3 and no data, and it still places
        // the picture in cell 2.
        logo.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(out.toString(), cells().get(2));
    }

    MotionEvent touch(int action, int position) {
        // Touch points are the centre of a visible cell, so the position is offset by the first
        // visible position.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
            cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
    }

    @Test
    public void dragReordersCoversButNotOverTheSlogan() {
        start();
        View cell = grid.getChildAt(2);
        // A long press on a cover returns true and starts the drag.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 2, grid.getAdapter().getItemId(2)));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2));
        // Dragging cell 2 over cells 3 and 4 moves its cover two places on. The move back to cell
        // 0 is refused because the slogan stays fixed.
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 4));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0)); // the slogan stays first
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        assertFalse(grid.isEditMode());
        assertEquals(java.util.Arrays.asList("ono1", "ono3", "ono4", "ono2", "ono5"), covers().subList(0, 5));
        assertEquals("img_music_mobifren_slogan", cells().get(0));

        // a long press on the slogan starts no drag; Back ends a drag instead of closing
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
        // Back during a drag ends the drag and keeps the screen open.
        grid.startEditMode(1);
        logo.onBackPressed();
        assertFalse(grid.isEditMode() || logo.isFinishing());
    }

    @Test
    public void optionsArtistNameAndReset() throws Exception {
        start();
        // Turning user covers on enables the all-artist box and the artist field.
        Screens.click(logo, R.id.checkbox_usercover);
        assertTrue(sys.getBoolean("preference_useralbumcover_onoff", false));
        assertTrue(logo.findViewById(R.id.checkbox_allartist).isEnabled() && logo.findViewById(R.id.editText1).isEnabled());
        Screens.click(logo, R.id.checkbox_allartist);
        assertTrue(sys.getBoolean("preference_useralbumcover_allartist", false));
        // With all artists chosen, the artist field is hidden but still takes text, and pausing
        // saves that text.
        assertEquals(View.INVISIBLE, logo.findViewById(R.id.editText1).getVisibility());
        ((EditText) logo.findViewById(R.id.editText1)).setText("Nell");
        controller.pause();
        assertEquals("Nell", sys.getString("preference_useralbumcover_artistname", null));

        controller.resume();
        // A cover is deleted and an images folder is made, so reset can be seen to restore eleven
        // covers and the default artist name and to remove the folder.
        tap(1, 2);
        new File(logo.getFilesDir(), "images").mkdirs();
        Screens.click(logo, R.id.btn_reset);
        assertEquals(11, covers().size());
        assertEquals("Wanna One", sys.getString("preference_useralbumcover_artistname", null));
        assertFalse(new File(logo.getFilesDir(), "images").exists());
    }

    @Test
    public void aDeniedPermissionClosesTheScreen() {
        logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // With no permissions granted, the screen requests all three at setup.
        assertArrayEquals(PERMISSIONS, shadowOf(logo).getLastRequestedPermission().requestedPermissions);
        // One denial among the results closes the screen; the call passes 101 as the request code.
        logo.onRequestPermissionsResult(101, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(logo.isFinishing());
    }
}
