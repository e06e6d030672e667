// Stand-in engine: UI pieces the mod builds (labels, panels, sprites, tooltips); they keep their text and
// sizes but draw nothing.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.loading.I;
import com.fs.starfarer.loading.SpecStore;
import com.fs.starfarer.loading.specs.b;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public final class Ui {
    /** Width of one character of text. */
    public static final float CHAR_WIDTH = 7f;

    private Ui() {
    }

    /** Puts the highlights into the format's %s, in order. */
    public static String fill(String format, String... highlights) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("%s", from)) >= 0) {
            out.append(format, from, at).append(next < highlights.length ? highlights[next++] : "%s");
            from = at + 2;
        }
        return out.append(format.substring(from)).toString();
    }

    public static class Position implements PositionAPI {
        private float x;
        private float y;
        private final float width;
        private final float height;

        public Position(float width, float height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public float getX() {
            return x;
        }

        @Override
        public float getY() {
            return y;
        }

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public float getHeight() {
            return height;
        }

        @Override
        public float getCenterX() {
            return x + width / 2f;
        }

        @Override
        public float getCenterY() {
            return y + height / 2f;
        }

        @Override
        public PositionAPI setLocation(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }
    }

    public static class Label implements LabelAPI {
        private final String text;
        private final Position position;
        private Color color = Color.WHITE;
        private float opacity = 1f;

        public Label(String text) {
            this.text = text;
            position = new Position(text.length() * CHAR_WIDTH, 15f);
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public void setOpacity(float opacity) {
            this.opacity = opacity;
        }

        /**
         * Width comes from the character count times CHAR_WIDTH, so "abc" gives 21, unlike the
         * game, which measures the text with the label's font.
         */
        @Override
        public float computeTextWidth(String text) {
            return text.length() * CHAR_WIDTH;
        }

        @Override
        public PositionAPI getPosition() {
            return position;
        }

        /**
         * Draws nothing, unlike a label in the game, which renders its text on screen.
         */
        @Override
        public void render(float alphaMult) {
        }
    }

    public record Panel(PositionAPI getPosition) implements CustomPanelAPI {
    }

    /** Collects the paragraphs of a tooltip or intel text. */
    public static class Tooltip implements TooltipMakerAPI {
        private final List<String> paragraphs = new ArrayList<>();
        private Object prev;

        public List<String> getParagraphs() {
            return paragraphs;
        }

        @Override
        public LabelAPI addPara(String text, float pad) {
            paragraphs.add(text);
            Label label = new Label(text);
            prev = label;
            return label;
        }

        @Override
        public LabelAPI addPara(String text, Color color, float pad) {
            return addPara(text, pad);
        }

        @Override
        public LabelAPI addPara(String format, float pad, Color highlightColor, String... highlights) {
            return addPara(fill(format, highlights), pad);
        }

        @Override
        public LabelAPI addPara(String format, float pad, Color color, Color highlightColor, String... highlights) {
            return addPara(fill(format, highlights), pad);
        }

        @Override
        public LabelAPI addTitle(String text) {
            return addPara(text, 0f);
        }

        @Override
        public LabelAPI addSectionHeading(String text, Color textColor, Color backgroundColor, Alignment alignment,
                                          float pad) {
            return addPara(text, pad);
        }

        /**
         * Adds no space and keeps nothing, while the game's tooltip leaves a gap of that height
         * before the next element.
         */
        @Override
        public void addSpacer(float height) {
        }

        /** Kept as a paragraph naming the image. */
        @Override
        public void addImage(String spriteName, float width, float pad) {
            paragraphs.add("[image] " + spriteName);
        }

        @Override
        public void addCustom(CustomPanelAPI panel, float pad) {
            prev = panel;
        }

        @Override
        public Object getPrev() {
            return prev;
        }

        /**
         * Widest paragraph by character count times CHAR_WIDTH, not measured laid-out widths as in
         * the game.
         */
        @Override
        public float getWidthSoFar() {
            float width = 0f;
            for (String paragraph : paragraphs) width = Math.max(width, paragraph.length() * CHAR_WIDTH);
            return width;
        }
    }

    /** An image by path; its size is the whole texture until set. */
    public static class Sprite implements SpriteAPI {
        private final String path;
        /**
         * Starts at 64 by 64 whatever the image, whereas a sprite loaded by the game takes the
         * size of its image file.
         */
        private float width = 64f;
        private float height = 64f;
        private float centerX = 32f;
        private float centerY = 32f;
        private float angle;
        private Color color = Color.WHITE;
        private float alphaMult = 1f;
        private boolean additive;
        private float texX;
        private float texY;
        private float texWidth = 1f;
        private float texHeight = 1f;

        public Sprite(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public float getHeight() {
            return height;
        }

        @Override
        public float getTextureWidth() {
            return texWidth;
        }

        @Override
        public float getTextureHeight() {
            return texHeight;
        }

        @Override
        public float getCenterX() {
            return centerX;
        }

        @Override
        public float getCenterY() {
            return centerY;
        }

        @Override
        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void setCenter(float x, float y) {
            centerX = x;
            centerY = y;
        }

        @Override
        public void setAngle(float angle) {
            this.angle = angle;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public void setAlphaMult(float alphaMult) {
            this.alphaMult = alphaMult;
        }

        @Override
        public void setAdditiveBlend() {
            additive = true;
        }

        @Override
        public void setNormalBlend() {
            additive = false;
        }

        @Override
        public void setTexX(float x) {
            texX = x;
        }

        @Override
        public void setTexY(float y) {
            texY = y;
        }

        @Override
        public void setTexWidth(float width) {
            texWidth = width;
        }

        @Override
        public void setTexHeight(float height) {
            texHeight = height;
        }

        /**
         * Binds nothing in this stub, unlike the game, which binds the sprite's OpenGL texture.
         */
        @Override
        public void bindTexture() {
        }

        /**
         * Draws nothing, whereas the game renders the sprite centred on the given point.
         */
        @Override
        public void renderAtCenter(float x, float y) {
        }

        /**
         * Draws nothing, whereas the game renders the sprite stretched to the four given corners.
         */
        @Override
        public void renderWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX,
                                      float brY) {
        }
    }

    /** The view around the player's fleet. */
    public static class Viewport implements ViewportAPI {
        /**
         * A fixed view size centred on the player's fleet, unlike the game, where the visible area
         * follows the screen size and the camera zoom.
         */
        public static final float WIDTH = 3000f;
        public static final float HEIGHT = 2000f;

        private Vector2f center() {
            CampaignFleetAPI player = Global.getSector().getPlayerFleet();
            return player == null ? new Vector2f() : player.getLocation();
        }

        @Override
        public float getLLX() {
            return center().x - WIDTH / 2f;
        }

        @Override
        public float getLLY() {
            return center().y - HEIGHT / 2f;
        }

        @Override
        public float getVisibleWidth() {
            return WIDTH;
        }

        @Override
        public float getVisibleHeight() {
            return HEIGHT;
        }

        /**
         * Always 1 here, while the game's viewport reports its current fade.
         */
        @Override
        public float getAlphaMult() {
            return 1f;
        }

        @Override
        public boolean isNearViewport(Vector2f loc, float nearDistance) {
            Vector2f c = center();
            return Math.abs(loc.x - c.x) <= WIDTH / 2f + nearDistance && Math.abs(loc.y - c.y) <= HEIGHT / 2f + nearDistance;
        }
    }

    /**
     * Keeps what plays: sounds, loops and the current music. Each sound played or stopped and each loop started or
     * ended is logged; a loop ends after a frame in which it was not played. A sound or music id that no sounds.json
     * defines is logged as a warning. In hyperspace, unless custom music plays, a track of the hyperspace music set
     * plays; a track that does not loop ends after the settings' musicTrackSeconds (there is no audio to time it by).
     */
    public static class Sound implements com.fs.starfarer.api.SoundPlayerAPI {
        private static final String HYPERSPACE_MUSIC = "music_campaign_hyperspace";

        private String currentMusicId;
        private boolean customMusic;
        private boolean musicLooping;
        private float musicLeft;
        /** The loop each source plays. */
        private final Map<Object, String> loops = new HashMap<>();
        private final Set<Object> loopsPlayed = new HashSet<>();
        private float lowPassGain = 1f;
        private float lowPassGainHF = 1f;

        public static final class Playing implements com.fs.starfarer.api.SoundAPI {
            private final String id;
            private final Vector2f location = new Vector2f();
            private boolean stopped;

            Playing(String id, Vector2f loc) {
                this.id = id;
                if (loc != null) location.set(loc);
            }

            @Override
            public void setLocation(float x, float y) {
                location.set(x, y);
            }

            @Override
            public void stop() {
                if (!stopped) Global.getLogger(Sound.class).info("[sound] " + id + " stopped");
                stopped = true;
            }
        }

        /**
         * Only checks and logs the id and returns a handle; no audio plays, unlike the game's
         * sound player.
         */
        @Override
        public com.fs.starfarer.api.SoundAPI playSound(String id, float pitch, float volume, Vector2f loc, Vector2f vel) {
            checkDefined("sounds", id);
            played(id, volume);
            return new Playing(id, loc);
        }

        /** Called each frame while the loop plays; logged when the source starts it. */
        @Override
        public void playLoop(String id, Object playingEntity, float pitch, float volume, Vector2f loc, Vector2f vel) {
            loopsPlayed.add(playingEntity);
            if (!id.equals(loops.put(playingEntity, id))) {
                checkDefined("sounds", id);
                Global.getLogger(Sound.class).info("[sound] loop " + id);
            }
        }

        /** After each frame: the loops that were not played in it end. */
        public void endFrame() {
            loops.entrySet().removeIf(loop -> {
                if (loopsPlayed.contains(loop.getKey())) return false;
                Global.getLogger(Sound.class).info("[sound] loop " + loop.getValue() + " ended");
                return true;
            });
            loopsPlayed.clear();
        }

        @Override
        public void playLoop(String id, Object playingEntity, float pitch, float volume, Vector2f loc, Vector2f vel,
                             float fadeIn, float fadeOut) {
            playLoop(id, playingEntity, pitch, volume, loc, vel);
        }

        @Override
        public void playUISound(String id, float pitch, float volume) {
            checkDefined("sounds", id);
            played(id, volume);
        }

        /** Warns of an id that no sounds.json defines in that section. */
        public static void checkDefined(String section, String id) {
            if (!SettingsImpl.get().definesSound(section, id)) {
                Global.getLogger(Sound.class).warn("[sound] " + id + " is not in any sounds.json " + section);
            }
        }

        private static void played(String id, float volume) {
            Global.getLogger(Sound.class).info(String.format(Locale.ROOT, "[sound] %s, volume %.2f", id, volume));
        }

        /**
         * Both fade times are ignored here; nothing is heard, and only the music id is recorded
         * and printed.
         */
        @Override
        public void playCustomMusic(int fadeOutSeconds, int fadeInSeconds, String musicId, boolean looping) {
            checkDefined("music", musicId);
            playMusic(musicId, true, looping);
        }

        /** The player's fleet changed location: its music stops; in hyperspace the set's next track starts. */
        public void playerMoved(boolean toHyperspace) {
            if (customMusic) return;
            currentMusicId = null;
            if (toHyperspace) playHyperspaceMusic();
        }

        /** After each frame: a track whose time is up ends; in hyperspace with nothing playing, the next one starts. */
        public void advanceMusic(float amount, boolean inHyperspace) {
            if (currentMusicId != null && !musicLooping) {
                musicLeft -= amount;
                if (musicLeft <= 0f) {
                    currentMusicId = null;
                    customMusic = false;
                }
            }
            if (currentMusicId == null && inHyperspace) playHyperspaceMusic();
        }

        /** A track picked from the hyperspace music set's picker in the spec store. */
        private void playHyperspaceMusic() {
            b set = (b) SpecStore.o00000(b.class, HYPERSPACE_MUSIC);
            I track = set == null ? null : set.o00000().pick();
            if (track != null) playMusic(track.toString(), false, false);
        }

        private void playMusic(String musicId, boolean custom, boolean looping) {
            currentMusicId = musicId;
            customMusic = custom;
            musicLooping = looping;
            musicLeft = Global.getSettings().getFloat("musicTrackSeconds");
            Out.print("[music] " + musicId);
        }

        @Override
        public String getCurrentMusicId() {
            return currentMusicId;
        }

        /**
         * Gains are only stored, and no filter is applied to any sound.
         */
        @Override
        public void applyLowPassFilter(float gain, float gainHF) {
            lowPassGain = gain;
            lowPassGainHF = gainHF;
        }
    }
}
