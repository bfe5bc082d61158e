/*
 * Declares one method for handing a PlayerAdapter to a controller.
 */
package com.lanvezo.player.controller;

import com.lanvezo.player.adapter.PlayerAdapter;

public interface IPlayerController {
	
	public abstract void setPlayer(PlayerAdapter player);
}
