/*
 * Shows each Setting from Setting.initializeSettingsList as an OptionViewHolder row and passes
 * every row the same change callback that the activity supplied.
 */
package ro.ixsalia.buzzey.screens.side_menu.settings.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.model.option.OptionViewHolder;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;

public class SettingsAdapter extends RecyclerView.Adapter
{
    /**
     * Built once in the constructor and never replaced, so the set and order of rows stay fixed
     * for this adapter.
     */
    private final List settingsList;
    private final TwoParametersRunnable settingValueChangedRunnable;

    public SettingsAdapter(Context context, TwoParametersRunnable settingValueChangedRunnable)
    {
        this.settingsList = Setting.initializeSettingsList(context);
        this.settingValueChangedRunnable = settingValueChangedRunnable;
    }

    @Override
    public int getItemCount()
    {
        return settingsList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Every row uses one view type and gets a height argument of 80 dp converted to pixels,
        // e.g. 240 px on a display density of 3.
        return new OptionViewHolder(parent, DisplayHelper.dpToPx(parent.getContext(), 80), settingValueChangedRunnable);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because initializeSettingsList adds only Setting and LanguageSetting
        // objects.
        Setting setting = (Setting) settingsList.get(position);
        ((OptionViewHolder) holder).bindOption(setting);
    }
}
