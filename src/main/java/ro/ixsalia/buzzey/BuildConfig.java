package ro.ixsalia.buzzey;

public abstract class BuildConfig {
	// This Maven build is the release build.
	public static final String BUILD_TYPE = "release";
	public static final String[] TRANSLATIONS_ARRAY = {"ro","en","nl"};
}
