/*
 * Polls a supplied value until a comparison against a reference value passes or the tries run out,
 * then hands the last value obtained to a callback. The first check runs at once on the caller's
 * thread, and each retry is posted to the main looper. The first retry uses one delay and every
 * later retry uses another.
 */
package ro.ixsalia.buzzey.components.operations;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.ReturningRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersReturningRunnable;

public abstract class WaitUntilValue {

    /**
     * Evaluates up to maxTries + 1 times, because tries starts at 0 and checking stops at tries >=
     * maxTries. The callback gets the final value whether or not the comparison passed.
     */
    private static void compares(ReturningRunnable valueObtainer, Object value, TwoParametersReturningRunnable compare, int tries, int maxTries, int firstReplyDelay, int replyDelay, OneParameterRunnable replyCallback){
        Object obtainedValue = valueObtainer.run();

        boolean comparisonWasOK = (boolean)compare.run(obtainedValue, value);

        if(comparisonWasOK || tries >= maxTries){
            replyCallback.run(obtainedValue);
        }
        else{
            int passedTries = tries + 1;
            // With the defaults, retry 1 waits 500 ms and retries 2 to 30 wait 100 ms each, so the
            // last check comes about 3.4 s after the first.
            int plannedDelay = passedTries == 1 ? firstReplyDelay : replyDelay;

            new Handler(Looper.getMainLooper()).postDelayed(() -> compares(valueObtainer, value, compare, passedTries, maxTries, firstReplyDelay, replyDelay, replyCallback), plannedDelay);
        }

    }

    public static void isNotEqual(ReturningRunnable valueObtainer, Object value, int maxTries, int firstReplyDelay, int replyDelay, OneParameterRunnable replyCallback){
        TwoParametersReturningRunnable compare = (obj, ref) -> !Objects.equals(obj, ref);

        compares(valueObtainer, value, compare, 0, maxTries, firstReplyDelay, replyDelay, replyCallback);
    }

    public static void isNotEqual(ReturningRunnable valueObtainer, Object value, OneParameterRunnable replyCallback){
        isNotEqual(valueObtainer, value, 30, 500, 100, replyCallback);
    }
}
