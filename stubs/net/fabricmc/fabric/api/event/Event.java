// Stand-in for Fabric's Event: plain, only what the mod calls.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
	protected volatile T invoker;

	/** The callback that calls every registered listener, as the event's own rule says. */
	public final T invoker() { return invoker; }

	public abstract void register(T listener);
}
