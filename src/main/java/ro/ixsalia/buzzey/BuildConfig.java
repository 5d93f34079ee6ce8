package ro.ixsalia.buzzey;

public abstract class BuildConfig {
	public static final String[] TRANSLATIONS_ARRAY = {"ro","en","nl"};
}
