/*
 * Turns a SharedPreferences into property delegates for Int, Long, Boolean and String values,
 * pairing a typed getter with the matching editor setter, so reading the property reads the store
 * and assigning it writes back.
 */
package de.tw.kotlinutils

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun SharedPreferences.int(def: Int = 0, key: String? = null) = delegate(def, key, SharedPreferences::getInt, SharedPreferences.Editor::putInt)

fun SharedPreferences.long(def: Long = 0L, key: String? = null) = delegate(def, key, SharedPreferences::getLong, SharedPreferences.Editor::putLong)

fun SharedPreferences.boolean(def: Boolean = false, key: String? = null) = delegate(def, key, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

/**
 * A missing key reads as def, which is null unless given.
 */
fun SharedPreferences.string(def: String? = null, key: String? = null) = delegate(def, key, SharedPreferences::getString, SharedPreferences.Editor::putString)

// Reads and writes the preference under the given key, or under the property name if no key is given
private inline fun <T> SharedPreferences.delegate(defaultValue: T,
                                                  key: String?,
                                                  crossinline getter: SharedPreferences.(key: String, defaultValue: T) -> T,
                                                  crossinline setter: SharedPreferences.Editor.(key: String, value: T) -> SharedPreferences.Editor): ReadWriteProperty<Any?, T> =
	object : ReadWriteProperty<Any?, T> {

		// Nothing is cached, so every read goes to the store, and a value stored under another
		// type makes the typed getter throw.
		override fun getValue(thisRef: Any?, property: KProperty<*>): T = this@delegate.getter(key ?: property.name, defaultValue)

		// Each assignment opens its own editor and applies it, updating memory at once and disk
		// later.
		override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = this@delegate.edit().setter(key ?: property.name, value).apply()
	}
