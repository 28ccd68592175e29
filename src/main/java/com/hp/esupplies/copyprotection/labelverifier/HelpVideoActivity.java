/*
 * Plays a looping help video from the app's raw resources and opens two web links from this screen
 * in WebViewVerificationResultActivity. onCreate builds the video's resource URI, lays out the
 * screen, styles the action bar, then prepares and starts the video. onPause stops playback and
 * onResume starts it again. The error listener clears fIntroVideo and sets fIntroVideoError, so
 * once playback fails every later resume skips the video. Layout, strings and ids are looked up by
 * name through getIdentifier with the package name rather than through generated R constants.
 */
package com.hp.esupplies.copyprotection.labelverifier;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.hp.ibfs.copyprotection.utils.CopyProtectionFont;
import com.hp.ibfs.copyprotection.utils.CopyProtectionUtils;

public class HelpVideoActivity extends Activity 
{

    /**
     * Set by setUpHelpVideo and cleared by the error listener. Once cleared it stays null, because
     * fIntroVideoError then blocks the rebuild in onResume.
     */
    private VideoView fIntroVideo = null;
    private String fPkgNm = null;
    private Resources fRes = null;
    private Uri fUriPath = null;
    private boolean fIntroVideoError = false;
    private Typeface fHPFont;
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate(savedInstanceState);
        
        CopyProtectionFont cpf = new CopyProtectionFont();
        fHPFont = cpf.getFontReg( getAssets() );
        
        int vid = getResources().getIdentifier("capture_training", "raw", getPackageName());
        // An android.resource URI made of the package name and the numeric id of the raw video
        // lets VideoView play it straight from the app package.
        fUriPath = Uri.parse("android.resource://" + getPackageName() + "/" + vid);
        fRes = getResources();
        fPkgNm = getPackageName();
        
        setContentView( fRes.getIdentifier("mic_activity_help_video", "layout", fPkgNm) );
        
        TextView acfWebLink = (TextView) findViewById(fRes.getIdentifier("mic_acf_web_link", "id", fPkgNm));
        TextView privPolicyWebLink = (TextView) findViewById(fRes.getIdentifier("mic_priv_policy_web_link", "id", fPkgNm));
        
        setActionBarFont();
        setActionBarTitlePadding(getString(fRes.getIdentifier("mic_eu_help_title", "string", fPkgNm)));
        setUpHelpVideo();
        
        if ( fIntroVideo != null ) 
        {
            fIntroVideo.start();
        }	
    }  
    
    private void setActionBarFont() 
    {
         int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
         TextView actBrTtl = (TextView) findViewById( titleId );
         // Since Android 5 the action bar title has no such id; the font is then left as it is.
         if (actBrTtl != null) actBrTtl.setTypeface(fHPFont);
    }
    
    /**
     * Maps the tapped view's id to one of two URL strings and opens that page in
     * WebViewVerificationResultActivity with no preset HTML; any other view leaves url null and
     * nothing starts.
     */
    public void loadLinkUrl(View v) 
    {  
        String url = null;
        
        if ( v.getId() == fRes.getIdentifier("mic_priv_policy_web_link", "id", fPkgNm) ) 
        {
            url = getString(fRes.getIdentifier("mic_eu_hp_privacy_policy_website_url", "string", fPkgNm));
        } 
        else if ( v.getId() == fRes.getIdentifier("mic_acf_web_link", "id", fPkgNm) ) 
        {
            url = getString(fRes.getIdentifier("mic_eu_acf_website_url", "string", fPkgNm));
        }
        
        new WebViewVerificationResultActivity();

        if ( url != null ) 
        {
            Intent theIntent = WebViewVerificationResultActivity.newIntent(null, url, getBaseContext());
            startActivity(theIntent);
        }
    } 
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        if ( !fIntroVideoError ) 
        {
            if ( fIntroVideo == null ) 
            {
                setUpHelpVideo();
            }
            
            // Restarts playback stopped in onPause; on first launch this follows the start already
            // made in onCreate.
            fIntroVideo.start();
        }
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();   
        
        if( fIntroVideo != null ) 
        {
            fIntroVideo.stopPlayback();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) 
    {
        boolean handled;
        switch ( item.getItemId() ) 
        {
            case android.R.id.home:
                // Up navigation closes this screen
                finish();
                handled = true;
                break;
    
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    } 
    
    private void setActionBarTitlePadding( String aTitle )
    {
        ActionBar actionBar = getActionBar();
        CopyProtectionUtils theCpUtils = new CopyProtectionUtils();
        actionBar.setTitle( theCpUtils.formatActionBarTitle(aTitle) );
    } 

    /**
     *  Helper function for setting up video
     * 
     **/
    private void setUpHelpVideo() 
    {
        fIntroVideo = (VideoView) findViewById(fRes.getIdentifier("mic_helpvideo_view", "id", fPkgNm));
        
        fIntroVideo.setVideoURI(fUriPath);
        
        // Draws the video surface above the window so the activity's own views do not hide it.
        fIntroVideo.setZOrderOnTop(true);
        
        fIntroVideo.setOnPreparedListener( new MediaPlayer.OnPreparedListener() 
        {
            
            @Override
            public void onPrepared(MediaPlayer mp) 
            {
                // Loops once prepared, so the video repeats until onPause stops it.
                mp.setLooping(true);
            }
        });
      
        fIntroVideo.setOnErrorListener( new MediaPlayer.OnErrorListener() 
        {
            
            @Override
            public boolean onError( MediaPlayer mediaPlayer, int what, int extra ) 
            {
                fIntroVideo.stopPlayback();
                fIntroVideo = null;
                fIntroVideoError = true;
                
                // Returning true reports the error as handled, so MediaPlayer does not go on to
                // call a completion listener.
                return true;
            }
        });
    }
    
    public void onBackPressed(View v) 
    {
        finish();
    }
}
