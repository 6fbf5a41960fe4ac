package com.sr.uisdk.model;

/**
 * A noise-suppression choice: its shown name and the level passed to the recorder (-1 off, 0..3).
 */
public class NoiseOption {
    private String name;
    private int level;

    public NoiseOption(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }
}
