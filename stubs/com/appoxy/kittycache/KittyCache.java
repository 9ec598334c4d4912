/*
 * Stand-in for the KittyCache library (com.appoxy.kittycache), which no registry serves: a
 * bounded in-memory cache; once full, the least recently used entry makes room for a new one.
 */
package com.appoxy.kittycache;

import java.util.LinkedHashMap;
import java.util.Map;

public class KittyCache<K, V>
{
	private final Map<K, V> map;

	public KittyCache(final int maxSize)
	{
		map = new LinkedHashMap<K, V>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
			{
				return size() > maxSize;
			}
		};
	}

	public synchronized void put(K key, V value)
	{
		map.put(key, value);
	}

	public synchronized V get(K key)
	{
		return map.get(key);
	}
}
