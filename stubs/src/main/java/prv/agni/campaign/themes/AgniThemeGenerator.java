// Stand-in for the Agni mod's theme: a plain pass that tags the systems it picks.
package prv.agni.campaign.themes;

import standin.TagThemeGenerator;

public class AgniThemeGenerator extends TagThemeGenerator {
    public AgniThemeGenerator() {
        super("prv_agni", 1000, "theme_prv_agni");
    }
}
