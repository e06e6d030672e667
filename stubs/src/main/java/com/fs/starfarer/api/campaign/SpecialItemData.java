// Stand-in for the engine API: a special item's id and its data string; equal by value.
package com.fs.starfarer.api.campaign;

import java.util.Objects;

public class SpecialItemData {
    private final String id;
    private final String data;

    public SpecialItemData(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpecialItemData other && Objects.equals(id, other.id) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, data);
    }
}
