package ro.ixsalia.buzzey.components;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.components.interfaces.Inactivable;

/**
 * Main-looper Handler that holds its target only weakly. A message is dropped when the target was
 * collected or is no longer active; otherwise it is handed to handleMessage with the target.
 */
public abstract class WeakReferenceHandler<T extends Inactivable> extends Handler {

    private final WeakReference<T> targetReference;

    public WeakReferenceHandler(T target) {
        super(Looper.getMainLooper());
        this.targetReference = new WeakReference<>(target);
    }

    public abstract void handleMessage(Message message, T target);

    @Override
    public void handleMessage(@NonNull Message message) {
        T target = targetReference.get();
        if (target != null && target.isActive()) {
            handleMessage(message, target);
        }
    }
}
