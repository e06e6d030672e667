// Stand-in for the Sanguinary Autonomist Defectors mod's theme: a plain pass that tags the systems it picks.
package src.data.scripts.campaign;

import standin.TagThemeGenerator;

public class sanguinary_autonomist_defectors_ThemeGenerator extends TagThemeGenerator {
    public sanguinary_autonomist_defectors_ThemeGenerator() {
        super("sanguinary_autonomist_defectors", 1000, "theme_sanguinary_autonomist_defectors");
    }
}
