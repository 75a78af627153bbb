/*
 * Immutable value carried out of a script by ScriptWindow.returnSleep, holding the requested sleep
 * time.
 */
package pl.veldevex.globalservice.scripting.env;

public class SleepResponse
{
	public final int time;

	public SleepResponse(int time)
	{
		this.time = time;
	}
}
