package com.selnera.chess;

import java.util.EventObject;

/**
 * Carries only its source; no other game state travels with it.
 */
public final class GameEvent extends EventObject {

	/**
	 * Creates a new GameEvent.
	 *
	 * @param source the object on which the GameEvent initially occurred.
	 */
	public GameEvent(Object source) {
		super(source);
	}
}
