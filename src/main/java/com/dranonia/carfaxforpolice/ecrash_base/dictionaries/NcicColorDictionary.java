/*
 * Singleton list of vehicle colors for OH agencies. It asks the server to sort by description and
 * keeps that order. setValues appends each entry to values and its display text to stringValues in
 * a single pass.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.pojo.DictionaryElement;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ncic_color.NcicColor;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

import java.util.List;

public class NcicColorDictionary extends BaseDictionary<NcicColor> {

    private static NcicColorDictionary instance;
    private static final String ID = "vehicleColorCodeId";
    private static final String DESCRIPTION = "vehicleColorCodeDesc";

    private NcicColorDictionary() {
        super("ncicColor", DictionaryKey.COLORS, State.OH);
        sortByColumn = DESCRIPTION;
    }

    public static NcicColorDictionary getInstance() {
        if (instance == null) {
            instance = new NcicColorDictionary();
        }
        return instance;
    }

    @Override
    public void setValues(List<DictionaryElement> values) {
        // Appends rather than replaces, so a second call duplicates entries.
        for (DictionaryElement element : values) {
            NcicColor object = new NcicColor(element.getValue().get(ID).getAsString(), element.getValue().get(DESCRIPTION).getAsString());
            this.values.add(object);
            this.stringValues.add(object.getValue());
        }
    }

    @Override
    public boolean isEnabled() {
        // State.valueOf throws when the stored agency state is not the name of a State constant.
        return State.valueOf(Settings.getInstance().getAgencyState()) == State.OH;
    }
}
