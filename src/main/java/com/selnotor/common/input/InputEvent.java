package com.selnotor.common.input;

/**
 * Viewer-originated input event that can be mapped and injected by an agent.
 */
public sealed interface InputEvent
    permits MouseInputEvent, MouseMoveEvent, KeyboardInputEvent, ScrollInputEvent {
}
