/*
 * Contract for a named, described configuration that can produce a copy of itself.
 */
package com.rj.common.mapping.generator;

public interface GeneratorConfig {
    String getName();
    String getDescription();
    GeneratorConfig copy();
}
