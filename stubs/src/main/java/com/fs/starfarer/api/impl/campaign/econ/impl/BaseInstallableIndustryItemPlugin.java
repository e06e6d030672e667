// Stand-in for the engine API: the base of an industry's item slot; industries give every member.
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;

public abstract class BaseInstallableIndustryItemPlugin implements InstallableIndustryItemPlugin {
}
