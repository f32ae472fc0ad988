/*
 * Routes dropdown calls for OH and CO to a dictionary that a subclass passes in through the
 * constructor, and treats other states as having no choices. Unlike the enum-backed factories,
 * isStateSpecific ignores the state and asks the dictionary whether it is enabled. It can
 * therefore return true for a state whose lookups still throw.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.BaseDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.google.gson.JsonObject;

public abstract class DictionaryDropdownFactory implements DropdownFactory {
    private State state;
    /**
     * Every method reads this; with a null dictionary, OH and CO calls and isStateSpecific throw
     * NullPointerException.
     */
    private BaseDictionary dictionary;

    public DictionaryDropdownFactory(State state, BaseDictionary dictionary) {
        this.state = state;
        this.dictionary = dictionary;
    }

    @Override
    public String[] getStringValues() {
        switch (state) {
            case OH:
            case CO:
                return dictionary.getStringValues();
            default:
                return EMPTY_ARRAY;
        }
    }

    @Override
    public ObjectDropdown findByValue(String value) {
        switch (state) {
            case OH:
            case CO:
                return dictionary.findByValue(value);
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public DropdownType getDropdownType() {
        switch (state) {
            case OH:
            case CO:
                return DropdownType.OBJECT_DROPDOWN;
            default:
                return null;
        }
    }

    @Override
    public boolean isStateSpecific() {
        return dictionary.isEnabled();
    }

    @Override
    public CharSequence getValueFromJsonObject(JsonObject object) {
        switch (state) {
            case OH:
            case CO:
                return dictionary.getValueFromJsonObject(object);
            // Other states throw here, as they do in findByValue.
            default:
                throw new UnsupportedOperationException();
        }
    }
}
