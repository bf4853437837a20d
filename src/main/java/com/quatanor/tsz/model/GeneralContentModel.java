/*
 * Holds an id, an operationType and two labels, and converts both ways. The JSON constructor reads
 * the same four keys that toJSON writes, so toJSON output can be fed back into the constructor.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class GeneralContentModel implements Serializable {
	private static final long serialVersionUID = 8134770152997912341L;
	public int id;
	public int operationType;
	public String auxiliaryLabel;
	public String label;

	public GeneralContentModel() {
	}

	public GeneralContentModel(JSONObject json) {
		if (json != null) {
			id = json.optInt("id");
			operationType = json.optInt("operationType");
			auxiliaryLabel = json.optString("auxiliaryLabel");
			label = json.optString("label");
		}
	}

	public GeneralContentModel(int id, int operationType,
			String auxiliaryLabel, String label) {
		super();
		this.id = id;
		this.operationType = operationType;
		this.auxiliaryLabel = auxiliaryLabel;
		this.label = label;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// The put calls can be chained because each returns the same object. If one throws,
			// the swallowed exception leaves only the earlier keys, and the partly filled object
			// is still returned.
			json.put("id", id).put("operationType", operationType)
					.put("auxiliaryLabel", auxiliaryLabel).put("label", label);
		} catch (Exception e) {

		}
		return json;
	}

	@Override
	public String toString() {
		return "GeneralContent [id=" + id + ", operationType=" + operationType
				+ ", auxiliaryLabel=" + auxiliaryLabel + ", label=" + label
				+ "]";
	}
}
