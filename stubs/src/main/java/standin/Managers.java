// Stand-in engine: the sector's intel, listeners and registry of important people.
package standin;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Three sector managers, each keeping its entries in insertion order and skipping any entry it
 * already holds. Intel.removeFinished and Listeners.dropTransient are extra hooks that nothing in
 * these classes calls.
 */
public final class Managers {
    private Managers() {
    }

    /** Keeps the player's intel; it does not advance it. Intel that asks to be removed goes. */
    public static class Intel implements IntelManagerAPI {
        private final List<IntelInfoPlugin> intel = new ArrayList<>();

        @Override
        public void addIntel(IntelInfoPlugin plugin) {
            addIntel(plugin, false);
        }

        @Override
        public void addIntel(IntelInfoPlugin plugin, boolean forceNoMessage) {
            if (intel.contains(plugin)) return;
            intel.add(plugin);
            plugin.reportMadeVisibleToPlayer();
            // Adding intel only prints its name; no message appears in the campaign interface as
            // it does in the game.
            if (!forceNoMessage) Out.print("[intel] " + plugin.getName());
        }

        @Override
        public void removeIntel(IntelInfoPlugin plugin) {
            if (intel.remove(plugin)) plugin.reportRemovedIntel();
        }

        @Override
        public List<IntelInfoPlugin> getIntel() {
            return new ArrayList<>(intel);
        }

        @Override
        public List<IntelInfoPlugin> getIntel(Class<?> type) {
            List<IntelInfoPlugin> out = new ArrayList<>();
            for (IntelInfoPlugin plugin : intel) {
                if (type.isInstance(plugin)) out.add(plugin);
            }
            return out;
        }

        @Override
        public boolean hasIntel(IntelInfoPlugin plugin) {
            return intel.contains(plugin);
        }

        /** Intel is shown at once; nothing waits in a queue. */
        @Override
        public boolean hasIntelQueued(IntelInfoPlugin plugin) {
            return false;
        }

        public void removeFinished() {
            for (IntelInfoPlugin plugin : getIntel()) {
                if (plugin.shouldRemoveIntel()) removeIntel(plugin);
            }
        }
    }

    /** Listeners by registration; transient ones are not kept in a save. */
    public static class Listeners implements ListenerManagerAPI {
        private final Map<Object, Boolean> listeners = new LinkedHashMap<>();

        @Override
        public void addListener(Object listener, boolean isTransient) {
            listeners.putIfAbsent(listener, isTransient);
        }

        @Override
        public boolean hasListenerOfClass(Class<?> type) {
            return listeners.keySet().stream().anyMatch(type::isInstance);
        }

        @Override
        public boolean hasListener(Object listener) {
            return listeners.containsKey(listener);
        }

        @Override
        public void removeListenerOfClass(Class<?> type) {
            listeners.keySet().removeIf(type::isInstance);
        }

        @Override
        public <T> List<T> getListeners(Class<T> type) {
            List<T> out = new ArrayList<>();
            for (Object listener : listeners.keySet()) {
                if (type.isInstance(listener)) out.add(type.cast(listener));
            }
            return out;
        }

        public void dropTransient() {
            listeners.values().removeIf(isTransient -> isTransient);
        }
    }

    /** People by id, each with where they can be found. */
    public static class People implements ImportantPeopleAPI {
        private final Map<String, Data> people = new LinkedHashMap<>();

        private static final class Place implements PersonLocationAPI {
            private MarketAPI market;
            private SectorEntityToken entity;

            @Override
            public MarketAPI getMarket() {
                return market;
            }

            @Override
            public void setMarket(MarketAPI market) {
                this.market = market;
            }

            @Override
            public SectorEntityToken getEntity() {
                return entity;
            }

            @Override
            public void setEntity(SectorEntityToken entity) {
                this.entity = entity;
            }
        }

        private record Data(PersonAPI person, Place place) implements PersonDataAPI {
            @Override
            public PersonAPI getPerson() {
                return person;
            }

            @Override
            public PersonLocationAPI getLocation() {
                return place;
            }
        }

        @Override
        public void addPerson(PersonAPI person) {
            people.putIfAbsent(person.getId(), new Data(person, new Place()));
        }

        @Override
        public PersonAPI getPerson(String id) {
            Data data = people.get(id);
            return data == null ? null : data.person();
        }

        @Override
        public PersonDataAPI getData(String id) {
            return people.get(id);
        }
    }
}
