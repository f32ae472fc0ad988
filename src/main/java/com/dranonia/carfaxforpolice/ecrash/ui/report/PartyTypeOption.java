/*
 * Represents one selectable party type as a node in a tree. Each node holds a name key and a
 * toolbar-text key, both turned into display text through Utils.getString, plus an icon resource,
 * an optional parent key, a hidden flag and child options. It is Parcelable, so a whole subtree
 * can travel in one Intent extra, with children read back recursively through CREATOR. Whether the
 * option is blocked is not stored but recomputed on each call from the agency state held in
 * Settings.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import android.os.Parcel;
import android.os.Parcelable;

import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyTypeFactory;
import com.dranonia.carfaxforpolice.utils.Utils;

import java.util.ArrayList;

public class PartyTypeOption implements Parcelable {
	private String nameKey;
	private String key;
	private int icon;
	private String toolbarTextKey;
	/**
	 * Starts empty rather than null, so a check such as getSubOptions().isEmpty() treats an option
	 * built without children as a leaf.
	 */
	private ArrayList<PartyTypeOption> subOptions = new ArrayList<>();
	private boolean isHidden = false;
	private String parentKey;

	public PartyTypeOption(String nameKey, String key) {
		this.nameKey = nameKey;
		this.key = key;
	}

	public PartyTypeOption(String nameKey, String key, String toolbarTextKey) {
		this(nameKey, key);
		this.toolbarTextKey = toolbarTextKey;
	}

	public PartyTypeOption(String nameKey, String key, int icon) {
		this(nameKey, key);
		this.icon = icon;
	}

	public PartyTypeOption(String nameKey, String key, int icon, boolean isHidden) {
		this(nameKey, key);
		this.icon = icon;
		this.isHidden = isHidden;
	}

	public PartyTypeOption(String nameKey, String key, String parentKey, int icon) {
		this(nameKey, key);
		this.icon = icon;
		this.parentKey = parentKey;
	}

	public PartyTypeOption(String nameKey, String key, int icon, ArrayList<PartyTypeOption> subOptions,
	                       String toolbarTextKey) {
		this(nameKey, key, icon);
		// Keeps the caller's list itself as the children.
		this.subOptions = subOptions;
		this.toolbarTextKey = toolbarTextKey;
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them: name key, key, icon,
	 * sub-options, toolbar key, parent key, hidden flag. Reordering either side shifts every later
	 * field.
	 */
	protected PartyTypeOption(Parcel in) {
		nameKey = in.readString();
		key = in.readString();
		icon = in.readInt();
		// Rebuilds each child with this same CREATOR, so nested levels of any depth round-trip.
		subOptions = in.createTypedArrayList(CREATOR);
		toolbarTextKey = in.readString();
		parentKey = in.readString();
		// The flag was written with writeValue as a boxed Boolean, so it is read back with
		// readValue and unboxed.
		isHidden = (Boolean) in.readValue(getClass().getClassLoader());

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nameKey);
		dest.writeString(key);
		dest.writeInt(icon);
		dest.writeTypedList(subOptions);
		dest.writeString(toolbarTextKey);
		dest.writeString(parentKey);
		dest.writeValue(isHidden);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PartyTypeOption> CREATOR = new Creator<PartyTypeOption>() {
		@Override
		public PartyTypeOption createFromParcel(Parcel in) {
			return new PartyTypeOption(in);
		}

		@Override
		public PartyTypeOption[] newArray(int size) {
			return new PartyTypeOption[size];
		}
	};

	public String getKey() {
		return key;
	}

	public String getName() {
		// Resolves the key on every call rather than caching the text.
		return Utils.getString(nameKey);
	}
	public String getNameKey() {
		return nameKey;
	}

	public ArrayList<PartyTypeOption> getSubOptions() {
		return subOptions;
	}

	public int getIcon() {
		return icon;
	}

	public String getParentKey() {
		return parentKey;
	}

	public String getToolbarText() {
		return Utils.getString(toolbarTextKey);
	}

	public boolean isHidden() {
		return isHidden;
	}

	/**
	 * Whether the agency state's party types block this option's key.
	 */
	public boolean isBlocked() {
		// Builds the state's party-type rules from the current agency state on every call, so a
		// changed state in Settings is seen without recreating the option.
		return StatePartyTypeFactory.createStatePartyType(Settings.getInstance().getAgencyState()).shouldPartyBeBlocked(key);
	}

	public String getBlockedInfo() {
		// Uses the party_blocked_info string as a format pattern, with the display name as its
		// only argument.
		return String.format(Utils.getString("party_blocked_info"), getName());
	}
}
