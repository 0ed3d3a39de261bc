/*
 * Bundles an untyped store object and Pokémon object with their snapshot and a source label.
 */
package com.zenretec.model;

public record PokemonHandle(Object store, Object pokemon, PokemonSnapshot snapshot, String source) {}
