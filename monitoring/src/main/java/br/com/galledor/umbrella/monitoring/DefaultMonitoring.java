package br.com.galledor.umbrella.monitoring;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The monitoring used when the JSON has no "type": the JavaMelody one.
 */
@JsonTypeName("default")
public class DefaultMonitoring extends JavamelodyMonitoring {
}
