/*
 * An empty class with only a no-argument constructor, holding no state or behavior.
 */
package net.alrato.OmnisCalls;

public class OModule {

    public OModule() {

    }
}
