// Stand-in for the engine API: a plugin offered with a priority.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CampaignPlugin;

public class PluginPick<T> {
    public T plugin;
    public CampaignPlugin.PickPriority priority;

    public PluginPick(T plugin, CampaignPlugin.PickPriority priority) {
        this.plugin = plugin;
        this.priority = priority;
    }
}
