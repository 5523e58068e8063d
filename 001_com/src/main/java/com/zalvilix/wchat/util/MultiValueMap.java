package com.zalvilix.wchat.util;

import java.util.Collection;
import java.util.Set;

/**
 * 键值对多对应值存储接口.
 * @param <K>
 * @param <V>
 */
interface MultiValueMap<K, V> {

	/**删除所有的映射*/
	void clear();
	/**是否包含指定的key*/
	boolean containsKey(K key);
	/**是否包含指定的值value*/
	boolean containsValue(V value);
	/**返回值的对象：若有多个，返回多个*/
	Collection<V> get(K key);
	/**是否为空*/
	boolean isEmpty();
	/**返回所有的key*/
	Set<K> keySet();
	/**添加k-v键值对*/
	Collection<V> put(K key, V value);
	/**删除指定key的映射*/
	Collection<V> remove(K key);
	/**存储的条数*/
	int size();
	/**全部的值*/
	Collection<V> values();
}
