/*
 * When the gangliocyte value field loses focus, it rewrites the field from the stored number. The
 * reference type comes from the two spinners and converts valueArray[0] to a display value. The
 * keyboard is then hidden. Gaining focus does nothing.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public final class GangliocyteFocusListener implements View.OnFocusChangeListener
{
    public final GenomeEditorFragment fragment;
    public final Spinner typeSpinner;
    public final Spinner referenceSpinner;
    public final EditText valueText;
    /**
     * Only slot 0 is read, and it is read when focus changes. A value written into the array after
     * construction is the one shown.
     */
    public final float[] valueArray;

    public GangliocyteFocusListener(GenomeEditorFragment fragment, Spinner spinner, Spinner referenceSpinner, EditText valueText, float[] value)
    {
        this.fragment = fragment;
        this.typeSpinner = spinner;
        this.referenceSpinner = referenceSpinner;
        this.valueText = valueText;
        this.valueArray = value;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus)
    {
        if (!hasFocus)
        {
            short referenceType = this.fragment.gangliocyteConstraintReferenceType(this.typeSpinner, this.referenceSpinner);
            float displayValue = this.fragment.gangliocyteConditionConstraintDisplayValue(this.valueArray[0], referenceType);
            // The trailing true picks the three-argument form of setGangliocyteNumberInputText;
            // the slider handler uses the two-argument form.
            this.fragment.setGangliocyteNumberInputText(this.valueText, displayValue, true);
            this.fragment.hideKeyboardForView(view);
        }
    }
}
