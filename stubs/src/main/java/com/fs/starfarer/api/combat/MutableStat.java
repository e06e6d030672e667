// Stand-in for the engine API: a value with a base and named flat, percent and multiplier modifiers.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableStat {
    public static class StatMod {
        public final String source;
        public final float value;
        public final String desc;

        public StatMod(String source, float value, String desc) {
            this.source = source;
            this.value = value;
            this.desc = desc;
        }

        public float getValue() {
            return value;
        }

        public String getSource() {
            return source;
        }

        public String getDesc() {
            return desc;
        }
    }

    private float base;
    private final Map<String, StatMod> flatMods = new LinkedHashMap<>();
    private final Map<String, StatMod> percentMods = new LinkedHashMap<>();
    private final Map<String, StatMod> multMods = new LinkedHashMap<>();

    public MutableStat(float base) {
        this.base = base;
    }

    public float getBaseValue() {
        return base;
    }

    public void setBaseValue(float base) {
        this.base = base;
    }

    public void modifyFlat(String source, float value) {
        modifyFlat(source, value, null);
    }

    public void modifyFlat(String source, float value, String desc) {
        flatMods.put(source, new StatMod(source, value, desc));
    }

    public void modifyPercent(String source, float value, String desc) {
        percentMods.put(source, new StatMod(source, value, desc));
    }

    public void modifyMult(String source, float value) {
        modifyMult(source, value, null);
    }

    public void modifyMult(String source, float value, String desc) {
        multMods.put(source, new StatMod(source, value, desc));
    }

    public void unmodify(String source) {
        flatMods.remove(source);
        percentMods.remove(source);
        multMods.remove(source);
    }

    public StatMod getMultStatMod(String source) {
        return multMods.get(source);
    }

    public Map<String, StatMod> getFlatMods() {
        return flatMods;
    }

    public Map<String, StatMod> getPercentMods() {
        return percentMods;
    }

    public Map<String, StatMod> getMultMods() {
        return multMods;
    }

    /** (base + flat) * (1 + percent / 100) * every multiplier. */
    public float getModifiedValue() {
        float flat = 0f;
        for (StatMod mod : flatMods.values()) flat += mod.value;
        float percent = 0f;
        for (StatMod mod : percentMods.values()) percent += mod.value;
        float mult = 1f;
        for (StatMod mod : multMods.values()) mult *= mod.value;
        return (base + flat) * (1f + percent / 100f) * mult;
    }
}
