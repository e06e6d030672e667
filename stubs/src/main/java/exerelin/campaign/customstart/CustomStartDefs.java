// Stand-in for Nexerelin: the list of custom starts.
package exerelin.campaign.customstart;

import java.util.ArrayList;
import java.util.List;

public class CustomStartDefs {
    public static class CustomStartDef {
        public final String id;
        public final String name;
        public final String desc;
        public final String className;
        public String factionId;
        public String difficulty;

        public CustomStartDef(String id, String name, String desc, String className) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.className = className;
        }
    }

    private static final List<CustomStartDef> defs = new ArrayList<>();

    public static List<CustomStartDef> getStartDefs() {
        return defs;
    }

    public static void addCustomStart(CustomStartDef def) {
        defs.add(def);
    }
}
