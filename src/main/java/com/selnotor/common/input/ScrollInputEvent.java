package com.selnotor.common.input;

/**
 * Scroll-wheel input event expressed in native wheel amount units.
 *
 * @param amount signed wheel movement amount
 */
public record ScrollInputEvent(int amount) implements InputEvent {
}
