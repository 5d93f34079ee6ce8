/*
 * Runs one image selection as a separate activity. It reads the camera-or-gallery choice from its
 * launch intent, asks for camera permission when needed, and launches the camera, the system photo
 * picker or a GET_CONTENT chooser through activity-result launchers. Each launcher turns its
 * result into a Bitmap, or null on cancel or failure, and passes it to respondToImageSelection.
 * That method detaches the helper's activity, finishes this one and polls until an activity is
 * attached again before delivering the result. startedSelection and cameraImageFilePath are kept
 * in the saved state so a recreated instance neither relaunches the selection nor loses the
 * camera's output file.
 */
package ro.ixsalia.buzzey.helpers.media_selection_helper;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.helpers.BitmapHelper;
import ro.ixsalia.buzzey.helpers.FileHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;

public class SelectMediaActivity extends AppCompatActivity
{
    /**
     * String.valueOf on a Class adds a "class " prefix, e.g. "class
     * ro.ixsalia.buzzey.helpers.media_selection_helper.SelectMediaActivity.STARTED_SELECTION".
     */
    private static final String STARTED_SELECTION = String.valueOf(SelectMediaActivity.class) + ".STARTED_SELECTION";
    /**
     * Saved so the camera result callback can still find the output file if this activity is
     * recreated while the camera app is in front.
     */
    private static final String CAMERA_IMAGE_FILE_PATH = String.valueOf(SelectMediaActivity.class) + ".CAMERA_IMAGE_FILE_PATH";
    private static final String EXTRA_SOURCE_CAMERA = String.valueOf(SelectMediaActivity.class) + ".SOURCE_CAMERA";

    /**
     * True once a selection has been launched. onResume checks it so that coming back from the
     * picker or camera does not launch a second one.
     */
    private boolean startedSelection;
    private String cameraImageFilePath = "";
    
    
    //region Instantiation
    
    public static void show(AppCompatActivity activity, boolean fromCamera)
    {
        NavigationHelper.navigateToActivity(activity, intent -> {
            // selectImage reads this extra back with false as its default, so a missing extra
            // means gallery.
            intent.putExtra(EXTRA_SOURCE_CAMERA, fromCamera);
            // If an instance is already in the task, the activities above it are closed instead of
            // another copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
        }, SelectMediaActivity.class, R.anim.empty);
    }
    
    //endregion
    
    
    //region Activity lifecycle
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Only a recreated instance can start as true. A fresh launch has no saved state, so its
        // first onResume launches the selection.
        startedSelection = savedInstanceState != null && savedInstanceState.getBoolean(STARTED_SELECTION, false);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Reattached on every resume, since a recreated activity is a new object.
        PermissionsHelper.attachActivity(this);
        
        // selectImage also runs again, even after a selection started, while the permission helper
        // reports that it is showing permission state.
        if(!startedSelection || PermissionsHelper.isShowingPermissionState())
        {
            startedSelection = true;
            
            selectImage();
        }
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(STARTED_SELECTION, startedSelection);
        outState.putString(CAMERA_IMAGE_FILE_PATH, cameraImageFilePath);
    }
    
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    
        // The default keeps the field non-null when no path was saved.
        cameraImageFilePath = savedInstanceState.getString(CAMERA_IMAGE_FILE_PATH, "");
    }
    
    //endregion
    
    
    //region Media selection
    
    private void selectImage()
    {
        Intent intent = getIntent();
        
        // Without an intent there is no source flag, so the selection ends at once with a null
        // image.
        if(intent == null)
        {
            DebugLog.error("Select Media Error - No activity intent");
            
            respondToImageSelection(null);
            
            return;
        }
    
        boolean fromCamera = intent.getBooleanExtra(SelectMediaActivity.EXTRA_SOURCE_CAMERA, false);
    
        if(fromCamera)
        {
            PermissionsHelper.requestPermission(Manifest.permission.CAMERA,
                                                getString(R.string.camera_permission),
                                                getString(R.string.camera_permission_reason),
                                                (activity, response) -> {
                
                // Fields are set on the activity passed to the callback rather than on the
                // instance that made the request.
                SelectMediaActivity selectMediaActivity = (SelectMediaActivity)activity;
                
                // On cancel or denial an error dialog is shown, and only its button ends the
                // selection with a null image.
                if(response == PermissionsHelper.PermissionResponse.CANCELED || response == PermissionsHelper.PermissionResponse.DENIED)
                {
                    DialogHelper.showErrorMessageDialog(activity, builder -> builder.setMessage(R.string.camera_permission_not_granted)
                                                                                    .setDialogButtonAction(() -> respondToImageSelection(null)));
                    return;
                }
                else if(response == PermissionsHelper.PermissionResponse.TO_ENABLE_IN_SETTINGS)
                {
                    // Clearing the flag makes the next onResume call selectImage again, so the
                    // request is repeated when the user returns.
                    selectMediaActivity.startedSelection = false;
                    
                    return;
                }
                
                // A millisecond timestamp gives each capture its own name, e.g. 12345 ms gives
                // IMAGE_12345.jpg.
                File photoFile = FileHelper.getFileWithName(activity, "IMAGE_" + System.currentTimeMillis() + ".jpg");
                // The authority must match the FileProvider declared for this package, here
                // "ro.ixsalia.buzzey.fileprovider".
                Uri outputUri = FileProvider.getUriForFile(activity, String.format("%s.fileprovider", "ro.ixsalia.buzzey"), photoFile);
                
                // The path is kept because the camera writes to the output URI instead of
                // returning image data. The result callback reads the picture back from this file.
                selectMediaActivity.cameraImageFilePath = photoFile.getAbsolutePath();
                
                Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                
                pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
    
                // Before Lollipop the output URI is not copied into ClipData automatically, so it
                // is set by hand so that the write grant below reaches the camera app.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    pictureActionIntent.setClipData(ClipData.newRawUri("Photo", outputUri));
                }
                
                pictureActionIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                
                selectMediaActivity.startMediaSelection(pictureActionIntent, true);
            });
        }
        else
        {
            // The system photo picker is used where available. Otherwise any app that handles
            // GET_CONTENT for openable images is asked.
            if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this))
            {
                pickImageActivityLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
            }
            else
            {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                
                photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                photoPickerIntent.setType("image/*");
                
                startMediaSelection(photoPickerIntent, false);
            }
        }
    }
    
    private void startMediaSelection(Intent mediaIntent, boolean isCamera)
    {
        // resolveActivity returns null when no installed activity handles the intent. Launching
        // would then fail, so the selection ends with null instead.
        ComponentName resolvedActivityName = mediaIntent.resolveActivity(getPackageManager());
        
        if(resolvedActivityName == null)
        {
            DebugLog.error("Select Media Error - No media selection activities are available");
            
            respondToImageSelection(null);
            
            return;
        }
        
        if(isCamera)
        {
            cameraActivityLauncher.launch(mediaIntent);
        }
        else
        {
            galleryActivityLauncher.launch(mediaIntent);
        }
    }
    
    /**
     * Detaching first makes hasActivityAttached false, so the polling waits for a new
     * attachActivity call rather than delivering at once. The callback then runs with that newly
     * attached activity.
     */
    private void respondToImageSelection(Bitmap selectedImage)
    {
        MediaSelectionHelper.attachActivity(null);
        
        finish();
    
        waitForAttachedActivity(selectedImage);
    }
    
    private void waitForAttachedActivity(Bitmap selectedImage)
    {
        // Checks every 100 ms on the main thread, and each miss posts another check. Until
        // delivery, the posted runnable holds the Bitmap.
        Handler loopHandler = new Handler(Looper.getMainLooper());
        
        loopHandler.postDelayed(() -> {
            
            if(MediaSelectionHelper.hasActivityAttached())
            {
                MediaSelectionHelper.respondedToImageSelection(selectedImage);
            }
            else
            {
                waitForAttachedActivity(selectedImage);
            }
            
        }, 100);
    }
    
    //endregion
    
    
    //region Activity result
    
    private final ActivityResultLauncher cameraActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                                                                            result -> {
        Bitmap selectedImage;
        
        if(result.getResultCode() == Activity.RESULT_OK)
        {
            // The camera's file is decoded and then deleted, so no capture file is left behind.
            selectedImage = BitmapHelper.getSizeAndOrientationCorrectedBitmap(this, Uri.fromFile(new File(cameraImageFilePath)));
            
            FileHelper.deleteFileWithPath(cameraImageFilePath);
        }
        else
        {
            selectedImage = null;
            
            DebugLog.print("Select Media Error - Selection cancelled");
        }
        
        respondToImageSelection(selectedImage);
    });
    
    private final ActivityResultLauncher galleryActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                                                                              result -> {
        Bitmap selectedImage = null;
        
        // A RESULT_OK without data or without a URI still yields null, with nothing logged.
        if(result.getResultCode() == Activity.RESULT_OK)
        {
            Intent data = result.getData();
            
            if(data != null)
            {
                Uri imageUri = data.getData();
                
                if(imageUri != null)
                {
                    selectedImage = BitmapHelper.getSizeAndOrientationCorrectedBitmap(this, imageUri);
                }
            }
        }
        else
        {
            DebugLog.print("Select Media Error - Selection cancelled");
        }
        
        respondToImageSelection(selectedImage);
    });

    private final ActivityResultLauncher pickImageActivityLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                                                                                                imageUri -> {
        Bitmap selectedImage = null;
        
        // PickVisualMedia hands back the URI directly, and gives null when the user backs out
        // without choosing.
        if(imageUri != null)
        {
            selectedImage = BitmapHelper.getSizeAndOrientationCorrectedBitmap(this, imageUri);
        }
        else
        {
            DebugLog.print("Select Media Error - Selection cancelled");
        }
        
        respondToImageSelection(selectedImage);
    });
    
    //endregion
}
