/*
 * Checked exception thrown when the process ID to monitor is unusable.
 */
package net.alrato.JavaWorker;

public class BadOmnisPID extends Exception {
    public BadOmnisPID(String pMessage) { super(pMessage); }
}
