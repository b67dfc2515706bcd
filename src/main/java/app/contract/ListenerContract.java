package app.contract;

/**
 * The application component's injector contract: the application has no injected member, so it
 * declares none.
 */
public interface ListenerContract {
}
