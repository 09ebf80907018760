/*
 * Serves two roles, chosen by the constructor. As a theme profile (kind 4), it wraps a JSONObject:
 * the schema key is dropped on load and added again only in serialized output. As a ColorState
 * adapter built with a GenomeEditorFragment, it reads and writes the color and texture of the
 * editor's currently selected gene. The ColorState methods cast json to the fragment and the
 * profile methods cast it to JSONObject, so each role works only for its own constructor.
 */
package com.welrarex.cell_lab_enzymeglv;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeProfile implements ColorState {
    /**
     * Both JSON constructors set 4; the other constructor stores whatever it is given. No method
     * in this class reads kind.
     */
    public final int kind;
    /**
     * A JSONObject in profile mode; a GenomeEditorFragment in ColorState mode.
     */
    public final Object json;

    public ThemeProfile(Object value, int kind) {
        this.kind = kind;
        this.json = value;
    }

    /**
     * Copies every key except schema. A key whose copy throws JSONException is silently skipped.
     */
    public ThemeProfile(JSONObject source) {
        kind = 4;
        json = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"schema".equals(key)) {
                try {
                    ((JSONObject) json).put(key, source.get(key));
                } catch (JSONException ig) {}
            }
        }
    }

    /**
     * Null, blank or malformed text gives an empty profile, so the result is never null.
     */
    public static ThemeProfile parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return new ThemeProfile();
        }
        try {
            return new ThemeProfile(new JSONObject(text));
        } catch (JSONException e) {
            return new ThemeProfile();
        }
    }

    @Override
    public int getTexture() {
        GenomeEditorFragment fragment = (GenomeEditorFragment) json;
        // The gene is looked up on every call, so after the selection changes the same adapter
        // works on the new gene.
        Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
        return gene.colorTexture;
    }

    @Override
    public int getDistribution() {
        GenomeEditorFragment fragment = (GenomeEditorFragment) json;
        Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
        return gene.colorDistribution;
    }

    @Override
    public float getGreen() {
        GenomeEditorFragment fragment = (GenomeEditorFragment) json;
        Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
        return gene.position[1];
    }

    @Override
    public float getBlue() {
        GenomeEditorFragment fragment = (GenomeEditorFragment) json;
        Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
        return gene.position[2];
    }

    @Override
    public float getRed() {
        GenomeEditorFragment fragment = (GenomeEditorFragment) json;
        Gene gene =  fragment.editedGenes[fragment.selectedGeneIndex];
        return gene.position[0];
    }

    @Override
    public boolean isEnabled() {
        // Always enabled, whichever gene is selected.
        return true;
    }

    @Override
    public void setRgb(float r, float g, float b) {
        GenomeEditorFragment fragment = (GenomeEditorFragment) json;
        Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
        // r, g and b go to position[0..2], the same slots read back by getRed, getGreen and
        // getBlue.
        float[] color = gene.position;
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    @Override
    public void setTexture(int texture, int distribution) {
        GenomeEditorFragment fragment = (GenomeEditorFragment) json;
        Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
        // The raw values are mapped through ChallengeManager before they are stored. The getters
        // return the stored, mapped values, not the arguments.
        gene.colorTexture = ChallengeManager.texturePosition(texture);
        gene.colorDistribution = ChallengeManager.distributionPosition(distribution);
    }

    public ThemeProfile() {
        kind = 4;
        json = new JSONObject();
    }

    /**
     * Round-trips through text: toJsonString adds schema and the parse constructor drops it again.
     * The copy therefore has the original's keys and shares no JSON objects with it.
     */
    public ThemeProfile copy() {
        return parse(toJsonString());
    }

    /**
     * Overwrites an existing entry with the same name. A JSONException is ignored, leaving the
     * profile unchanged.
     */
    public void putInt(int value, String name) {
        try {
            ((JSONObject) json).put(name, value);
        } catch (JSONException e) {}
    }

    /**
     * Removing a name that is not present leaves the object unchanged.
     */
    public void removeKey(String name) {
        ((JSONObject) json).remove(name);
    }

    public String toJsonString() {
        try {
            // Works on a copy, so the stored object never gains a schema key. If serialization
            // fails, the output contains only the schema.
            JSONObject copy = new JSONObject(((JSONObject) json).toString());
            copy.put("schema", 1);
            return copy.toString();
        } catch (JSONException e) {
            return "{\"schema\":1}";
        }
    }
}
