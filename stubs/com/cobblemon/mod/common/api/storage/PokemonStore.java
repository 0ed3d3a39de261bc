package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for Cobblemon's PokemonStore: an ordered store with a capacity; T is the position type, unused here. */
public class PokemonStore<T> implements Iterable<Pokemon> {
    private final List<Pokemon> pokemon = new ArrayList<>();
    private final int capacity;

    PokemonStore(int capacity) {
        this.capacity = capacity;
    }

    /** False when the store is full. */
    public boolean add(Pokemon added) {
        if (pokemon.size() >= capacity) {
            return false;
        }
        return pokemon.add(added);
    }

    public boolean remove(Pokemon removed) {
        return pokemon.remove(removed);
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return List.copyOf(pokemon).iterator();
    }
}
