/*
 * Turns each item selection it receives into calls on the genome editor fragment. First comes an
 * optional adapter refresh of the three listened spinners, then applyGangliocyteDialogEnabled with
 * activeFlags[0], elseFlags[0], the checkbox and seventeen widgets, then onApplied. Those widgets
 * form three groups of three, four and four spinners, and each group is closed by a seek bar and
 * its text field. The kind picks the refresh and the group the listened spinners fill, while the
 * other eight spinners shift but keep their relative order. Each constructor lists the
 * non-listened widgets in the order of one of these layouts.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Selection listener for the spinners of the gangliocyte dialog. The three listened spinners are
 * refreshed (depending on {@link #kind}) and then handed to the fragment in the slot they occupy.
 */
public final class GangliocyteSelectionListener implements AdapterView.OnItemSelectedListener {

    /**
     * Values 0 to 6 each have a case; any other value, negative ones included, takes the default
     * branch. That branch lays the widgets out as kinds 3 and 4 do, but refreshes with the
     * updateGangliocyteExpressionAdapters overload that takes no boolean, as kind 6 does.
     */
    public final int kind;

    /**
     * All work is handed to this fragment; the listener only keeps the references given to a
     * constructor.
     */
    public final GenomeEditorFragment fragment;

    /**
     * Kinds 0 and 5 pass these three as the first group, kinds 1, 2 and 6 as the last three
     * spinners of the second group, and all other kinds as the last three of the third group.
     * Every kind but 0 refreshes their adapters first.
     */
    public final Spinner listenedFirstSpinner;

    public final Spinner listenedSecondSpinner;

    public final Spinner listenedThirdSpinner;

    /**
     * Only element 0 of this array and of elseFlags is read, and it is read on each selection.
     * Both arrays need at least one element, and a value written into either array after
     * construction is still seen.
     */
    public final boolean[] activeFlags;

    /**
     * Element 0 goes to the fragment as the second argument, right after activeFlags[0].
     */
    public final boolean[] elseFlags;

    /**
     * Passed in the same position in every branch, right after the two flag values.
     */
    public final CheckBox elseCheckBox;

    /**
     * With the next two fields: the start of the second group in kinds 0 and 5, and the whole
     * first group in every other kind.
     */
    public final Spinner otherFirstSpinner;

    public final Spinner otherSecondSpinner;

    public final Spinner otherThirdSpinner;

    /**
     * The three seek bars and their text fields keep the same argument positions in every kind, so
     * only spinners move between groups; each pair closes its group.
     */
    public final TickedSeekBar firstSeekBar;

    public final EditText firstText;

    /**
     * Last spinner of the second group in kinds 0 and 5, and its first spinner in every other
     * kind.
     */
    public final Spinner otherFourthSpinner;

    /**
     * With otherSixthSpinner and otherSeventhSpinner: the first three spinners of the third group
     * in kinds 0, 1, 2, 5 and 6, and the last three of the second group in kinds 3, 4 and the
     * default branch.
     */
    public final Spinner otherFifthSpinner;

    public final Spinner otherSixthSpinner;

    public final Spinner otherSeventhSpinner;

    public final TickedSeekBar secondSeekBar;

    public final EditText secondText;

    /**
     * Last spinner of the third group in kinds 0, 1, 2, 5 and 6. In kinds 3, 4 and the default
     * branch it opens the third group, ahead of the listened spinners.
     */
    public final Spinner otherEighthSpinner;

    public final TickedSeekBar thirdSeekBar;

    public final EditText thirdText;

    /**
     * Every branch of onItemSelected runs this after applyGangliocyteDialogEnabled returns. A null
     * value therefore throws on the first selection, and an exception from the fragment means it
     * is not run.
     */
    public final DeferredCall onApplied;

    /**
     * kind is stored as given. The non-listened widgets come in the argument order that kinds 3, 4
     * and the default branch pass to the fragment, with the listened spinners moved to the front.
     */
    public GangliocyteSelectionListener(GenomeEditorFragment fragment, Spinner listenedFirstSpinner,
            Spinner listenedSecondSpinner, Spinner listenedThirdSpinner, boolean[] activeFlags,
            boolean[] elseFlags, CheckBox elseCheckBox, Spinner otherFirstSpinner, Spinner otherSecondSpinner,
            Spinner otherThirdSpinner, TickedSeekBar firstSeekBar, EditText firstText, Spinner otherFourthSpinner,
            Spinner otherFifthSpinner, Spinner otherSixthSpinner, Spinner otherSeventhSpinner,
            TickedSeekBar secondSeekBar, EditText secondText, Spinner otherEighthSpinner, TickedSeekBar thirdSeekBar,
            EditText thirdText, DeferredCall onApplied, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.listenedFirstSpinner = listenedFirstSpinner;
        this.listenedSecondSpinner = listenedSecondSpinner;
        this.listenedThirdSpinner = listenedThirdSpinner;
        this.activeFlags = activeFlags;
        this.elseFlags = elseFlags;
        this.elseCheckBox = elseCheckBox;
        this.otherFirstSpinner = otherFirstSpinner;
        this.otherSecondSpinner = otherSecondSpinner;
        this.otherThirdSpinner = otherThirdSpinner;
        this.firstSeekBar = firstSeekBar;
        this.firstText = firstText;
        this.otherFourthSpinner = otherFourthSpinner;
        this.otherFifthSpinner = otherFifthSpinner;
        this.otherSixthSpinner = otherSixthSpinner;
        this.otherSeventhSpinner = otherSeventhSpinner;
        this.secondSeekBar = secondSeekBar;
        this.secondText = secondText;
        this.otherEighthSpinner = otherEighthSpinner;
        this.thirdSeekBar = thirdSeekBar;
        this.thirdText = thirdText;
        this.onApplied = onApplied;
    }

    /**
     * Same as the constructor above, except that the widgets follow the layout of kinds 1, 2 and
     * 6, so otherFourthSpinner is followed directly by the second seek bar and text.
     */
    public GangliocyteSelectionListener(GenomeEditorFragment fragment, Spinner listenedFirstSpinner,
            Spinner listenedSecondSpinner, Spinner listenedThirdSpinner, boolean[] activeFlags,
            boolean[] elseFlags, CheckBox elseCheckBox, Spinner otherFirstSpinner, Spinner otherSecondSpinner,
            Spinner otherThirdSpinner, TickedSeekBar firstSeekBar, EditText firstText, Spinner otherFourthSpinner,
            TickedSeekBar secondSeekBar, EditText secondText, Spinner otherFifthSpinner, Spinner otherSixthSpinner,
            Spinner otherSeventhSpinner, Spinner otherEighthSpinner, TickedSeekBar thirdSeekBar, EditText thirdText,
            DeferredCall onApplied, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.listenedFirstSpinner = listenedFirstSpinner;
        this.listenedSecondSpinner = listenedSecondSpinner;
        this.listenedThirdSpinner = listenedThirdSpinner;
        this.activeFlags = activeFlags;
        this.elseFlags = elseFlags;
        this.elseCheckBox = elseCheckBox;
        this.otherFirstSpinner = otherFirstSpinner;
        this.otherSecondSpinner = otherSecondSpinner;
        this.otherThirdSpinner = otherThirdSpinner;
        this.firstSeekBar = firstSeekBar;
        this.firstText = firstText;
        this.otherFourthSpinner = otherFourthSpinner;
        this.secondSeekBar = secondSeekBar;
        this.secondText = secondText;
        this.otherFifthSpinner = otherFifthSpinner;
        this.otherSixthSpinner = otherSixthSpinner;
        this.otherSeventhSpinner = otherSeventhSpinner;
        this.otherEighthSpinner = otherEighthSpinner;
        this.thirdSeekBar = thirdSeekBar;
        this.thirdText = thirdText;
        this.onApplied = onApplied;
    }

    /**
     * Fixes kind to 0 and takes every widget, listened spinners included, in exactly the order
     * kind 0 passes them on, with the flags and checkbox ahead of them.
     */
    public GangliocyteSelectionListener(GenomeEditorFragment fragment, boolean[] activeFlags, boolean[] elseFlags,
            CheckBox elseCheckBox, Spinner listenedFirstSpinner, Spinner listenedSecondSpinner,
            Spinner listenedThirdSpinner, TickedSeekBar firstSeekBar, EditText firstText, Spinner otherFirstSpinner,
            Spinner otherSecondSpinner, Spinner otherThirdSpinner, Spinner otherFourthSpinner,
            TickedSeekBar secondSeekBar, EditText secondText, Spinner otherFifthSpinner, Spinner otherSixthSpinner,
            Spinner otherSeventhSpinner, Spinner otherEighthSpinner, TickedSeekBar thirdSeekBar, EditText thirdText,
            DeferredCall onApplied) {
        this.kind = 0;
        this.fragment = fragment;
        this.activeFlags = activeFlags;
        this.elseFlags = elseFlags;
        this.elseCheckBox = elseCheckBox;
        this.listenedFirstSpinner = listenedFirstSpinner;
        this.listenedSecondSpinner = listenedSecondSpinner;
        this.listenedThirdSpinner = listenedThirdSpinner;
        this.firstSeekBar = firstSeekBar;
        this.firstText = firstText;
        this.otherFirstSpinner = otherFirstSpinner;
        this.otherSecondSpinner = otherSecondSpinner;
        this.otherThirdSpinner = otherThirdSpinner;
        this.otherFourthSpinner = otherFourthSpinner;
        this.secondSeekBar = secondSeekBar;
        this.secondText = secondText;
        this.otherFifthSpinner = otherFifthSpinner;
        this.otherSixthSpinner = otherSixthSpinner;
        this.otherSeventhSpinner = otherSeventhSpinner;
        this.otherEighthSpinner = otherEighthSpinner;
        this.thirdSeekBar = thirdSeekBar;
        this.thirdText = thirdText;
        this.onApplied = onApplied;
    }

    /**
     * Fixes kind to 5. The widgets after the checkbox follow the kind 5 layout without the
     * listened spinners, which lead the list as in the first two constructors.
     */
    public GangliocyteSelectionListener(GenomeEditorFragment fragment, Spinner listenedFirstSpinner,
            Spinner listenedSecondSpinner, Spinner listenedThirdSpinner, boolean[] activeFlags,
            boolean[] elseFlags, CheckBox elseCheckBox, TickedSeekBar firstSeekBar, EditText firstText,
            Spinner otherFirstSpinner, Spinner otherSecondSpinner, Spinner otherThirdSpinner,
            Spinner otherFourthSpinner, TickedSeekBar secondSeekBar, EditText secondText, Spinner otherFifthSpinner,
            Spinner otherSixthSpinner, Spinner otherSeventhSpinner, Spinner otherEighthSpinner,
            TickedSeekBar thirdSeekBar, EditText thirdText, DeferredCall onApplied) {
        this.kind = 5;
        this.fragment = fragment;
        this.listenedFirstSpinner = listenedFirstSpinner;
        this.listenedSecondSpinner = listenedSecondSpinner;
        this.listenedThirdSpinner = listenedThirdSpinner;
        this.activeFlags = activeFlags;
        this.elseFlags = elseFlags;
        this.elseCheckBox = elseCheckBox;
        this.firstSeekBar = firstSeekBar;
        this.firstText = firstText;
        this.otherFirstSpinner = otherFirstSpinner;
        this.otherSecondSpinner = otherSecondSpinner;
        this.otherThirdSpinner = otherThirdSpinner;
        this.otherFourthSpinner = otherFourthSpinner;
        this.secondSeekBar = secondSeekBar;
        this.secondText = secondText;
        this.otherFifthSpinner = otherFifthSpinner;
        this.otherSixthSpinner = otherSixthSpinner;
        this.otherSeventhSpinner = otherSeventhSpinner;
        this.otherEighthSpinner = otherEighthSpinner;
        this.thirdSeekBar = thirdSeekBar;
        this.thirdText = thirdText;
        this.onApplied = onApplied;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every case runs the same steps in this order, so the adapter refresh has finished before
        // the enable pass receives the spinners. Cases differ only in the refresh called and the
        // group the listened spinners fill.
        switch (kind) {
        // The only kind with no adapter refresh; the listened spinners go straight into the first
        // group.
        case 0: {
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    listenedFirstSpinner, listenedSecondSpinner, listenedThirdSpinner, firstSeekBar, firstText,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, otherFourthSpinner, secondSeekBar,
                    secondText, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner, otherEighthSpinner,
                    thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        // Kinds 1 and 2 differ only in the boolean passed to the refresh. Both place the listened
        // spinners after otherFourthSpinner in the second group.
        case 1: {
            fragment.updateGangliocyteExpressionAdapters(listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner, false);
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, firstSeekBar, firstText,
                    otherFourthSpinner, listenedFirstSpinner, listenedSecondSpinner, listenedThirdSpinner,
                    secondSeekBar, secondText, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner,
                    otherEighthSpinner, thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        case 2: {
            fragment.updateGangliocyteExpressionAdapters(listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner, true);
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, firstSeekBar, firstText,
                    otherFourthSpinner, listenedFirstSpinner, listenedSecondSpinner, listenedThirdSpinner,
                    secondSeekBar, secondText, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner,
                    otherEighthSpinner, thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        // Kinds 3 and 4 mirror kinds 1 and 2, with the listened spinners moved to the end of the
        // third group, after otherEighthSpinner.
        case 3: {
            fragment.updateGangliocyteExpressionAdapters(listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner, false);
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, firstSeekBar, firstText,
                    otherFourthSpinner, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner, secondSeekBar,
                    secondText, otherEighthSpinner, listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner, thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        case 4: {
            fragment.updateGangliocyteExpressionAdapters(listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner, true);
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, firstSeekBar, firstText,
                    otherFourthSpinner, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner, secondSeekBar,
                    secondText, otherEighthSpinner, listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner, thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        // Uses the condition-input refresh instead of an expression refresh, with the same layout
        // as kind 0.
        case 5: {
            fragment.updateGangliocyteConditionInputAdapters(listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner);
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    listenedFirstSpinner, listenedSecondSpinner, listenedThirdSpinner, firstSeekBar, firstText,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, otherFourthSpinner, secondSeekBar,
                    secondText, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner, otherEighthSpinner,
                    thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        // Same layout as kinds 1 and 2, with the expression refresh overload that takes no
        // boolean.
        case 6: {
            fragment.updateGangliocyteExpressionAdapters(listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner);
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, firstSeekBar, firstText,
                    otherFourthSpinner, listenedFirstSpinner, listenedSecondSpinner, listenedThirdSpinner,
                    secondSeekBar, secondText, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner,
                    otherEighthSpinner, thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        default: {
            fragment.updateGangliocyteExpressionAdapters(listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner);
            fragment.applyGangliocyteDialogEnabled(activeFlags[0], elseFlags[0], elseCheckBox,
                    otherFirstSpinner, otherSecondSpinner, otherThirdSpinner, firstSeekBar, firstText,
                    otherFourthSpinner, otherFifthSpinner, otherSixthSpinner, otherSeventhSpinner, secondSeekBar,
                    secondText, otherEighthSpinner, listenedFirstSpinner, listenedSecondSpinner,
                    listenedThirdSpinner, thirdSeekBar, thirdText);
            onApplied.run();
            return;
        }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do for any kind when the selection is cleared.
    }
}
