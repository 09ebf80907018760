/*
 * Dialog click handler that commits a color choice to a theme profile. With applyEnabled and an
 * active editor session, each of key, key_texture and key_distribution is written if its flag is
 * set and removed otherwise, then a preview refresh is scheduled and swatchView restyled.
 * Separately, for the color injector key, the earlier tool is restored unless
 * colorInjectorPreviousToolMode is 7.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;
import android.view.View;

public final class ThemeApplyClickListener implements DialogInterface.OnClickListener
{
    public final LabActivity activity;
    public final boolean applyEnabled;
    public final boolean applyMainColor;
    public final ThemeProfile profile;
    public final String key;
    public final int colorValue;
    public final boolean applyTexture;
    public final int textureValue;
    public final boolean applyDistribution;
    public final int distributionValue;
    public final View swatchView;

    public ThemeApplyClickListener( LabActivity activity, boolean applyEnabled, boolean applyMainColor, ThemeProfile profile, String key, int colorValue, boolean applyTexture, int textureValue, boolean applyDistribution, int distributionValue, View swatchView )
    {
        this.activity = activity;
        this.applyEnabled = applyEnabled;
        this.applyMainColor = applyMainColor;
        this.profile = profile;
        this.key = key;
        this.colorValue = colorValue;
        this.applyTexture = applyTexture;
        this.textureValue = textureValue;
        this.applyDistribution = applyDistribution;
        this.distributionValue = distributionValue;
        this.swatchView = swatchView;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // Without an editor session nothing is written, but the injector check below still runs.
        if ( applyEnabled && activity.uiThemeEditorSession != null ) {
            // putInt takes the value first and the key second; a cleared flag removes the key
            // instead of keeping an older value.
            if ( applyMainColor )
                profile.putInt ( colorValue, key );
            else
                profile.removeKey ( key );

            if ( applyTexture )
                profile.putInt ( textureValue, key + "_texture" );
            else
                profile.removeKey ( key + "_texture" );

            if ( applyDistribution )
                profile.putInt ( distributionValue, key + "_distribution" );
            else
                profile.removeKey ( key + "_distribution" );

            activity.scheduleUiEditorPreviewRefresh();
            // The swatch is restyled with colorValue even when the main color entry was removed.
            activity.styleEnvironmentSwatch ( swatchView, colorValue );
        }

        // 7 is the color injector tool mode
        if ( "hydra_color_injector".equals ( key ) && activity.colorInjectorPreviousToolMode != 7 )
            activity.restoreToolAfterCancelledColorInjector();
    }
}
