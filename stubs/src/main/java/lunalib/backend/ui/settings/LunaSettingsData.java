// Stand-in for LunaLib's definition of one settings field, compared by value.
package lunalib.backend.ui.settings;

import java.util.Objects;

public class LunaSettingsData {
    private final String modID;
    private final String fieldID;
    private final String fieldName;
    private final String fieldType;
    private final String fieldDescription;
    private final Object defaultValue;
    private final Object secondaryValue;
    private final double minValue;
    private final double maxValue;
    private final String tab;

    public LunaSettingsData(String modID, String fieldID, String fieldName, String fieldType,
                            String fieldDescription, Object defaultValue, Object secondaryValue,
                            double minValue, double maxValue, String tab) {
        this.modID = modID;
        this.fieldID = fieldID;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.fieldDescription = fieldDescription;
        this.defaultValue = defaultValue;
        this.secondaryValue = secondaryValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.tab = tab;
    }

    public String getModID() {
        return modID;
    }

    public String getFieldID() {
        return fieldID;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldDescription() {
        return fieldDescription;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getSecondaryValue() {
        return secondaryValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public String getTab() {
        return tab;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LunaSettingsData other
                && Objects.equals(modID, other.modID) && Objects.equals(fieldID, other.fieldID)
                && Objects.equals(fieldName, other.fieldName) && Objects.equals(fieldType, other.fieldType)
                && Objects.equals(fieldDescription, other.fieldDescription)
                && Objects.equals(defaultValue, other.defaultValue)
                && Objects.equals(secondaryValue, other.secondaryValue)
                && minValue == other.minValue && maxValue == other.maxValue && Objects.equals(tab, other.tab);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modID, fieldID, fieldName, fieldType, fieldDescription, defaultValue,
                secondaryValue, minValue, maxValue, tab);
    }
}
