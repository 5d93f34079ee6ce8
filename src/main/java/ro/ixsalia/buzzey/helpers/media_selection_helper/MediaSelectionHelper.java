/*
 * Hands a picked or captured Bitmap back to a caller across an activity switch. A caller attaches
 * its activity and calls selectImage, which stores the callback in a static field and opens
 * SelectMediaActivity. That activity later calls respondedToImageSelection, which runs the
 * callback with whatever activity is attached at that moment.
 */
package ro.ixsalia.buzzey.helpers.media_selection_helper;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;

public abstract class MediaSelectionHelper
{
    /**
     * Held weakly so this static field does not keep a finished activity in memory. get() returns
     * null once the activity is collected or after attachActivity(null).
     */
    private static WeakReference attachedActivityReference = new WeakReference<>(null);
    private static TwoParametersRunnable mediaSelectionCompleted;
    
    //region Utility
    
    public static void attachActivity(AppCompatActivity activity)
    {
        attachedActivityReference = new WeakReference(activity);
    }
    
    public static boolean hasActivityAttached()
    {
        return attachedActivityReference.get() != null;
    }
    
    //endregion
    
    
    //region Media selection
    
    public static void selectImage(boolean fromCamera, TwoParametersRunnable<AppCompatActivity, Bitmap> mediaSelectionCompleted)
    {
        AppCompatActivity activity = (AppCompatActivity)attachedActivityReference.get();
        
        // With no attached activity, nothing is stored or opened and the callback is never called.
        if(activity == null)
        {
            return;
        }
        
        // A second call before a result arrives replaces the stored callback, so only the latest
        // one runs.
        MediaSelectionHelper.mediaSelectionCompleted = mediaSelectionCompleted;
        
        SelectMediaActivity.show(activity, fromCamera);
    }
    
    static void respondedToImageSelection(Bitmap selectedImage)
    {
        AppCompatActivity activity = (AppCompatActivity)attachedActivityReference.get();
        
        if(activity == null || mediaSelectionCompleted == null)
        {
            return;
        }
        
        TwoParametersRunnable completed = MediaSelectionHelper.mediaSelectionCompleted;
        // Cleared before it runs, so each callback fires at most once and isSelectingImage turns
        // false.
        MediaSelectionHelper.mediaSelectionCompleted = null;
        completed.run(activity, selectedImage);
    }
    
    public static boolean isSelectingImage()
    {
        return mediaSelectionCompleted != null;
    }
    
    //endregion
}
