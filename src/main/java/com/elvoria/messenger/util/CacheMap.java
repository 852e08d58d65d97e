package com.elvoria.messenger.util;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map capped at SIZE entries. When the map is full, each put of a new key first evicts
 * one existing key and only then stores the new pair.
 */
public class CacheMap<K,V> extends ConcurrentHashMap<K,V>
{
    private final int SIZE;

    public CacheMap()
    {
        SIZE = 100;
    }

    @Override
    public synchronized V put(K key, V value)
    {
        if(super.size() < SIZE || super.containsKey(key))
        {
            super.put(key, value);
        }
        else
        {
            // evict a randomly chosen entry among the first ones to make room
            Iterator<K> it = super.keySet().iterator();
            // Skips a few keys at the head of the iteration order. The entry evicted is therefore
            // near the front, not always the first one.
            for(int i = 0; i < (new Random()).nextInt(25) && it.hasNext(); i++)
            {
                it.next();
            }
            if(it.hasNext())
            {
                K toRemove = it.next();
                super.remove(toRemove);
                if(super.size() < SIZE)
                {
                    super.put(key, value);
                }
            }
            else
            {
                // Returning null tells the caller that nothing was evicted and the pair was not
                // stored.
                value = null;
            }
        }
        return value;
    }


}
