/*
 * A HashMap subclass with no members of its own.
 */
package com.syterix.mylibbase;

import java.util.HashMap;

public class MyHashMap<K, V> extends HashMap<K, V> {
}
