/*
 * Runs one of two deferred UI actions chosen by kind, using the owner, target and value captured
 * at construction. Kinds 0 and 1 both scroll a mode picker ScrollView vertically to value, but
 * only while that view is still the fragment's active picker. Any other kind opens the challenge
 * asset for value and gives its stream to the microscope renderer, with the renderer's load state
 * reset.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

public final class DeferredTask implements Runnable
{
    public final int kind;
    public final Object owner;
    public final Object target;
    public final int value;

    public DeferredTask( Object owner, Object target, int value, int kind )
    {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run()
    {
        // owner and target are cast according to kind, so the caller must pair each kind with the
        // matching types or run throws ClassCastException.
        switch ( kind ) {
        case 0:
            {
                GenomeEditorFragment fragment = (GenomeEditorFragment)owner;
                ScrollView scrollView = (ScrollView)target;
                // The identity check makes a task queued for a picker that has since been replaced
                // do nothing.
                if ( fragment.activeModePickerScrollView == scrollView )
                    scrollView.scrollTo ( 0, value );
                return;
            }

        case 1:
            {
                GenomeEditorFragment fragment = (GenomeEditorFragment)owner;
                ScrollView scrollView = (ScrollView)target;
                if ( fragment.activeModePickerScrollView == scrollView )
                    scrollView.scrollTo ( 0, value );
                return;
            }

        default:
            {
                LabActivity activity = (LabActivity)owner;
                MicroscopeFragment fragment = (MicroscopeFragment)target;

                try {
                    MicroscopeRenderer microscopeRenderer = fragment.microscopeGlView.renderer;
                    // The asset is opened before any renderer field is touched, so if opening
                    // fails the renderer keeps its previous load state.
                    InputStream inputStream = activity.getAssets().open ( ChallengeManager.challengeAssetName ( activity, value ) );
                    // Progress is zeroed, the finished flag cleared and loadedState nulled along
                    // with the new stream, so nothing from an earlier load stays attached.
                    microscopeRenderer.loadProgress = 0;
                    microscopeRenderer.loadStream = inputStream;
                    microscopeRenderer.loadFinished = false;
                    microscopeRenderer.loadedState = null;
                }
                catch ( StreamCorruptedException e ) {
                    e.printStackTrace();
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }
}
