// Stand-in for the engine API: a text of data/strings/descriptions.csv.
package com.fs.starfarer.api.loading;

import java.util.ArrayList;
import java.util.List;

public class Description {
    public enum Type {
        SHIP, WEAPON, RESOURCE, CUSTOM, PLANET, ACTION, FACTION
    }

    private final String id;
    private final Type type;
    private final String[] texts = new String[5];

    public Description(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public void setText(int index, String text) {
        texts[index - 1] = text;
    }

    public String getText1FirstPara() {
        List<String> paras = paras(1);
        return paras.isEmpty() ? "" : paras.get(0);
    }

    public List<String> getText2Paras() {
        return paras(2);
    }

    public List<String> getText3Paras() {
        return paras(3);
    }

    public List<String> getText4Paras() {
        return paras(4);
    }

    public List<String> getText5Paras() {
        return paras(5);
    }

    private List<String> paras(int index) {
        List<String> out = new ArrayList<>();
        String text = texts[index - 1];
        if (text == null) return out;
        for (String para : text.split("\n")) {
            if (!para.isBlank()) out.add(para);
        }
        return out;
    }
}
