/*
 * Returns the pad controller when the global device string contains "Pad", otherwise the phone
 * controller, passing the activity group as both context and host.
 */
package com.lanvezo.player.controller;

import android.app.ActivityGroup;

import com.lanvezo.Utilities.GlobalVar;

public class PlayerControllerFactory
{
	public static PlayerController createVideoController(ActivityGroup activity)
	{
		
		if (GlobalVar.g_strDevice.contains("Pad"))
		{
			return new PlayerControllerForPad(activity, activity);
		}
		else
		{
			return new PlayerController(activity, activity);
		}
	}
}
