// Stand-in for Nexerelin: an alliance of factions.
package exerelin.campaign.alliances;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Alliance {
    private final String name;
    private final Set<String> members = new LinkedHashSet<>();

    public Alliance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getMembersCopy() {
        return new ArrayList<>(members);
    }

    public void addMember(String factionId) {
        members.add(factionId);
    }
}
