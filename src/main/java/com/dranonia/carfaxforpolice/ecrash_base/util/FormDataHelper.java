/*
 * Copies values from a Gson JsonObject of form fields into custom text and checkbox widgets. Each
 * populate method reads one field through the private readers, which turn a missing key or JSON
 * null into "" or false. Most populate methods swallow any exception, so an unreadable field
 * leaves the widget as it was. populateHeight has no try block, so exceptions from it reach the
 * caller.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util;

import com.dranonia.carfaxforpolice.ecrash.widget.CustomCheckBox;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.BackendOptionsDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKey;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKeysType;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownType;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FormDataHelper {

	public void populateUIField(CustomInputEditTextView customInputEditTextView, String fieldName, JsonObject fieldGroup) {
		try {
			customInputEditTextView.setText(getValueFromJsonObject(fieldGroup, fieldName, false));
		} catch (Exception e) {
		}
	}

	/**
	 * With ignoreJsonObject true, a field holding a nested JSON object blanks the widget instead
	 * of showing the object's JSON text.
	 */
	public void populateUIField(CustomInputEditTextView customInputEditTextView, String fieldName, JsonObject fieldGroup, boolean ignoreJsonObject) {
		try {
			customInputEditTextView.setText(getValueFromJsonObject(fieldGroup, fieldName, ignoreJsonObject));
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the "explanation" member of the object stored under fieldName. If that field is
	 * missing or is not an object, the exception is swallowed and the text stays unchanged.
	 */
	public void populateUIFieldByExplanation(CustomInputEditTextView customInputEditTextView, String fieldName, JsonObject fieldGroup) {
		try {
			customInputEditTextView.setText(getValueFromJsonObject(fieldGroup.get(fieldName).getAsJsonObject(), "explanation", false));
		} catch (Exception e) {
		}
	}

	/**
	 * Only a state-specific dropdown of type OBJECT_DROPDOWN lets the factory derive the text from
	 * the whole group. Every other combination reads fieldName directly.
	 */
	public void populateUIField(CustomInputEditTextView customInputEditTextView, String fieldName, JsonObject fieldGroup, DropdownFactory dropdownFactory) {
		try {
			if (dropdownFactory.isStateSpecific()) {
				if (dropdownFactory.getDropdownType() == DropdownType.OBJECT_DROPDOWN) {
					customInputEditTextView.setText(dropdownFactory.getValueFromJsonObject(fieldGroup));
				} else {
					customInputEditTextView.setText(getValueFromJsonObject(fieldGroup, fieldName, false));
				}
			} else {
				customInputEditTextView.setText(getValueFromJsonObject(fieldGroup, fieldName, false));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns the stored raw value into display text through BackendOptionsDictionary, according to
	 * the option key's type.
	 */
	public void populateUIField(CustomInputEditTextView customInputEditTextView, String fieldName, JsonObject fieldGroup, BackendOptionsKey backendKeyForSelectedOption) {
		try {
			JsonElement selectedValue = fieldGroup.get(fieldName);
			BackendOptionsKeysType type = backendKeyForSelectedOption.getData().getType();
			String backendKeyText = BackendOptionsDictionary.INSTANCE.formatSelectedOptionToDisplayText(selectedValue, type);
			// don't display value if it doesn't exist in dictionary ( accident explanation for example under DriverForm )
			if (!backendKeyText.equals(AppConstants.NONE_OPTION)) {
				customInputEditTextView.setText(backendKeyText);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Joins the two parts with their units: feet "5" and inches "10" give "5 ft 10 in", inches
	 * alone give "10 in", and both empty set "" and clear the field.
	 */
	public void populateHeight(CustomInputEditTextView customInputEditTextView, JsonObject fieldGroup, String feet, String inches) {
		StringBuilder height = new StringBuilder();
		String feetValue = getValueFromJsonObject(fieldGroup, feet, false);
		String inchesValue = getValueFromJsonObject(fieldGroup, inches, false);
		if (feetValue != null && !feetValue.equals("")) {
			height.append(feetValue);
			height.append(AppConstants.FEET_UNIT);
		}
		if (inchesValue != null && !inchesValue.equals("")) {
			height.append(inchesValue);
			height.append(AppConstants.INCHES_UNIT);
		}

		customInputEditTextView.setText(height.toString());
	}

	public void populateCheckbox(CustomCheckBox customCheckBox, String fieldName, JsonObject fieldGroup) {
		try {
			customCheckBox.setChecked(getBoolFromJsonObject(fieldGroup, fieldName));
		} catch (Exception e) {
		}
	}

	public void populateUIWeightField(CustomInputEditTextView customInputEditTextView, String fieldName, JsonObject fieldGroup) {
		try {
			customInputEditTextView.setText(getWeightFromJsonObject(fieldGroup, fieldName));
		} catch (Exception e) {
		}
	}

	/**
	 * Strips every non-digit character, so "180 lbs" becomes "180".
	 */
	private String getWeightFromJsonObject(JsonObject fieldGroup, String fieldName) {
		if (isObjectNull(fieldGroup, fieldName)) {
			return "";
		}
		return fieldGroup.get(fieldName).getAsString().replaceAll("[\\D]", "");
	}

	/**
	 * Primitives come back through getAsString. When getAsString throws, as it does for an object,
	 * the element's JSON text from toString is returned instead, unless ignoreJsonObject has
	 * already returned "" for objects.
	 */
	private String getValueFromJsonObject(JsonObject fieldGroup, String fieldName, boolean ignoreJsonObject) {
		boolean isNull = isObjectNull(fieldGroup, fieldName);
		if (!isNull && fieldGroup.get(fieldName).isJsonObject() && ignoreJsonObject) {
			return "";
		}

		try {
			return isObjectNull(fieldGroup, fieldName) ? "" : fieldGroup.get(fieldName).getAsString();
		} catch (Exception e) {
			return !isObjectNull(fieldGroup, fieldName) ? fieldGroup.get(fieldName).toString() : "";

		}
	}

	/**
	 * Any exception from getAsBoolean yields false, as does a missing or null field.
	 */
	private boolean getBoolFromJsonObject(JsonObject fieldGroup, String fieldName) {
		try {
			return !isObjectNull(fieldGroup, fieldName) && fieldGroup.get(fieldName).getAsBoolean();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * If the lookup itself throws, as it does with a null fieldGroup, the result stays false.
	 */
	private boolean isObjectNull(JsonObject fieldGroup, String fieldName) {
		boolean isNull = false;
		try {
			isNull = fieldGroup.get(fieldName) == null || fieldGroup.get(fieldName).isJsonNull();
		} catch (Exception ignored) {
		}
		return isNull;
	}
}
