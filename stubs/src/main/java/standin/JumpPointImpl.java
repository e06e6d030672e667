// Stand-in engine: a jump point and where it leads.
package standin;

import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class JumpPointImpl extends EntityImpl implements JumpPointAPI {
    private final List<JumpDestination> destinations = new ArrayList<>();
    private boolean starAnchor;

    public JumpPointImpl(String id, String name) {
        this(id, name, new Vector2f());
    }

    /** A jump point standing at the given vector, as a system's anchor stands at the system's location. */
    public JumpPointImpl(String id, String name, Vector2f location) {
        super(id, name, location);
        radius = 100f;
    }

    @Override
    public List<JumpDestination> getDestinations() {
        return destinations;
    }

    @Override
    public void addDestination(JumpDestination destination) {
        destinations.add(destination);
    }

    /** The system of the first destination that lies in one. */
    @Override
    public StarSystemAPI getDestinationStarSystem() {
        for (JumpDestination destination : destinations) {
            if (destination.getDestination() != null && destination.getDestination().getStarSystem() != null) {
                return destination.getDestination().getStarSystem();
            }
        }
        return null;
    }

    @Override
    public boolean isStarAnchor() {
        return starAnchor;
    }

    @Override
    public void setStandardWormholeToStarfieldVisual() {
    }

    public void setStarAnchor(boolean starAnchor) {
        this.starAnchor = starAnchor;
    }
}
