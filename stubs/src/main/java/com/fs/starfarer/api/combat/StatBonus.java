// Stand-in for the engine API: modifiers applied to a base value given later.
package com.fs.starfarer.api.combat;

public class StatBonus {
    private final MutableStat mods = new MutableStat(0f);

    public void modifyFlat(String source, float value) {
        mods.modifyFlat(source, value, null);
    }

    public void modifyFlat(String source, float value, String desc) {
        mods.modifyFlat(source, value, desc);
    }

    public void modifyPercent(String source, float value, String desc) {
        mods.modifyPercent(source, value, desc);
    }

    public void modifyMult(String source, float value) {
        mods.modifyMult(source, value, null);
    }

    public void modifyMult(String source, float value, String desc) {
        mods.modifyMult(source, value, desc);
    }

    public void unmodify(String source) {
        mods.unmodify(source);
    }

    public void unmodifyFlat(String source) {
        mods.getFlatMods().remove(source);
    }

    public float computeEffective(float baseValue) {
        mods.setBaseValue(baseValue);
        return mods.getModifiedValue();
    }
}
