/*
 * Checked exception thrown when a requested class does not extend OModule.
 */
package net.alrato.JavaWorker;

public class ClassNotDerivedFromOModule extends Exception {
    public ClassNotDerivedFromOModule(String pMessage) { super(pMessage); }
}
