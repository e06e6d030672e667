// Stand-in for the engine API: picks items at random by weight.
package com.fs.starfarer.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WeightedRandomPicker<T> implements Cloneable {
    private List<T> items = new ArrayList<>();
    private List<Float> weights = new ArrayList<>();
    private Random random;

    public WeightedRandomPicker() {
        this(null);
    }

    public WeightedRandomPicker(Random random) {
        this.random = random;
    }

    public void add(T item) {
        add(item, 1f);
    }

    public void add(T item, float weight) {
        items.add(item);
        weights.add(weight);
    }

    public void addAll(WeightedRandomPicker<T> other) {
        for (int i = 0; i < other.items.size(); i++) {
            add(other.items.get(i), other.weights.get(i));
        }
    }

    public void remove(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            weights.remove(index);
        }
    }

    public void clear() {
        items.clear();
        weights.clear();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<T> getItems() {
        return items;
    }

    public float getWeight(T item) {
        int index = items.indexOf(item);
        return index < 0 ? 0f : weights.get(index);
    }

    public float getTotal() {
        float total = 0f;
        for (float weight : weights) total += weight;
        return total;
    }

    /** Null when empty. */
    public T pick() {
        if (items.isEmpty()) return null;
        float roll = (random != null ? random : Misc.random).nextFloat() * getTotal();
        for (int i = 0; i < items.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0f) return items.get(i);
        }
        return items.get(items.size() - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public WeightedRandomPicker<T> clone() {
        try {
            WeightedRandomPicker<T> copy = (WeightedRandomPicker<T>) super.clone();
            copy.items = new ArrayList<>(items);
            copy.weights = new ArrayList<>(weights);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
