/*
 * Holds the customer's profile, sign-in flag and pending phone verification or email and phone
 * changes in one lazily loaded shared instance, mirrored to storage through Persistable. Most
 * mutators update fields and then call persistData, so stored values follow memory; userSignedOut
 * instead clears the values under PersistenceKeys. A device UUID is stored under a separate key
 * enum, which clearPersistedData does not pass. Email and phone change flows are handed to
 * ChangeUserEmailAddressHelper and ChangeUserPhoneNumberHelper together with this instance.
 */
package ro.ixsalia.buzzey.model.user;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.UUID;

import org.joda.time.LocalDate;

import ro.ixsalia.buzzey.components.interfaces.Persistable;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.ChangeUserEmailAddressHelper;
import ro.ixsalia.buzzey.helpers.ChangeUserPhoneNumberHelper;
import ro.ixsalia.buzzey.helpers.CrashlyticsHelper;
import ro.ixsalia.buzzey.helpers.DataEncryptionHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;

public class User implements Persistable {

    public enum Gender {

        FEMALE,

        MALE

    }

    /**
     * Kept apart from PersistenceKeys so that clearAllValues(PersistenceKeys.class) is never given
     * the UUID key.
     */
    enum UUIDPersistenceKeys {

        UUID

    }

    enum PersistenceKeys {

        PHONE_NUMBER_VERIFICATION_ID,

        VERIFICATION_PHONE_NUMBER,

        NEW_EMAIL_ADDRESS,

        NEW_PHONE_NUMBER,

        USER_ID,

        USER_NAME,

        EMAIL_ADDRESS,

        PHONE_NUMBER,

        USER_PASSWORD,

        ABOUT,

        DATE_OF_BIRTH,

        GENDER,

        IS_SIGNED_IN

    }

    private static User sharedUser;

    /**
     * Creates the single instance on first access and loads it from storage; later calls return
     * the same object.
     */
    public static User getSharedUser() {
        if (sharedUser == null) {
            sharedUser = new User();
            sharedUser.loadPersistedData();
        }
        return sharedUser;
    }

    private String phoneNumberVerificationID;

    private String verificationPhoneNumber;

    private String newEmailAddress;

    private String newPhoneNumber;

    private int userId;

    private String userName;

    private String emailAddress;

    private String phoneNumber;

    private String userPassword;

    private String about;

    private LocalDate dateOfBirth;

    /**
     * Used for a fresh instance and as the fallback in the short userDetailsEdited overload.
     */
    private Gender gender = Gender.MALE;

    private boolean isSignedIn;

    /**
     * Creates and stores an uppercase random UUID on first use. The returned value carries a
     * "UUID:" prefix, which setUUID strips, so passing a returned value back to setUUID stores the
     * bare form again rather than doubling the prefix.
     */
    public String getUUID() {
        String uuid = (String) getPersistedValue(UUIDPersistenceKeys.UUID, null);
        if (uuid == null) {
            // The fixed locale keeps the uppercase form the same whatever the device locale is.
            uuid = UUID.randomUUID().toString().toUpperCase(Locale.US);
            setPersistedValue(UUIDPersistenceKeys.UUID, uuid);
        }
        return "UUID:" + uuid;
    }

    public void setUUID(String uuid) {
        String cleanUUID = uuid;
        // uuid must be non-null, since startsWith on null throws NullPointerException. Only the
        // prefix is removed; any other string is stored as given.
        if (uuid.startsWith("UUID:")) {
            cleanUUID = uuid.substring(5);
        }
        setPersistedValue(UUIDPersistenceKeys.UUID, cleanUUID);
    }

    /**
     * Uses the phone number when it is non-empty, otherwise the prefixed UUID. That fallback can
     * create and persist a UUID as a side effect.
     */
    public String getAuthenticationIdentifier() {
        String authId = phoneNumber;
        if (authId == null || authId.length() == 0) {
            authId = getUUID();
        }
        return authId;
    }

    public boolean isKioskUser() {
        // A null phone number gives false.
        return phoneNumber != null && phoneNumber.startsWith("kiosk:");
    }

    //
    // Persistable
    //

    @Override
    public void loadPersistedData() {

        phoneNumberVerificationID = (String) getPersistedValue(PersistenceKeys.PHONE_NUMBER_VERIFICATION_ID);
        verificationPhoneNumber = (String) getPersistedValue(PersistenceKeys.VERIFICATION_PHONE_NUMBER);

        newEmailAddress = (String) getPersistedValue(PersistenceKeys.NEW_EMAIL_ADDRESS);
        newPhoneNumber = (String) getPersistedValue(PersistenceKeys.NEW_PHONE_NUMBER);

        // The stored value is unboxed to int, with 0 as the fallback.
        userId = (int) getPersistedValue(PersistenceKeys.USER_ID, 0);
        userName = (String) getPersistedValue(PersistenceKeys.USER_NAME);
        emailAddress = (String) getPersistedValue(PersistenceKeys.EMAIL_ADDRESS);
        phoneNumber = (String) getPersistedValue(PersistenceKeys.PHONE_NUMBER);
        // The password is stored encoded and decoded here. When no value is stored, userPassword
        // keeps whatever it held before, which is null on a new instance.
        String userPasswordEncoded = (String) getPersistedValue(PersistenceKeys.USER_PASSWORD);
        if (userPasswordEncoded != null) {
            userPassword = DataEncryptionHelper.decode(userPasswordEncoded);
        }

        about = (String) getPersistedValue(PersistenceKeys.ABOUT);
        dateOfBirth = FormattingHelper.getDateFromString((String) getPersistedValue(PersistenceKeys.DATE_OF_BIRTH));
        // Gender is stored by ordinal, so reordering or removing constants changes what stored
        // values mean. An out-of-range number throws ArrayIndexOutOfBoundsException.
        gender = Gender.values()[(int) getPersistedValue(PersistenceKeys.GENDER, Gender.MALE.ordinal())];

        isSignedIn = (boolean) getPersistedValue(PersistenceKeys.IS_SIGNED_IN, false);

        // Runs after every field is loaded; userDetailsEdited calls it again once the fields
        // change.
        CrashlyticsHelper.assignCurrentUser();

    }

    @Override
    public void persistData() {

        setPersistedValue(PersistenceKeys.PHONE_NUMBER_VERIFICATION_ID, phoneNumberVerificationID);
        setPersistedValue(PersistenceKeys.VERIFICATION_PHONE_NUMBER, verificationPhoneNumber);

        setPersistedValue(PersistenceKeys.NEW_EMAIL_ADDRESS, newEmailAddress);
        setPersistedValue(PersistenceKeys.NEW_PHONE_NUMBER, newPhoneNumber);

        setPersistedValue(PersistenceKeys.USER_ID, userId);
        setPersistedValue(PersistenceKeys.USER_NAME, userName);
        setPersistedValue(PersistenceKeys.EMAIL_ADDRESS, emailAddress);
        setPersistedValue(PersistenceKeys.PHONE_NUMBER, phoneNumber);
        // A null password skips the write, so an earlier encoded password stays in storage.
        if (userPassword != null) {
            setPersistedValue(PersistenceKeys.USER_PASSWORD, DataEncryptionHelper.encode(userPassword));
        }

        setPersistedValue(PersistenceKeys.ABOUT, about);
        setPersistedValue(PersistenceKeys.DATE_OF_BIRTH, FormattingHelper.getFormattedDateString(dateOfBirth));
        setPersistedValue(PersistenceKeys.GENDER, gender.ordinal());

        setPersistedValue(PersistenceKeys.IS_SIGNED_IN, isSignedIn);

    }

    /**
     * Clears only the PersistenceKeys group; fields in memory keep their values until the next
     * load.
     */
    public void clearPersistedData() {
        clearAllValues(PersistenceKeys.class);
    }

    //
    // User authentication status
    //

    public void userSignedIn() {
        isSignedIn = true;
        persistData();
    }

    /**
     * The flag is cleared in memory and the stored values are removed rather than rewritten. A
     * later load gets the fallback false, but the other fields on this shared object keep their
     * old values meanwhile.
     */
    public void userSignedOut() {
        isSignedIn = false;
        clearPersistedData();
    }

    //
    // Phone number verification pending status
    //

    public void userRequestedPhoneNumberVerification(String phoneNumber, @Nullable String verificationId) {
        verificationPhoneNumber = phoneNumber;
        // A null id keeps the previously stored verification id while still recording the new
        // number.
        if (verificationId != null) {
            phoneNumberVerificationID = verificationId;
        }
        persistData();
    }

    public void userPhoneNumberVerificationCompleted() {
        verificationPhoneNumber = null;
        phoneNumberVerificationID = null;
        persistData();
    }

    //
    // Email address change pending status
    //

    public void userRequestedEmailAddressChange(String emailAddress) {
        newEmailAddress = emailAddress;
        persistData();
    }

    /**
     * A null address drops the pending change and keeps the current address.
     */
    public void userEmailAddressChangeCompleted(@Nullable String emailAddress) {
        if (emailAddress != null) {
            this.emailAddress = emailAddress;
        }
        newEmailAddress = null;
        persistData();
    }

    //
    // Change user email address
    //

    public static void attachActivity(AppCompatActivity activity) {
        ChangeUserEmailAddressHelper.attachActivity(activity);
        ChangeUserPhoneNumberHelper.attachActivity(activity);
    }

    public void checkPendingEmailChange(@Nullable OneParameterRunnable finishedCallback) {
        ChangeUserEmailAddressHelper.checkPendingEmailChange(this, finishedCallback);
    }

    public void changeEmailAddress(String emailAddress, @Nullable OneParameterRunnable changeEmailAddressRequestCallback) {
        ChangeUserEmailAddressHelper.changeEmailAddress(this, emailAddress, changeEmailAddressRequestCallback);
    }

    //
    // New phone number pending status
    //

    public void userRequestedPhoneNumberChange(String phoneNumber) {
        newPhoneNumber = phoneNumber;
        persistData();
    }

    /**
     * A null number drops the pending change and keeps the current phone number.
     */
    public void userPhoneNumberChangeCompleted(@Nullable String phoneNumber) {
        if (phoneNumber != null) {
            this.phoneNumber = phoneNumber;
        }
        newPhoneNumber = null;
        persistData();
    }

    //
    // Change user phone number
    //

    public void checkPendingPhoneNumberChange(@Nullable OneParameterRunnable<AppCompatActivity> finishedCallback) {
        ChangeUserPhoneNumberHelper.checkPendingPhoneNumberChange(this, finishedCallback);
    }

    public void changePhoneNumber(String phoneNumber, @Nullable OneParameterRunnable changePhoneNumberRequestCallback) {
        ChangeUserPhoneNumberHelper.changePhoneNumber(this, phoneNumber, changePhoneNumberRequestCallback);
    }

    //
    // Update user details
    //

    public void userDetailsEdited(
        String uuid, int id, String userEmailAddress, String userPhoneNumber, String userPass,
        String userFullName, @Nullable String userAbout, @Nullable LocalDate userDateOfBirth,  User.Gender userGender)
    {

        // An empty uuid keeps the stored one; a non-empty one replaces it, with any "UUID:" prefix
        // removed. A null uuid throws NullPointerException.
        if (!uuid.isEmpty()) {
            setUUID(uuid);
        }

        // Each remaining field is overwritten even when the new value is null. A null password is
        // held in memory, but the stored encoded one is kept.
        userId = id;
        emailAddress = userEmailAddress;
        phoneNumber = userPhoneNumber;
        userPassword = userPass;
        userName = userFullName;

        about = userAbout;
        dateOfBirth = userDateOfBirth;
        gender = userGender;

        CrashlyticsHelper.assignCurrentUser();

        persistData();

    }

    /**
     * Resets about and dateOfBirth to null while setting the other fields.
     */
    public void userDetailsEdited(
        String uuid, int id, String userEmailAddress, String userPhoneNumber, String userPass,
        String userFullName, User.Gender userGender)
    {
        userDetailsEdited(
            uuid, id, userEmailAddress, userPhoneNumber, userPass, userFullName,
            null, null, userGender);
    }

    /**
     * Also resets gender to MALE, as well as clearing about and dateOfBirth.
     */
    public void userDetailsEdited(
        String uuid, int id, String userEmailAddress, String userPhoneNumber, String userPass,
        String userFullName)
    {
        userDetailsEdited(
            uuid, id, userEmailAddress, userPhoneNumber, userPass, userFullName,
            null, null, User.Gender.MALE);
    }

    public String getAbout() {
        return about;
    }

    public LocalDate getDateOfBirth() {
        return dateOfBirth;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Gender getGender() {
        return gender;
    }

    public String getNewEmailAddress() {
        return newEmailAddress;
    }

    public String getNewPhoneNumber() {
        return newPhoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneNumberVerificationID() {
        return phoneNumberVerificationID;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the decoded form held in memory, not the encoded stored value.
     */
    public String getUserPassword() {
        return userPassword;
    }

    public String getVerificationPhoneNumber() {
        return verificationPhoneNumber;
    }

    @Override
    public String instancePersistenceKey() {
        return "User";
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

}
