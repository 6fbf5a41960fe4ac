package com.alvaza.models;

/**
 * 特效类型. The speed effects are the ones declared from SLOW to REVERSE.
 */
public enum EffectType {
    /**
     * 无 (a filter effect)
     */
    NONE,
    /**
     * 慢动作
     */
    SLOW,
    /**
     * 倒放
     */
    REVERSE,
    /**
     * 反复
     */
    REPEAT
}
