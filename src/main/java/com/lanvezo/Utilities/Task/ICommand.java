/*
 * A unit of work that CmdServer or CmdExecuter runs through Execute.
 */
package com.lanvezo.Utilities.Task;

import java.io.IOException;

public interface ICommand
{
	public void Execute() throws IOException;

}
