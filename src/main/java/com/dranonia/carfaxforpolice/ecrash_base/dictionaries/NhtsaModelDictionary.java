/*
 * Singleton list of vehicle models tied to State.OH, each entry carrying its make id. values holds
 * every model, while stringValues holds only the models of one make, chosen by filterStringValues.
 * setValues resets stringValues, so nothing is offered until a make is chosen.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

import com.dranonia.carfaxforpolice.ecrash.pojo.DictionaryElement;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_model.NhtsaModel;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

import java.util.ArrayList;
import java.util.List;

public class NhtsaModelDictionary extends BaseDictionary<NhtsaModel> {

    private static NhtsaModelDictionary instance;
    private static final String ID = "id";
    private static final String DESCRIPTION = "description";
    private static final String MAKE_ID = "vehicleMakeId";

    private NhtsaModelDictionary() {
        super("nhtsaModel", DictionaryKey.MODELS, State.OH);
        sortByColumn = DESCRIPTION;
    }

    public static NhtsaModelDictionary getInstance() {
        if (instance == null) {
            instance = new NhtsaModelDictionary();
        }
        return instance;
    }

    @Override
    public void setValues(List<DictionaryElement> values) {
        for (DictionaryElement element : values) {
            NhtsaModel object = new NhtsaModel(
                    element.getValue().get(ID).getAsString(),
                    element.getValue().get(DESCRIPTION).getAsString(),
                    element.getValue().get(MAKE_ID).getAsString()
            );
            this.values.add(object);
        }
        // Empty until filterStringValues picks a make.
        stringValues = new ArrayList<>();
    }

    /**
     * Only clears values; stringValues keeps the last filtered list.
     */
    public void clearValues() {
        values.clear();
    }

    public boolean isFilteredValuesEmpty() {
        return stringValues.isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Uses the first space-separated token of the make text as its id. Example: "37 X" keeps the
     * models whose make id is "37". A text of only spaces splits into no tokens and leaves the
     * list empty.
     */
    public void filterStringValues(String make) {
        stringValues = new ArrayList<>();
        String[] answerParts = make.split(" ");
        if (answerParts.length > 0) {
            String makeId = answerParts[0];
            for (NhtsaModel object : this.values) {
                if (object.getMakeId().equals(makeId)) {
                    this.stringValues.add(object.getValue());
                }
            }
        }
    }

}
