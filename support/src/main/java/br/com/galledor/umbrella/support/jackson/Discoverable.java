package br.com.galledor.umbrella.support.jackson;

/**
 * Marks a type whose implementations are picked by name from their JSON configuration.
 */
public interface Discoverable {
}
