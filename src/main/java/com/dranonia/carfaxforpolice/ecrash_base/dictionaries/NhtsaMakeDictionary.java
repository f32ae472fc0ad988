/*
 * Singleton list of vehicle makes tied to State.OH in its request. It asks the server to sort by
 * description, then sorts again locally by id and fills stringValues in that order. It does not
 * override isEnabled, so DictionaryLoader does not request it.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

import com.dranonia.carfaxforpolice.ecrash.pojo.DictionaryElement;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownValue;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_make.NhtsaMake;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NhtsaMakeDictionary extends BaseDictionary<NhtsaMake> {

    private static NhtsaMakeDictionary instance;
    private static final String ID = "id";
    private static final String DESCRIPTION = "description";

    private NhtsaMakeDictionary() {
        super("nhtsaMake", DictionaryKey.MAKES, State.OH);
        sortByColumn = DESCRIPTION;
    }

    public static NhtsaMakeDictionary getInstance() {
        if (instance == null) {
            instance = new NhtsaMakeDictionary();
        }
        return instance;
    }

    @Override
    public void setValues(List<DictionaryElement> values) {
        // Appends to the existing lists, so calling it again duplicates entries.
        for (DictionaryElement element : values) {
            NhtsaMake object = new NhtsaMake(element.getValue().get(ID).getAsString(), element.getValue().get(DESCRIPTION).getAsString());
            this.values.add(object);
        }
        sortValuesByKey();
        for (NhtsaMake object : this.values) {
            stringValues.add(object.getValue());
        }
    }

    /**
     * Numeric ids come first in ascending order, then non-numeric ids in string order. Example:
     * "12", "3", "X" sort to "3", "12", "X".
     */
    private void sortValuesByKey() {
        Collections.sort(values, new Comparator<DropdownValue>() {
            @Override
            public int compare(DropdownValue first, DropdownValue second) {
                Integer o1 = tryParse(first.getKey());
                Integer o2 = tryParse(second.getKey());
                if (o1 == null && o2 == null) {
                    return first.getKey().compareTo(second.getKey());
                } else if (o1 == null) {
                    return 1;
                } else if (o2 == null) {
                    return -1;
                }
                return o1 - o2;
            }
        });
    }

    private Integer tryParse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
