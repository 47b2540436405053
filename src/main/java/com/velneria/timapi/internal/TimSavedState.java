package com.velneria.timapi.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named tree of typed values and named child states, used to save an object and restore it later.
 * A null value is kept as an absent entry, so it reads back as null (or the given default).
 */
public class TimSavedState {

	/**
	 * Rebuilds an object from a saved state.
	 */
	public interface SavedStateLoader<T> {
		T load(TimSavedState state);
	}

	private final String name;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final List<TimSavedState> children = new ArrayList<TimSavedState>();

	public TimSavedState(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public void addBoolean(String key, Boolean value) {
		put(key, value);
	}

	public void addLong(String key, Long value) {
		put(key, value);
	}

	public void addInteger(String key, Integer value) {
		put(key, value);
	}

	public void addString(String key, String value) {
		put(key, value);
	}

	/** Enums are kept by constant name. */
	public void addEnum(String key, Enum<?> value) {
		put(key, value == null ? null : value.name());
	}

	/** Adds a child state; it is found again under its own name. */
	public void addSavedState(TimSavedState child) {
		if (child != null) {
			children.add(child);
		}
	}

	public Boolean getBoolean(String key) {
		return (Boolean) values.get(key);
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		Boolean value = getBoolean(key);
		return value != null ? value : defaultValue;
	}

	public Long getLong(String key) {
		return (Long) values.get(key);
	}

	public Integer getInteger(String key) {
		return (Integer) values.get(key);
	}

	public int getInteger(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	public String getString(String key) {
		return (String) values.get(key);
	}

	public <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
		return getEnum(key, enumClass, null);
	}

	public <E extends Enum<E>> E getEnum(String key, Class<E> enumClass, E defaultValue) {
		String value = (String) values.get(key);
		return value != null ? Enum.valueOf(enumClass, value) : defaultValue;
	}

	/** The first child with the given name loaded by the loader, or null if there is none. */
	public <T> T getSavedState(String childName, SavedStateLoader<T> loader) {
		for (TimSavedState child : children) {
			if (child.name.equals(childName)) {
				return loader.load(child);
			}
		}
		return null;
	}

	/** Every child with the given name loaded by the loader, in the order they were added. */
	public <T> List<T> allSavedState(String childName, SavedStateLoader<T> loader) {
		List<T> result = new ArrayList<T>();
		for (TimSavedState child : children) {
			if (child.name.equals(childName)) {
				result.add(loader.load(child));
			}
		}
		return result;
	}
}
