/*
 * Lists the app settings in a vertical RecyclerView. Each value change a row reports is written
 * through the matching Setting, which stores it and updates its cached value. The screen also sets
 * up the title and dismiss behaviour and back handling. It applies a white status bar on every
 * resume and plays an exit animation when the user leaves by going back.
 */
package ro.ixsalia.buzzey.screens.side_menu.settings.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.model.option.Option;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.adapter.SettingsAdapter;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;

public class SettingsActivity extends SessionBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        RecyclerView settingsRecycler = findViewById(R.id.settingsRecycler);
        settingsRecycler.setHasFixedSize(true);
        settingsRecycler.setLayoutManager(new LinearLayoutManager(this));
        settingsRecycler.setAdapter(new SettingsAdapter(this, (optionObject, value) ->
        {
            // The callback gets a plain object, so it is cast and then checked; values from rows
            // that are not a Setting are dropped.
            Option optionAsOption = (Option)optionObject;
            if (optionAsOption instanceof Setting)
            {
                Setting optionAsSetting = (Setting)optionAsOption;
                optionAsSetting.setValue(this, value);
            }
        }));

        TitleAndDismissButtonBehavior.attachTo(this);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This is redone on every resume, not only in onCreate, so the white status bar comes back
        // after another screen has changed it.
        WindowHelper.setStatusBarColor(getWindow(), Color.WHITE, false);
    }

    @Override
    public void onPause()
    {
        // The exit animation plays only when the screen is left by going back; other pauses skip
        // it.
        if (isGoingBack())
        {
            NavigationHelper.animateNavigatingAwayFromActivity(this);
        }

        super.onPause();
    }

    @Override
    public boolean shouldIgnoreSessionIfNotStarted()
    {
        return true;
    }
}
