/*
 * Bundles trading settings: an int array of levels, a mode, a title, three boolean switches, a
 * comment and a depth, each stored as given by its setter.
 */
package com.lk.a.a.market;

/**
 * 交易配置
 */
public class TradeConfig {
    /**
     * setLevels and getLevels pass the same array reference, so changes made through either side
     * are seen by every holder of it.
     */
    private int[] levels;
    private int mode;
    private String title;
    /**
     * visible and active start true while locked starts false, so a new config is shown and active
     * until a caller turns them off.
     */
    private boolean visible = true;
    private boolean active = true;
    private boolean locked;
    private String comment;
    private int depth;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLevels(int[] levels) {
        this.levels = levels;
    }

    public int[] getLevels() {
        return levels;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }
}
