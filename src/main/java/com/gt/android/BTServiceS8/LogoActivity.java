/*
 * Lets the user manage a twelve-slot grid of cover images, saved as one "::"-joined string of URIs
 * in the "SYS_Pref" preferences, plus two cover checkboxes and an artist name. Slot 0 always shows
 * a fixed slogan image, then come the saved user photos, then "add photo" placeholders counted by
 * the adapter's locked count. Tapping a slot opens a dialog to take a photo, pick from a gallery
 * or delete. Camera (request 1) and gallery (request 2) results both pass through cropImage, and
 * the crop result (request 3) replaces the slot at selectedPosition. The fields photoUri and
 * selectedPosition carry state across these activity round trips and survive recreation through
 * the saved instance state.
 */
package com.gt.android.BTServiceS8;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gt.android.BTServiceS8.view.FontTextView;
import com.gt.android.BTServiceS8.view.dynamicgrid.DynamicGridView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogoActivity extends Activity implements View.OnClickListener {
    private static final String TAG = LogoActivity.class.getName();
    private LogoGridAdapter adapter;
    private DynamicGridView gridView;

    private FontTextView artistNameView;
    private EditText artistNameEdit;
    private CheckBox userCoverCheckBox;
    private CheckBox allArtistCheckBox;

    /**
     * Increases by one for each PhotoItem built, across loads, so every item created while this
     * screen lives gets a different number.
     */
    private int nextId = 0;
    AlertDialog editDialog;
    AlertDialog addDialog;
    /**
     * Set on each grid tap; the delete action and the crop result (request 3) both read it later,
     * so it must still point at the tapped slot when they run.
     */
    protected int selectedPosition;


    /**
     * onRequestPermissionsResult checks results against indices 0, 1 and 2 of this array, so
     * reordering it changes which result is tested against which permission.
     */
    private String[] requiredPermissions ={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Holds the camera output, the picked image or the crop output, depending on which step ran
     * last; onActivityResult and cropImage read it between activity round trips.
     */
    private Uri photoUri;
    private SharedPreferences prefs;

    /**
     * userPhoto is true only for slots holding a user cover, which can be edited, dragged and
     * saved; the slogan slot and the add-photo placeholders use false.
     */
    class PhotoItem {
        Uri uri; // icon to display
        boolean userPhoto;

        public PhotoItem(Uri uri, int id, boolean userPhoto) {
            this.uri = uri;
            this.userPhoto = userPhoto;
        }

        public Uri getUri() {
            return uri;
        }
        public boolean getUserPhoto() {
            return userPhoto;
        }
    }
    /**
     * Deletes depth first, so a directory is emptied before its own delete; the first child that
     * fails stops the walk and yields false, leaving the rest in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list())
                if(!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;
        return fileOrDirectory.delete();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Collects only the permissions not yet granted and requests them together under code 101;
     * true means all three were already granted and no request was sent.
     */
    private boolean checkPermissions(){
        List<String> permissionNeededList = new ArrayList<>();

        for (String permission :requiredPermissions){
            if (ContextCompat.checkSelfPermission(this, permission)!= PackageManager.PERMISSION_GRANTED){
                permissionNeededList.add(permission);
            }
        }

        if (!permissionNeededList.isEmpty()){
            ActivityCompat.requestPermissions(this, permissionNeededList.toArray(new String[permissionNeededList.size()]), 101);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Code 101 matches the request sent by checkPermissions; any other code is ignored.
        switch (requestCode) {
            case 101:{
                // The screen closes if any one of the three permissions comes back denied.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(requiredPermissions[0])){
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                                closeActivity();
                            }
                        }
                        else if(permissions[i].equals(requiredPermissions[1])){
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                                closeActivity();
                            }
                        }
                        else if (permissions[i].equals(requiredPermissions[2])){
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                                closeActivity();
                            }
                        }
                    }
                } else {
                    // An empty result array means the request was interrupted before the user
                    // answered, and it is treated the same as a denial.
                    closeActivity();
                }
                return;
            }

        }
    }
    /**
     * Produces names such as "logo_143005_<digits>.jpg" in the app's private images folder,
     * creating the folder the first time.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());

        String imageFileName = "logo_" + timeStamp + "_";
        File dir  = new File(getFilesDir() + "/images/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The time stamp holds only the time of day, so two files made on different days can share
        // it; createTempFile adds digits of its own that keep each name unique.
        File imageFile = File.createTempFile(imageFileName, ".jpg", dir);

        return imageFile;
    }

    /**
     * Prefers the first resolved activity whose package name contains "gallery"; with none, the
     * plain intent goes out and the system picks the handler. Both cases report back under request
     * code 2.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);

        for (int i = 0; i < resInfos.size(); i++) {
            ResolveInfo resInfo = resInfos.get(i);
            if (resInfos.get(i) == null) {
                continue;
            }
            String packageName = resInfos.get(i).activityInfo.packageName;
            if (packageName.matches(".*gallery.*")) {
                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                startActivityForResult(intent, 2);
                return;
            }
        }
        startActivityForResult(intent, 2);
    }

    /**
     * Restores the checkboxes and artist name from preferences and applies the same enable and
     * visibility rules that onClick applies after a change.
     */
    private void initViews() {
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);

        boolean checkUser = prefs.getBoolean("preference_useralbumcover_onoff",false);
        userCoverCheckBox = findViewById(R.id.checkbox_usercover);
        userCoverCheckBox.setOnClickListener(this);
        userCoverCheckBox.setChecked(checkUser);

        checkUser = prefs.getBoolean("preference_useralbumcover_allartist",false);
        allArtistCheckBox = findViewById(R.id.checkbox_allartist);
        allArtistCheckBox.setOnClickListener(this);
        allArtistCheckBox.setChecked(checkUser);
        // The all-artist checkbox can be changed only while user covers are switched on.
        allArtistCheckBox.setEnabled(userCoverCheckBox.isChecked());


        artistNameView = findViewById(R.id.txtartistname);
        artistNameEdit = findViewById(R.id.editText1);
        String artistName = prefs.getString("preference_useralbumcover_artistname", "Wanna One");
        artistNameEdit.setText(artistName);
        artistNameEdit.setSelection(artistNameEdit.length());

        // Checking all-artist hides the name label and field; INVISIBLE keeps the space they take
        // in the layout.
        artistNameView.setVisibility(allArtistCheckBox.isChecked() ? View.INVISIBLE : View.VISIBLE);
        artistNameEdit.setVisibility(allArtistCheckBox.isChecked() ? View.INVISIBLE : View.VISIBLE);
        artistNameEdit.setEnabled(userCoverCheckBox.isChecked());
    }

    /**
     * The camera writes straight into a new private file shared through FileProvider, and photoUri
     * keeps that URI for onActivityResult under request code 1.
     */
    private void captureFromCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file;
        try {
            file = createImageFile();
        } catch (IOException e){
            // A failure to create the file closes the screen, and no camera intent is started.
            finish();
            e.printStackTrace();
            file = null;
        }
        if (file != null){
            photoUri = FileProvider.getUriForFile(this, "com.gt.android.BTServiceS8.provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Sends photoUri to a crop activity that writes a 500 by 500 JPEG with a 1:1 aspect into a new
     * private file; photoUri is then moved to that output so request code 3 picks up the cropped
     * image.
     */
    public void cropImage() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, file URIs cannot be shared directly, so read and write access to
            // the source is granted first to the stock camera package and then to the first crop
            // handler found.
            this.grantUriPermission("com.android.camera", photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !list.isEmpty()) {
            this.grantUriPermission(list.get(0).activityInfo.packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        int size = list.size();
        // With no activity able to handle the crop action, nothing starts and the image never
        // reaches the grid.
        if (size == 0) {
            return;
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 500);
            intent.putExtra("outputY", 500);
            intent.putExtra("scale", true);
            File croppedFile = null;

            try {
                croppedFile = createImageFile();
            } catch (IOException e) {
                // With no file for the result there is nothing to crop into.
                e.printStackTrace();
                return;
            }
            File folder = new File(getFilesDir() + "/images/");

            // Points at the same file just created, through the FileProvider authority, and
            // replaces the source URI from here on.
            photoUri = FileProvider.getUriForFile(this, "com.gt.android.BTServiceS8.provider", new File(folder.toString(), croppedFile.getName()));

            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());


            // Copied before any component is set, so this intent stays open to every crop handler
            // when no gallery package is found.
            Intent i = new Intent(intent);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Write access to the output URI goes to each crop handler, because which one runs is
            // not known in advance.
            for (int x = 0; x < list.size(); ++x) {
                this.grantUriPermission(list.get(x).activityInfo.packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                String packageName = list.get(x).activityInfo.packageName;
                if (packageName.matches(".*gallery.*")) {
                    intent.setComponent(new ComponentName(packageName, list.get(x).activityInfo.name));
                    startActivityForResult(intent, 3);
                    return;
                }
            }
            startActivityForResult(i, 3);
        }
    }


    /**
     * Builds the full grid: the slogan item, one user item for each non-empty saved URI, then
     * placeholders up to twelve.
     */
    void loadPhotos() {
        String uriString = prefs.getString("preference_useralbumcover_uris",
                "android.resource://com.gt.android.BTServiceS8/drawable/ono1::android.resource://com.gt.android.BTServiceS8/drawable/ono2::android.resource://com.gt.android.BTServiceS8/drawable/ono3::android.resource://com.gt.android.BTServiceS8/drawable/ono4::android.resource://com.gt.android.BTServiceS8/drawable/ono5::android.resource://com.gt.android.BTServiceS8/drawable/ono6::android.resource://com.gt.android.BTServiceS8/drawable/ono7::android.resource://com.gt.android.BTServiceS8/drawable/ono8::android.resource://com.gt.android.BTServiceS8/drawable/ono9::android.resource://com.gt.android.BTServiceS8/drawable/ono10::android.resource://com.gt.android.BTServiceS8/drawable/ono11");
        // An empty saved string splits into a single empty part, which the length check skips,
        // leaving only the slogan and eleven placeholders.
        String[] uriArray = uriString.split("::");
        List<PhotoItem> items = new ArrayList<PhotoItem>();

        items.add(new PhotoItem(Uri.parse("android.resource://" + getPackageName() + "/drawable/img_music_mobifren_slogan"), nextId++,false));

        for (int i = 0; i < uriArray.length; ++i) {
            if (uriArray[i].length() > 0) {
                items.add(new PhotoItem(Uri.parse(uriArray[i]), nextId++,true));
            }
        }
        // fill the remaining slots up to 12 with "add photo" placeholders
        int lockedCount = (12-items.size());
        for (int i = lockedCount; i > 0; i--) {
            items.add(new PhotoItem(Uri.parse("android.resource://" + getPackageName() + "/drawable/img_add_photo_enabled"), nextId++,false));
        }

        adapter = new LogoGridAdapter(this, items, getResources().getInteger(R.integer.column_count));
        adapter.setLockedCount(lockedCount);
        gridView.setAdapter(adapter);
    }

    /**
     * Deletes every private image file, restores the default cover list and artist name in
     * preferences, and rebuilds the grid from them.
     */
    void resetPhotos() {
        deleteRecursive(new File(getFilesDir() + "/images/"));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_useralbumcover_uris",
                "android.resource://com.gt.android.BTServiceS8/drawable/ono1::android.resource://com.gt.android.BTServiceS8/drawable/ono2::android.resource://com.gt.android.BTServiceS8/drawable/ono3::android.resource://com.gt.android.BTServiceS8/drawable/ono4::android.resource://com.gt.android.BTServiceS8/drawable/ono5::android.resource://com.gt.android.BTServiceS8/drawable/ono6::android.resource://com.gt.android.BTServiceS8/drawable/ono7::android.resource://com.gt.android.BTServiceS8/drawable/ono8::android.resource://com.gt.android.BTServiceS8/drawable/ono9::android.resource://com.gt.android.BTServiceS8/drawable/ono10::android.resource://com.gt.android.BTServiceS8/drawable/ono11");
        editor.putString("preference_useralbumcover_artistname",
                "Wanna One");
        editor.commit();
        artistNameEdit.setText("Wanna One");

        loadPhotos();
    }

    /**
     * Saves the user covers in grid order, so a reorder from dragging is what gets stored.
     */
    void savePhotos() {
        String uris = "";
        int count = adapter.getCount() - adapter.getLockedCount();
        // Index 0 is the slogan and is skipped; for 12 items with 8 locked, count is 4 and items 1
        // to 3 are joined with "::".
        for (int i = 1; i < count; ++i) {
            PhotoItem item = (PhotoItem) adapter.getItem(i);
            if (i != 1)
                uris += "::";
            uris += item.getUri();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_useralbumcover_uris", uris);
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (resultCode != RESULT_OK)
            return;
        // Any result other than RESULT_OK, including a cancelled camera, gallery or crop, leaves
        // the grid unchanged.
        switch (requestCode){
            case 2:
                if (imageReturnedIntent ==null)
                    return;
                // The picked image's URI becomes the crop source.
                photoUri = imageReturnedIntent.getData();
                cropImage();
                break;
            case 1:
                cropImage();
                // The scan gets photoUri as cropImage left it, which is the crop output whenever a
                // crop handler was found.
                MediaScannerConnection.scanFile(this, new String[] { photoUri.getPath() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                break;
            case 3:
                PhotoItem item = null;
                // A tap on any placeholder becomes the first placeholder slot, so new photos fill
                // from the front. With 8 locked, tapping slot 9 gives slot 4, and the locked count
                // drops to 7.
                if (selectedPosition >= (12 - adapter.getLockedCount())) {
                    selectedPosition = (12 - adapter.getLockedCount());
                    adapter.setLockedCount(adapter.getLockedCount()-1);
                }
                item = (PhotoItem)adapter.getItem(selectedPosition);

                // Only content-scheme items point at files in the private images folder; the
                // bundled default covers use android.resource and have no file to delete.
                if ("content".equalsIgnoreCase(item.getUri().getScheme()))
                {
                    File dir  = new File(getFilesDir() + "/images/");

                    File file = new File(dir, item.getUri().getLastPathSegment());

                    if (file.exists()) {
                        file.delete();
                    }
                }
                adapter.removeItem(adapter.getItem(selectedPosition));
                adapter.replaceItem(selectedPosition, new PhotoItem(photoUri, nextId++,true));
                // Saved at once, so the new cover is kept even if the screen is left without
                // leaving edit mode.
                savePhotos();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back only leaves drag edit mode; the edit-mode listener set in onCreate saves
        // the order when edit mode ends.
        if (gridView.isEditMode()) {
            gridView.stopEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_reset:
                resetPhotos();
                break;
            case R.id.checkbox_usercover:
                // Each checkbox change is committed right away, not on pause like the artist name.
                SharedPreferences.Editor editorcover = prefs.edit();
                editorcover.putBoolean("preference_useralbumcover_onoff", userCoverCheckBox.isChecked());
                editorcover.commit();

                if (userCoverCheckBox.isChecked()){
                    allArtistCheckBox.setEnabled(true);
                } else{
                    // Turning user covers off disables the all-artist box and the name field but
                    // leaves their stored values as they are.
                    allArtistCheckBox.setEnabled(false);
                }
                artistNameEdit.setEnabled(userCoverCheckBox.isChecked());
                break;
            case R.id.checkbox_allartist:
                SharedPreferences.Editor editoraralbum = prefs.edit();
                editoraralbum.putBoolean("preference_useralbumcover_allartist", allArtistCheckBox.isChecked());
                editoraralbum.commit();
                artistNameView.setVisibility(allArtistCheckBox.isChecked() ? View.INVISIBLE : View.VISIBLE);
                artistNameEdit.setVisibility(allArtistCheckBox.isChecked() ? View.INVISIBLE : View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending image URI and target slot, so a result that arrives after the screen
        // is recreated still lands in the right slot.
        outState.putParcelable("photoUri", photoUri);
        outState.putInt("selectedPosition", selectedPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_logo);

        // prefs must be set before initViews and loadPhotos, which both read it.
        prefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE);

        // A screen recreated while the camera or crop was in front takes up the photo it waits for.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            selectedPosition = savedInstanceState.getInt("selectedPosition");
        }

        // Runs the permission request without waiting for the answer; onRequestPermissionsResult
        // closes the screen later on a denial.
        checkPermissions();

        initViews();

        // define and construct the editPopup
        String[] editPopAction = { getString(R.string.popupTakePictures),
                getString(R.string.popupImportAlbum),
                getString(R.string.delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(editPopAction, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    captureFromCamera();
                }
                 else if(which == 1) {
                    pickFromGallery();
                }
                else if(which == 2) {
                    // Clears the tapped cover: its private file is deleted if it has one, a
                    // placeholder is appended at the end, and the locked count rises by one so
                    // savePhotos leaves the placeholder out.
                    PhotoItem item = (PhotoItem)adapter.getItem(selectedPosition);
                    if ("content".equalsIgnoreCase(item.getUri().getScheme()))
                    {
                        File dir  = new File(getFilesDir() + "/images/");
                        File file = new File(dir, item.getUri().getLastPathSegment());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    adapter.removeItem(item);
                    adapter.addItem(new PhotoItem(Uri.parse("android.resource://" + getPackageName() + "/drawable/img_add_photo_enabled"), nextId++, false));
                    adapter.setLockedCount(adapter.getLockedCount()+1);

                    savePhotos();
                }
            }
        });
        editDialog = builder.create();

        // define and construct the addPopup
        String[] addPopAction = { getString(R.string.popupTakePictures),
                getString(R.string.popupImportAlbum)};
        AlertDialog.Builder addBuilder = new AlertDialog.Builder(this);
        addBuilder.setItems(addPopAction, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    captureFromCamera();
                }
                else if(which == 1) {
                    pickFromGallery();
                }
            }
        });
        addDialog = addBuilder.create();

        // The grid view must be found before loadPhotos, which sets its adapter.
        gridView = (DynamicGridView) findViewById(R.id.dynamic_grid);

        loadPhotos();

        // Leaving edit mode is where a drag reorder gets saved.
        gridView.setOnEditModeChangeListener(new DynamicGridView.EditModeChangeListener() {
            @Override
            public void onEditModeChanged(boolean editMode) {
                if (!editMode) {
                    savePhotos();
                }
            }
        });
        // A drop ends edit mode, which in turn saves the new order through the edit-mode listener.
        gridView.setOnDropListener(new DynamicGridView.DropListener() {
            @Override
            public void onDrop() {
                gridView.stopEditMode();
            }
        });

        gridView.setOnDragListener(new DynamicGridView.DragListener() {
            @Override
            public void onDragStarted(int position) {
                Log.d(TAG, "drag started at position " + position);
            }

            @Override
            public void onDragPositionChanged(int oldPosition, int newPosition) {
                Log.d(TAG, String.format("drag item position changed from %d to %d", oldPosition, newPosition));
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoItem item = (PhotoItem)adapter.getItem(position);
                // Only user covers can start a drag; the slogan and placeholders stay in place.
                if (!item.getUserPhoto())
                    return false;
                gridView.startEditMode(position);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                selectedPosition = position;
                AlertDialog dialogToShow;
                PhotoItem item = (PhotoItem)adapter.getItem(position);

                // Slot 0 holds the slogan and opens no dialog; user covers get the three-action
                // dialog and placeholders the two-action one.
                if (position != 0) {
                    if (item.getUserPhoto()){
                        dialogToShow = editDialog;
                    }
                    else{
                        dialogToShow = addDialog;
                    }
                    dialogToShow.show();
                }
            }

        });
    }

    @Override
    protected void onPause() {
        // The artist name is saved on every pause, since the field has no listener of its own.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_useralbumcover_artistname", artistNameEdit.getText().toString());
        editor.commit();
        super.onPause();
    }
}
