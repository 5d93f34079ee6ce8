/*
 * Chains match tests against one target value and keeps the return value of a matching test, which
 * apply reads at the end. A later matching test overwrites an earlier one. otherwise only sets a
 * value when no earlier test matched, so it belongs at the end of the chain. With no match and no
 * otherwise, apply returns null.
 */
package ro.ixsalia.buzzey.components.operations;

public class When<T> {

    private final T targetValue;
    private boolean returnValueObtained = false;

    private Object returnValue = null;

    public When(T targetValue){
        this.targetValue = targetValue;
    }

    public When equals(Object value, Object returnValue){
        if(isTargetValueEqualTo(value)){
            this.returnValue = returnValue;
            returnValueObtained = true;
        }

        return this;
    }

    /**
     * On a match the action runs at once and null is recorded as the result, so apply then yields
     * null.
     */
    public When equals(Object value, Runnable whatToDo){
        if(isTargetValueEqualTo(value)){
            whatToDo.run();

            this.returnValue = null;
            returnValueObtained = true;
        }

        return this;
    }

    public When contains(Object value, Object returnValue){
        if(doesTargetValueContain(value)){
            this.returnValue = returnValue;
            returnValueObtained = true;
        }

        return this;
    }

    public When isInstanceof(Class targetClass, Object returnValue){
        if(targetClass.isInstance(targetValue)){
            this.returnValue = returnValue;
            returnValueObtained = true;
        }

        return this;
    }

    /**
     * Two nulls count as equal; a single null never matches.
     */
    private boolean isTargetValueEqualTo(Object value){
        if(!areBothValuesNull(value)){
            if(targetValue == null || !targetValue.equals(value))
                return false;
        }

        return true;
    }

    /**
     * Compares string forms, so a target of 112 contains 12. Both null counts as a match; a single
     * null does not.
     */
    private boolean doesTargetValueContain(Object value){
        if(!areBothValuesNull(value)){
            if(targetValue == null || value == null || !targetValue.toString().contains(value.toString()))
                return false;
        }

        return true;
    }

    private boolean areBothValuesNull(Object value){
        return targetValue == null && value == null;
    }

    public Object apply(){
        return returnValue;
    }

    public When otherwise(Object returnValue){
        if(!returnValueObtained) {
            this.returnValue = returnValue;
            returnValueObtained = true;
        }

        return this;
    }
}
