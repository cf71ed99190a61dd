package com.valretix.aggregationad.utility;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Arrays;
import java.util.List;

/**
 * Gson exclusion strategy that skips the fields of the given names (e.g. the adapter instance a
 * bean holds at run time).
 */
public class JsonKit implements ExclusionStrategy {

	private final List<String> mSkipFields;

	public JsonKit(String[] skipFieldNames) {
		mSkipFields = Arrays.asList(skipFieldNames);
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return mSkipFields.contains(f.getName());
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
