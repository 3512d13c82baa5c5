/*
 * Callback that performs a custom step on one value of type T.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

public abstract class Action<T> {

	/**
	 * custom action
	 */
	public abstract void execute(T obj);

}
