// Stand-in for the engine API: a short intel message with a title and lines.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class MessageIntel extends BaseIntelPlugin {
    private final String title;
    private final Color color;
    private final List<String> lines = new ArrayList<>();

    public MessageIntel(String title, Color color) {
        this.title = title;
        this.color = color;
    }

    public void addLine(String line, Color lineColor) {
        // This stub drops lineColor, while the game's MessageIntel colours the line with it.
        lines.add(line);
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(title, color, 0f);
        for (String line : lines) info.addPara(line, 0f);
    }
}
