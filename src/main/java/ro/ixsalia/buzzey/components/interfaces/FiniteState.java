/*
 * Lets an enum act as a state machine. The implementer lists the allowed (from, to) pairs, and the
 * default methods ask FiniteStateDefaults whether a pair matches the current constant and the
 * target. FiniteStatePayload bundles a status message (a resource id or a string), an icon, an
 * optional tint and an animation, and shows them on a text view and an icon view.
 */
package ro.ixsalia.buzzey.components.interfaces;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import ro.ixsalia.buzzey.helpers.AnimationHelper;

public interface FiniteState<S extends Enum> {

    /**
     * Raw list: FiniteStateDefaults reads each element as an android.util.Pair with first as the
     * source state and second as the target.
     */
    List validStateTransitions();

    /**
     * On success it returns the argument unchanged and alters nothing, so the caller must keep the
     * returned state itself.
     */
    default S transitionTo(S state) throws InvalidStateTransitionException {
        return (S) FiniteStateDefaults.transitionTo(this, state);
    }

    default boolean canTransitionToState(S state) {
        return FiniteStateDefaults.canTransitionToState(this, state);
    }

    /**
     * The constructor is package-private, so only code in this package can create the exception.
     */
    class InvalidStateTransitionException extends Exception {
        InvalidStateTransitionException(Enum from, Enum to) {
            super(String.format("Invalid transition from %s to %s", from.name(), to.name()));
        }
    }

    class FiniteStatePayload {
        /**
         * Not final because each constructor sets only one of message or messageId. The other
         * stays null or 0.
         */
        private String message;
        private int messageId;
        private final int drawableId;
        private final int drawableColor;
        private final FiniteStateAnimation messageIconAnimation;

        /**
         * A non-zero resource id wins. The string constructors leave messageId at 0, so their
         * string is returned, null included.
         */
        public final String getMessageString(@NonNull Context context) {
            if (messageId != 0) {
                return context.getString(messageId);
            }

            return message;
        }

        public FiniteStatePayload(int messageId, int drawableId, int drawableColor, FiniteStateAnimation messageIconAnimation) {
            this.messageId = messageId;
            this.drawableId = drawableId;
            this.drawableColor = drawableColor;
            this.messageIconAnimation = messageIconAnimation;
        }

        public FiniteStatePayload(int messageId, int drawableId, FiniteStateAnimation messageIconAnimation) {
            this(messageId, drawableId, 0, messageIconAnimation);
        }

        public FiniteStatePayload(String message, int drawableId, int drawableColor, FiniteStateAnimation messageIconAnimation) {
            this.message = message;
            this.drawableId = drawableId;
            this.drawableColor = drawableColor;
            this.messageIconAnimation = messageIconAnimation;
        }

        public FiniteStatePayload(String message, int drawableId, FiniteStateAnimation messageIconAnimation) {
            this(message, drawableId, 0, messageIconAnimation);
        }

        public void showOnStatusTextView(@NonNull TextView textView, @NonNull ImageView iconView) {
            textView.setText(this.getMessageString(textView.getContext()));

            iconView.setImageResource(this.drawableId);
            // A colour of 0 means "no tint"; clearing the filter removes a tint left on a reused
            // view by an earlier payload.
            if (this.drawableColor != 0) {
                iconView.setColorFilter(this.drawableColor);
            } else {
                iconView.clearColorFilter();
            }

            // messageIconAnimation must not be null, because switching on a null enum throws
            // NullPointerException. NONE matches no case, so no animation is started. Waiting and
            // attention cases pass Integer.MAX_VALUE as the last argument, while the problem and
            // success cases pass small counts.
            switch (messageIconAnimation) {
                case WAIT_SPIN:
                    AnimationHelper.rotateView(iconView, 360, 1000, Integer.MAX_VALUE);
                    break;
                case FAST_WAIT_SPIN:
                    AnimationHelper.rotateView(iconView, 360, 500, Integer.MAX_VALUE);
                    break;
                case WAIT_FADE:
                    AnimationHelper.fadeView(iconView, 1000, Integer.MAX_VALUE);
                    break;
                case WAIT_OSCILLATE:
                    AnimationHelper.oscillateView(iconView, 1000, Integer.MAX_VALUE);
                    break;
                case ACTION_BOUNCE:
                    AnimationHelper.bounceView(iconView, 500, Integer.MAX_VALUE);
                    break;
                case ATTENTION_BOUNCE:
                    AnimationHelper.bounceView(iconView, 250, Integer.MAX_VALUE);
                    break;
                case PROBLEM_SHAKE:
                    AnimationHelper.bounceView(iconView, 166, 5);
                    break;
                case PROBLEM_OSCILLATE:
                    AnimationHelper.oscillateView(iconView, 500, 3);
                    break;
                case SUCCESS_FLIP:
                    AnimationHelper.flipView(iconView, 1000, 1);
                    break;
            }
        }

        public int getDrawableId() {
            return this.drawableId;
        }

        public int getMessageId() {
            return this.messageId;
        }
    }

    enum FiniteStateAnimation {
        NONE,
        WAIT_SPIN,
        FAST_WAIT_SPIN,
        WAIT_FADE,
        WAIT_OSCILLATE,
        ACTION_BOUNCE,
        ATTENTION_BOUNCE,
        PROBLEM_SHAKE,
        PROBLEM_OSCILLATE,
        SUCCESS_FLIP
    }
}
