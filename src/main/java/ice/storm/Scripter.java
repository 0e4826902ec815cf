package ice.storm;

/**
 * Storm script provider.
 */

public abstract class Scripter {
   /**
    * Private key, so only setContextScripter and contextScripter read or write this context slot.
    */
   private static final Object CONTEXT_KEY = new Object();


	/**
	 * Return scripter name.
	 */

	public abstract String scripterName();


	/**
	 * Initialize scripter engine.
	 */

	public abstract void init(StormBase base);


	/**
	 * Dispose scripter engine. Should reset all state.
	 */

	public abstract void dispose();


	/**
	 * Perform eval for script data.
	 *
	 * @param contextObject object to be used as 'root' object while eval.
	 * @param data script source code.
	 * @param viewport_name viewport to get scripter data for.
	 * @param pos starting position where scriptable code begin in data.
	 * @param scriptDriver alternate scriptData feed provider and error handler.
	 */

	public abstract Object eval(DynamicObject contextObject, String data, String viewport_name, int pos, Pilot scriptDriver);


	/**
	 * Perform eval of script, used as eventHandler.
	 *
	 * @param eventObject actual event object.
	 */

	public abstract Object evalEventHandler(DynamicObject contextObject, Object scriptObject, Object eventObject,
		String data, int pos, Pilot scriptDriver);


	/**
	 * Add viewport to scripter engine.
	 *
	 * @param vp viewport to add.
	 */

	public abstract void addViewport(Viewport vp);


	/**
	 * Remove viewport from scripter engine.
	 *
	 * @param vp viewport to remove.
	 */

	public abstract void removeViewport(Viewport vp);


	/**
	 * Clean-up all scripter variables that may be used by elements in the discarded document.
	 */

	public abstract void clearViewport(Viewport vp);


	/**
	 * Called when a script driver is added.
	 */

	public abstract void addScriptDriver(Pilot scriptDriver);


	/**
	 * Called when a script driver is removed.
	 */

	public abstract void removeScriptDriver(Pilot scriptDriver);


	/**
	 * Temporary suspend scripter engine.
	 */

	public abstract void suspend();


	/**
	 * Resume scripter engine.
	 */

	public abstract void resume();
	

	
	//
	// Context scripter
	//
	
	/**
	 * Set current thread context scripter.
	 */
	
	public static Scripter setContextScripter(Scripter scripter) {
		// Stores the scripter under CONTEXT_KEY for the current thread context. The result is cast
		// to Scripter.
		return (Scripter)DynEnv.setContextField(CONTEXT_KEY, scripter);
	}
	
	/**
	 * The cast cannot fail, because only setContextScripter stores under CONTEXT_KEY. The result
	 * is null when nothing has been set.
	 */
	public static Scripter contextScripter() {
		return (Scripter)DynEnv.getContextFieldOrNull(CONTEXT_KEY);
	}

}
